package br.com.melsatix.jobs;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbefen.sat.comunica.CanalConcentrador;
import com.ixbefen.sat.comunica.SAT;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.SatUsb;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.AtivacaoSatActivity;
import br.com.melsatix.gui.ClienteActivity;
import br.com.melsatix.gui.ClienteCnpjCpfActivity;
import br.com.melsatix.gui.ConfiguracaoActivity;
import br.com.melsatix.gui.FimActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.MenuActivity;
import br.com.melsatix.gui.NotaActivity;
import standin.SatConcentrador;
import standin.SatDevice;

import static br.com.melsatix.jobs.EmissionTest.nota;
import static br.com.melsatix.jobs.SetupTest.fiscal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SAT jobs: activation, CF-e sale, administration, cancel, and a SAT on the network. */
@Config(shadows = SatUsb.Connection.class)
public class SatTest extends AppTest {

    private static final String CODIGO = "12345678";

    /** The stand-in SAT, which answers its first consult as busy while {@code ocupado} (a probe to fall through). */
    static class Sat extends SatDevice {
        boolean ocupado;

        @Override
        public synchronized String responde(String comando) {
            if (ocupado && comando.startsWith("|05|")) {
                ocupado = false;
                return comando.split("\\|")[2] + "|08098|SAT em processamento. Tente novamente.||";
            }
            return super.responde(comando);
        }
    }

    private MainActivity main;
    private Sat sat;

    @Before
    public void loja() throws Exception {
        main = Fixtures.loja();
        config("webview", "token");
    }

    /** As the user does it: Main > fiscal > configuração de emissão > ativar SAT, code, IE and the state. */
    private void ativar() {
        sat = (Sat) SatUsb.attach(main, new Sat());
        ConfiguracaoActivity conf = follow(fiscal(main, 1), ConfiguracaoActivity.class);
        click(conf, R.id.ativar_sat);
        SaleTest.result(conf, AtivacaoSatActivity.class, ativacao -> {
            type(ativacao, R.id.codigo_ativacao_edit, CODIGO);
            type(ativacao, R.id.ie_edit, "110042490114");
            select(ativacao.findViewById(R.id.uf_spinner), "UF", "SP");
            click(ativacao, R.id.continuar);
            waitFor(ativacao::isFinishing);
        });
        assertTrue(conf.isFinishing());
    }

    /** The message of the alert on screen, which is then closed. */
    static String alerta() {
        String s = dialogText();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
        return s;
    }

