package br.com.melsatix.gui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.DbHelper;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.RelatoriosBackupsDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.MelsatixKeyPin;
import br.com.melsatix.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import jalraVio.nfe.NfeStatusServico;
import standin.ProdutosBackup;
import standin.VendorApis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's own web clients complete their calls against the stand-in servers, reached through the
 * hosts file and the stand-in's certificate, with the app's database as DbHelper makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    /** The demo emitter the stand-ins hold (certificate hub, SEFAZ registry, products). */
    private static final String CNPJ = "11222333000181";

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StandIns.start(context);
        db = new DbHelper(context).getWritableDatabase();
        ConfiguracoesDB.db = db;
        EmissoresDB.db = db;
        ClientesDB.db = db;
        ProdutosDB.db = db;
        NotasFiscaisDB.db = db;
        VendasDB.db = db;
        RelatoriosBackupsDB.db = db;
        EnderecosDB.db = db;
        Util.idEmpresa = Integer.parseInt(ConfiguracoesDB.obter("geral.empresaEmissora"));
        // The emitter as the set-up screens leave it: São Paulo (city 26 of DbHelper).
        EmissoresDB.atualizar(Util.idEmpresa, "EMPRESA DEMONSTRACAO LTDA", "DEMONSTRACAO", CNPJ, "110042490114", "", "",
                "2024-01-02", "2010-03-01", "", "contato@shop.example", "1", 0.65f, 3f, "AVENIDA PAULISTA", "1000", "",
                "01310100", "BELA VISTA", "1130000000", "", "", 26, "4711302", "000001", "CSCTOKEN", "");
    }

    @Test
    public void licenceServerRecordsTheDeviceAndRefuses() {
        LicencaWeb.execute(context, "SN-0001", CNPJ, "SMARTP", "SN-0001");

        // An unreachable server would have left the first run licensed.
        assertEquals("false", ConfiguracoesDB.obter("licen.activated"));
        assertEquals("", ConfiguracoesDB.obter("licen.lastcheck"));
        boolean registered = false;
        for (java.util.Map<String, String> d : VendorApis.devices)
            registered |= "SN-0001".equals(d.get("numeroSerie")) && CNPJ.equals(d.get("cnpj"));
        assertTrue(registered);
    }

    @Test
    public void emitterActivationLoginAndOwnerPassword() {
        assertTrue(EmissorWeb.insertInfos(context));

        // A fresh install of the same emitter gets its data back by logging in.
        EmissoresDB.atualizar(Util.idEmpresa, "OUTRO NOME", null, null, null, null, null, null, null, null, null, null,
                0.65f, 3f, null, null, null, null, null, null, null, null, 26, null, null, null, null);
        ConfiguracoesDB.salvar("emis.activated", "false");
        assertTrue(EmissorWeb.getInfos(context, CNPJ));
        assertEquals("true", ConfiguracoesDB.obter("emis.activated"));
        Cursor c = EmissoresDB.obter(Util.idEmpresa);
        c.moveToFirst();
        assertEquals("EMPRESA DEMONSTRACAO LTDA", c.getString(c.getColumnIndex("RAZAO_SOCIAL")));
        c.close();

        VendorApis.ownerPasswords.put(CNPJ, "4321");
        EmissorWeb.checkPassword(context, CNPJ);
        assertEquals("4321", ConfiguracoesDB.obter("password.owner"));
    }

    @Test
    public void productsSyncAndStockUpload() throws Exception {
        // A catalogue of its own, so the stock it sells does not change the demo emitter's.
        String cnpj = "98765432000198";
        ProdutosBackup.product(cnpj, 7, "0007", "7890000000079", "CAFE TORRADO 500G", "15,90", "09012100", "", "30");
        ConfiguracoesDB.salvar("webview", "token-portal");

        assertEquals(R.string.produtos_sincronizados, ProdutosWeb.execute(context, cnpj));
        assertEquals(30f, stock("0007"), 0);

        JSONObject item = new JSONObject().put("cdProduto", "0007").put("qtdeVendido", 2.0);
        JSONObject sold = new JSONObject().put("itensEstoque", new JSONArray().put(item)).put("cnpjcpf", cnpj);
        assertTrue(ProdutosWeb.updateEstoque(context, sold));
        assertEquals("28", ProdutosBackup.catalogues.get(cnpj).get(7).upd.get("QtdeEstoque").getAsString());

        // The server's change comes back on the next sync, which asks only for what changed since the last.
        ConfiguracoesDB.salvar("prod.lastsync", "2000-01-01 00:00:00");
        assertEquals(R.string.produtos_sincronizados, ProdutosWeb.execute(context, cnpj));
        assertEquals(28f, stock("0007"), 0);
    }

    @Test
    public void backupThenClientRestore() {
        String cnpj = "12345678000195";
        ConfiguracoesDB.salvar("webview", "token-portal");
        int id = ClientesDB.cadastrar("MARIA DA SILVA", "52998224725", "F", "ATV", "", "maria@cliente.example", "", "", "",
                "F", "", "", "RUA A", "10", "", "01310100", "CENTRO", "", "", "", "");
        ClientesDB.atualizarCidade(id, 26);

        assertTrue(BackupWeb.execute(context, "1", cnpj));

        db.delete("CLIENTES", null, null);
        assertTrue(ClientesWeb.execute(context, cnpj, "token-portal"));
        ClientesDB.Cliente restored = ClientesDB.obterPeloCNPJCPF("52998224725", '\0');
        assertEquals("MARIA DA SILVA", restored.nome);
        assertEquals("true", ConfiguracoesDB.obter("backup.restored"));
    }

    @Test
    public void cepLookup() {
        EnderecoWeb.Endereco e = EnderecoWeb.getEndereco("01310100");
        assertEquals("Avenida Paulista", e.logradouro);
        assertEquals("SP", e.uf);
        assertTrue(EnderecoWeb.getEndereco("99999999").erro);
    }

    @Test
    public void sefazStatusWithTheEmittersCertificate() throws Exception {
        installCertificateFromHub();
        Util.Certificado certificado = Util.loadCertificate(context);
        NfeStatusServico servico = new NfeStatusServico(NotasFiscaisDB.tipoAmbiente, "35");
        Cursor c = NotasFiscaisDB.obterEnderecoServico("CSS", "NFCE");
        assertTrue(c.moveToFirst());
        servico.setSefazHost(c.getString(c.getColumnIndex("HOST")), c.getInt(c.getColumnIndex("PORTA")),
                c.getString(c.getColumnIndex("CAMINHO")), c.getString(c.getColumnIndex("UF")),
                c.getString(c.getColumnIndex("CD_IBGE")));
        c.close();

        assertEquals("107", servico.lerCodigoRetorno(certificado.getKmf(), certificado.getTmf()));
        assertFalse(servico.motivoStatus.isEmpty());
    }

    /** Downloads the emitter's A1 certificate from the hub, as MelsatixActivity does, and references it. */
    private void installCertificateFromHub() throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://www.certhub.example/api/certificate").openConnection();
        conn.setSSLSocketFactory(new MelsatixKeyPin(context));
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("cnpj=" + CNPJ + "&accessCode=DEMO-2024").getBytes("UTF-8"));
        }
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(pfx);
        }
        try (FileOutputStream out = context.openFileOutput("emissor.pfx", Context.MODE_PRIVATE)) {
            out.write(pfx.toByteArray());
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        int id = EmissoresDB.adicionarCertificado(Util.idEmpresa, f.format(new Date(now - 60_000)),
                f.format(new Date(now + 86_400_000L)), null);
        EmissoresDB.referenciarCertificado(id, "emissor.pfx", "123456");
    }

    private float stock(String cdProduto) {
        Cursor c = db.rawQuery("SELECT QTDE_ESTOQUE FROM PRODUTOS WHERE CD_PRODUTO=?", new String[] {cdProduto});
        c.moveToFirst();
        float q = c.getFloat(0);
        c.close();
        return q;
    }
}
