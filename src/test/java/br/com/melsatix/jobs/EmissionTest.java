package br.com.melsatix.jobs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.AlertMessageFragment;
import br.com.melsatix.gui.ClienteActivity;
import br.com.melsatix.gui.ClienteCadastroActivity;
import br.com.melsatix.gui.ClienteCnpjCpfActivity;
import br.com.melsatix.gui.DocActivity;
import br.com.melsatix.gui.FimActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.PagtoActivity;
import br.com.melsatix.gui.ProcessoActivity;
import br.com.melsatix.gui.VendaActivity;
import br.com.melsatix.util.Util;
import standin.Sefaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmissionTest extends AppTest {

    private MainActivity main;

    @Before
    public void loja() throws Exception {
        main = start(MainActivity.class);
        StandIns.start(main);
        config("webview", "token");
        config("licen.activated", "true");                 // as the licence check leaves a licensed device
        Fixtures.produtos();
    }

    /** Sells the product of this code from the main screen and pays it in cash: the customer screen. */
    static ClienteActivity pago(MainActivity main, String codigo, int documento) {
        VendaActivity venda = SaleTest.venda(main, codigo);
        click(venda, R.id.btn_pagar);
        DocActivity doc = follow(venda, DocActivity.class);
        click(doc, documento);
        return PaymentTest.dinheiro(follow(doc, PagtoActivity.class));
    }

    static int idVenda(Activity screen) {
        return screen.getIntent().getIntExtra("ID_VENDA", 0);
    }

    /** "Not informed" on the customer screen: the processing screen until the result screen opens. */
    static FimActivity emitir(ClienteActivity cliente) {
        click(cliente, R.id.btn_nao_informado);
        return processo(cliente);
    }

    /** The processing screen {@code from} opened, until the result screen opens. */
    static FimActivity processo(Activity from) {
        ProcessoActivity processo = follow(from, ProcessoActivity.class);
        ComponentName fim = new ComponentName(processo, FimActivity.class);
        waitFor(() -> {                                  // the receipt query polls every 10 s of the app's clock
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            Intent next = shadowOf(processo).peekNextStartedActivity();
            return next != null && fim.equals(next.getComponent());
        });
        return follow(processo, FimActivity.class);
    }

    static String nota(int idVenda, String coluna) {
        return value("SELECT " + coluna + " FROM NOTAS_FISCAIS WHERE ID_VENDA=?", "" + idVenda);
    }

    @Test
    public void nfceAuthorised() throws Exception {
        Fixtures.emissor(main);
        ClienteActivity cliente = pago(main, "101", R.id.doc_btn_nfce);
        int idVenda = idVenda(cliente);
        FimActivity fim = emitir(cliente);

        String chave = nota(idVenda, "CHAVE_ACESSO");
        String protocolo = nota(idVenda, "AUTORIZACAO");
        assertEquals(fim.getString(R.string.num) + " " + protocolo, text(fim, R.id.n_autorizacao));
        assertEquals("1", nota(idVenda, "NUMERO"));
        assertEquals(protocolo, Sefaz.notes.get(chave).nProt);
        assertTrue(nota(idVenda, "NFEXML").contains("<infNFe Id=\"NFe" + chave + "\""));
        assertTrue(nota(idVenda, "QR_CODE").contains("p=" + chave + "|2|"));
        assertEquals("FIM", VendasDB.obter(idVenda).status);
    }

    /** An NF-e in São Paulo goes asynchronous: the batch receipt, then the receipt query until it is processed. */
    @Test
    public void nfeThroughReceiptQuery() throws Exception {
        Fixtures.emissor(main);
        ClienteActivity cliente = pago(main, "103", R.id.doc_btn_nfe);
        int idVenda = idVenda(cliente);
        click(cliente, R.id.btn_cnpj);
        ClienteCnpjCpfActivity cnpj = follow(cliente, ClienteCnpjCpfActivity.class);
        type(cnpj, R.id.cliente_valor, "12345678000195");
        type(cnpj, R.id.edt_nome_cliente, "CLIENTE EXEMPLO COMERCIO LTDA");
        click(cnpj, R.id.cliente_continuar);
        FimActivity fim = processo(cnpj);

        String chave = nota(idVenda, "CHAVE_ACESSO");
        assertEquals("55", nota(idVenda, "MODELO"));
        assertTrue(nota(idVenda, "RECIBO") != null);
        assertEquals(fim.getString(R.string.num) + " " + Sefaz.notes.get(chave).nProt, text(fim, R.id.n_autorizacao));
        assertEquals(Sefaz.notes.get(chave).nProt, nota(idVenda, "AUTORIZACAO"));
        assertTrue(nota(idVenda, "NFEXML").matches(      // the processed note: the note and its protocol
                "(?s)(<\\?xml[^>]*>)?<nfeProc[^>]*><NFe[ >].*</NFe><protNFe[ >].*</protNFe></nfeProc>\\s*"));
    }

    /** NF-e: a document not on file with a name over 60 characters is saved and opens the customer form. */
    @Test
    public void nfeClienteNovoComNomeLongoVaiAoCadastro() throws Exception {
        Fixtures.emissor(main);
        ClienteActivity cliente = pago(main, "103", R.id.doc_btn_nfe);
        int idVenda = idVenda(cliente);
        click(cliente, R.id.btn_cnpj);
        ClienteCnpjCpfActivity cnpj = follow(cliente, ClienteCnpjCpfActivity.class);
        type(cnpj, R.id.cliente_valor, "98765432000198");
        type(cnpj, R.id.edt_nome_cliente, "COMERCIO DE PRODUTOS ALIMENTICIOS E BEBIDAS DO INTERIOR PAULISTA LTDA");
        click(cnpj, R.id.cliente_continuar);
        ClienteCadastroActivity cadastro = follow(cnpj, ClienteCadastroActivity.class);
        assertEquals(ClientesDB.obterPeloCNPJCPF("98765432000198", 'J').idCliente, cadastro.getIntent().getIntExtra("idCliente", 0));
        assertEquals(0, VendasDB.obter(idVenda).idCliente);
    }

    /** Points the authorisation service at a port where nothing listens (1) or back at the SEFAZ's (443). */
    static void autorizacaoNaPorta(int porta) {
        NotasFiscaisDB.db.execSQL("UPDATE SEFAZ_SERVICOS SET PORTA=? WHERE CD_SERVICO=?", new Object[]{ porta, "AUT" });
    }

    /**
     * Unreachable: outside São Paulo an NFC-e whose SEFAZ does not answer is issued in offline contingency,
     * signed with its contingency key; once the SEFAZ answers again, "emitir" on the main screen's
     * contingency page transmits it.
     */
    @Test
    public void contingencyThenResent() throws Exception {
        Fixtures.emissor(main, "3304557");                 // Rio de Janeiro
        autorizacaoNaPorta(1);
        ClienteActivity cliente = pago(main, "101", R.id.doc_btn_nfce);
        int idVenda = idVenda(cliente);
        FimActivity fim = emitir(cliente);

        assertEquals(fim.getString(R.string.result_conting), text(fim, R.id.transacao_status));
        String chave = nota(idVenda, "CHAVE_ACESSO"), xml = nota(idVenda, "NFEXML"), qr = nota(idVenda, "QR_CODE");
        assertEquals("9", nota(idVenda, "TP_EMISSAO"));
        assertEquals('9', chave.charAt(34));
        assertTrue(xml.contains("<infNFe Id=\"NFe" + chave + "\"") && xml.contains("<tpEmis>9</tpEmis>")
                && xml.contains("<dhCont>" + nota(idVenda, "DT_CONTINGENCIA") + "</dhCont>"));
        String digest = xml.replaceAll(".*<DigestValue>([^<]*)</DigestValue>.*", "$1");
        assertTrue(qr.contains("p=" + chave + "|2|1|") && qr.contains(Util.bin2hex(digest.getBytes())) && xml.contains(qr));
        assertEquals("FIM", VendasDB.obter(idVenda).status);

        autorizacaoNaPorta(443);
        main = start(MainActivity.class);
        View pagina = HomeTest.alerta(main, AlertMessageFragment.ALERT_CONTINGENCIA);
        assertEquals("1" + main.getString(R.string.alert_contingencia_title), text(pagina, R.id.alert_message_text));
        NotasFiscaisDB.db.execSQL("ALTER TABLE NOTAS_FISCAIS RENAME TO NOTAS_FISCAIS_X");   // the run fails on the database
        ReflectionHelpers.setStaticField(ProcessoActivity.class, "instance", null);   // the task waits for this run's screen
        click(pagina.findViewById(R.id.alert_message_button));
        fim = processo(main);
        assertEquals(fim.getString(R.string.result_erro_ctg), text(fim, R.id.transacao_status));
        NotasFiscaisDB.db.execSQL("ALTER TABLE NOTAS_FISCAIS_X RENAME TO NOTAS_FISCAIS");
        click(pagina.findViewById(R.id.alert_message_button));
        fim = processo(main);

        assertTrue(text(fim, R.id.transacao_status).endsWith(" 1 " + fim.getString(R.string.de) + " 1"));
        assertEquals(chave, nota(idVenda, "CHAVE_ACESSO"));
        assertEquals(Sefaz.notes.get(chave).nProt, nota(idVenda, "AUTORIZACAO"));
        assertEquals(0, NotasFiscaisDB.contarContingencias());
    }

    /** The SEFAZ already holds an NFC-e nº 1 of the emitter's series 1, as after a reinstall of the app. */
    static void numeroJaAutorizado() {
        Sefaz.Note outra = new Sefaz.Note();
        outra.cnpj = Fixtures.CNPJ;
        outra.mod = "65";
        outra.serie = "1";
        outra.nNF = "1";
        outra.nProt = "135000000000001";
        Sefaz.notes.put("35000011222333000181650010000000011000000016", outra);
    }

    /** A rejection shows its code and reason and cancels the sale; a duplicate number still moves the numbering on. */
    @Test
    public void rejectionShown() throws Exception {
        Fixtures.emissor(main);
        numeroJaAutorizado();
        ClienteActivity cliente = pago(main, "101", R.id.doc_btn_nfce);
        int idVenda = idVenda(cliente);
        FimActivity fim = emitir(cliente);

        assertEquals(fim.getString(R.string.result_erro_deneg), text(fim, R.id.transacao_status));
        assertTrue(text(fim, R.id.mensagem).startsWith("[539] Rejeicao: Duplicidade de NF-e com diferenca na Chave de Acesso"));
        assertEquals("CAN", VendasDB.obter(idVenda).status);
        Cursor modelo = NotasFiscaisDB.obterModelo("NFCE");
        modelo.moveToFirst();
        assertEquals(2, modelo.getInt(modelo.getColumnIndex("PROXIMO_NUMERO")));
    }
}
