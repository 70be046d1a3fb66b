package br.com.melsatix;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.util.Util;

import static org.junit.Assert.assertEquals;

/** State the set-up screens leave, for the tests of the jobs that come after them. */
public class Fixtures {

    /** The emitter the SEFAZ stand-in's taxpayer registry knows (São Paulo, Simples Nacional). */
    public static final String CNPJ = "11222333000181";

    /** A shop on a fresh install: the main screen open, the stand-ins up, the emitter and the products. */
    public static MainActivity loja() throws Exception {
        MainActivity main = AppTest.start(MainActivity.class);
        StandIns.start(main);
        emissor(main);
        produtos();
        return main;
    }

    /** Products as the product sync stores them (ProdutosWeb.execute). */
    public static void produtos() {
        produto(1, "101", "7891000100103", "Café torrado 500g", 15.90f, false);
        produto(2, "102", "7894900011517", "Refrigerante lata", 4.50f, true);
        produto(3, "103", "7896004000855", "Pão de forma", 8.00f, false);
    }

    public static void produto(int id, String codigo, String gtin, String descricao, float preco, boolean favorito) {
        ProdutosDB.cadastrarOuAtualizar(id, codigo, gtin, descricao, preco, 1, "21069090", null,
                0, 0, 0, 0, 0, "102", "49", "49", "0", "00", null, 0, 50);
        ProdutosDB.favoritar(id, favorito);
    }

    /**
     * The emitter as EmissorCadastroActivity and EmissorCscActivity save it, with its A1 certificate
     * installed. Needs the app's database open (a screen started).
     */
    public static void emissor(Context context) throws Exception {
        emissor(context, "3550308");
    }

    /** The same emitter established in the city of this IBGE code (a capital: the cities the app ships). */
    public static void emissor(Context context, String cidade) throws Exception {
        Cursor c = EnderecosDB.obterCidadePeloIBGE(cidade);
        c.moveToFirst();
        EmissoresDB.atualizar(Util.idEmpresa, "EMPRESA DEMONSTRACAO LTDA", "DEMONSTRACAO", CNPJ, "110042490114", null, null,
                "2000-01-01", "2000-01-01", null, null, "1", 0.65f, 3f, "AVENIDA PAULISTA", "1000", "", "01310100",
                "BELA VISTA", null, null, null, c.getInt(c.getColumnIndex("ID_CIDADE")), null, null, null, null);
        EmissoresDB.atualizarImpostos(Util.idEmpresa, c.getInt(c.getColumnIndex("ID_UF")), true);
        c.close();
        EmissoresDB.atualizarCSC(Util.idEmpresa, "000001", "0123456789ABCDEF0123456789ABCDEF");
        certificado(context, CNPJ);
    }

    /**
     * An A1 certificate (PKCS12, subject "CN=NAME:cnpj,...") made with keytool, saved in the app's files
     * directory and registered as MelsatixActivity installs a downloaded one.
     */
    public static void certificado(Context context, String cnpj) throws Exception {
        File made = new File("target/fixtures/" + cnpj + ".pfx");
        if (!made.exists()) {
            made.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-noprompt", "-alias", "a1", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "365", "-startdate", "-1d",
                    "-dname", "CN=EMPRESA DEMONSTRACAO LTDA:" + cnpj + ", OU=Certificado PJ A1, O=ICP-Brasil, ST=SP, C=BR",
                    "-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass", "senha123", "-keypass", "senha123")
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        String arquivo = cnpj + ".pfx";
        Files.copy(made.toPath(), new File(context.getFilesDir(), arquivo).toPath(), StandardCopyOption.REPLACE_EXISTING);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(made)) {
            ks.load(in, "senha123".toCharArray());
        }
        X509Certificate cert = (X509Certificate) ks.getCertificate("a1");
        int id = EmissoresDB.adicionarCertificado(Util.idEmpresa, DateFormat.format("yyyy-MM-dd kk:mm:ss", cert.getNotBefore()).toString(),
                DateFormat.format("yyyy-MM-dd kk:mm:ss", cert.getNotAfter()).toString(), null);
        EmissoresDB.referenciarCertificado(id, arquivo, "senha123");
    }
}