    @Test
    public void activation() {
        ativar();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.ativacao_ok)));
        assertEquals(CODIGO, ConfiguracoesDB.obter("cod.ativacao"));
        assertEquals("02908992000185", ConfiguracoesDB.obter("software.house"));
        assertTrue(ConfiguracoesDB.obter("sing.ac").matches("[A-Za-z0-9+/]{342}=="));   // the stand-in's RSA signature
        assertTrue(sat.responde("|07|000099|" + CODIGO).startsWith("000099|10000|"));
    }

    /** DocActivity CF-e, cash, the customer's CPF; the SAT's CF-e stored, numbered and printed as its extract. */
    @Test
    public void cfeSale() throws Exception {
        ativar();
        config("licen.activated", "true");                 // as the licence check leaves a licensed device
        ClienteActivity cliente = EmissionTest.pago(main, "101", R.id.doc_btn_cfe);
        int idVenda = EmissionTest.idVenda(cliente);
        click(cliente, R.id.btn_cpf);
        ClienteCnpjCpfActivity cpf = follow(cliente, ClienteCnpjCpfActivity.class);
        type(cpf, R.id.cliente_valor, "52998224725");
        click(cpf, R.id.cliente_continuar);
        FimActivity fim = EmissionTest.processo(cpf);

        String chave = nota(idVenda, "CHAVE_ACESSO");
        assertTrue(chave, chave.matches("35\\d{4}" + Fixtures.CNPJ + "59900000001000001\\d{7}"));
        assertEquals("59", nota(idVenda, "MODELO"));
        assertEquals("1", nota(idVenda, "NUMERO"));
        assertEquals(fim.getString(R.string.num) + " " + chave.substring(37, 43), text(fim, R.id.n_autorizacao));
        assertTrue(nota(idVenda, "NFEXML").contains("<dest><CPF>52998224725</CPF></dest>"));
        assertTrue(nota(idVenda, "QR_CODE").startsWith(chave + "|"));
        assertEquals("FIM", VendasDB.obter(idVenda).status);

        click(fim, R.id.imprimir);                          // print > other app: the extract as a PDF
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_outro));
        String pdf = new String(Files.readAllBytes(new File(main.getExternalFilesDir(null),
                main.getString(R.string.app_name) + "/" + chave + ".pdf").toPath()), "ISO-8859-1");
        assertTrue(pdf.contains("Extrato No. 000001") && pdf.contains("CPF/CNPJ do Consumidor: 52998224725")
                && pdf.contains(chave.substring(0, 4) + " " + chave.substring(4, 8)));
    }

    /** Without a SAT the sale ends with the message the SAT library gives when no reply comes. */
    @Test
    public void cfeWithoutSat() {
        config("cod.ativacao", CODIGO);                     // activated once; the SAT since unplugged
        config("licen.activated", "true");
        ClienteActivity cliente = EmissionTest.pago(main, "101", R.id.doc_btn_cfe);
        int idVenda = EmissionTest.idVenda(cliente);
        FimActivity fim = EmissionTest.emitir(cliente);
        assertEquals(fim.getString(R.string.result_erro_deneg), text(fim, R.id.transacao_status));
        assertEquals("[0000] SAT em processamento. Tente novamente.", text(fim, R.id.mensagem));
        assertEquals("CAN", VendasDB.obter(idVenda).status);
    }

    /** fiscal > SAT: consult, change the activation code, unblock, session number. */
    @Test
    public void administration() {
        ativar();
        MenuActivity menu = follow(fiscal(main, 2), MenuActivity.class);
        ViewGroup itens = menu.findViewById(R.id.list);
        click(itens.getChildAt(0));
        assertEquals("SAT em operação\nResposta com Sucesso", alerta());

        click(itens.getChildAt(1));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_codigo)).setText("87654321");
        reply(R.id.dialog_codigo2, "87654321", R.id.dialog_btn_positive);
        assertEquals("Código de ativação alterado com sucesso", alerta());
        click(itens.getChildAt(0));                         // the SAT answers to the new code
        assertEquals("SAT em operação\nResposta com Sucesso", alerta());

        click(itens.getChildAt(2));
        assertEquals("SAT já desbloqueado", alerta());

        click(itens.getChildAt(3));
        reply(R.id.dialog_num_sessao, "500", R.id.dialog_btn_positive);
        assertEquals(menu.getString(R.string.num_sessao_alterado), ShadowToast.getTextOfLatestToast());
        click(itens.getChildAt(2));                         // the probe takes 500, the unblock 501
        alerta();
        assertEquals("502", ConfiguracoesDB.obter("session.number"));
    }

    /** Cancelling the last CF-e from its note screen; the SAT busy at the Urano probe, so through Tanca. */
    @Test
    public void cancelLastSale() {
        ativar();
        config("licen.activated", "true");
        int idVenda = EmissionTest.idVenda(EmissionTest.emitir(EmissionTest.pago(main, "102", R.id.doc_btn_cfe)));

        NotaActivity nota = NotesTest.abrir(main, 0);
        sat.ocupado = true;
        click(nota, R.id.btn_cancel);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive) != null);

        String cancelamento = alerta();
        assertTrue(cancelamento, cancelamento.startsWith(nota.getString(R.string.nfe_cancelada)));
        assertEquals("1", nota(idVenda, "IND_CANCELADA"));
        assertEquals("CAN", VendasDB.obter(idVenda).status);
    }

    /** A SAT reached over the network, found by the UDP discovery and then spoken to over TCP. */
    @Test
    public void satOnTheNetwork() throws Exception {
        SatConcentrador concentrador = new SatConcentrador(new SatDevice());
        try {
            SAT rede = new SAT(new CanalConcentrador());
            assertEquals("08000", rede.ConsultarSAT(1).split("\\|")[1]);
            assertEquals("04000", rede.AtivarSAT(2, 1, CODIGO, Fixtures.CNPJ, 35).split("\\|")[1]);
            assertEquals("10001", rede.ConsultarStatusOperacional(3, "87654321").split("\\|")[1]);
            String[] status = rede.ConsultarStatusOperacional(4, CODIGO).split("\\|");
            assertEquals("000004", status[0]);
            assertEquals("10000", status[1]);
        } finally {
            concentrador.close();
        }
    }
}
