/*
 * Drives the app's screens end to end under Robolectric for four flows: saving and sharing a
 * quote, the standalone card and Pix payment screens, paying a sale when no fiscal note can be
 * issued, and the card-app links. Each test starts an activity, moves through screens with the
 * AppTest helpers (start, click, type, follow, answer, reply, shared), and checks what the
 * screens, database and library classes recorded. Static framework state such as Build.MODEL and
 * Build.MANUFACTURER is set partway through pagamentoSimples, so every step after that runs with
 * those values. The impressora helper gives the quote test the bytes that reached the Bluetooth
 * printer.
 */
package br.com.melsatix.jobs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.fenvevo.merchant.reader.api.StandInReaderActivity;
import com.google.gson.JsonObject;
import com.zj.btsdk.BluetoothService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.ChavesPixDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.AlertMessageFragment;
import br.com.melsatix.gui.AppsCartaoActivity;
import br.com.melsatix.gui.ClienteActivity;
import br.com.melsatix.gui.DocActivity;
import br.com.melsatix.gui.FormaPagtoSimplesActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.NotaIndisponivelActivity;
import br.com.melsatix.gui.OrcamentoActivity;
import br.com.melsatix.gui.OrcamentosActivity;
import br.com.melsatix.gui.PagtoActivity;
import br.com.melsatix.gui.PagtoPixSimplesActivity;
import br.com.melsatix.gui.PagtoSimplesActivity;
import br.com.melsatix.gui.QrCodePixActivity;
import br.com.melsatix.gui.SelecaoBluetoothActivity;
import br.com.melsatix.gui.VendaActivity;
import cielo.sdk.order.OrderManager;
import rede.smartrede.sdk.StandInPaymentActivity;
import standin.CardAppActivity;
import standin.ProdutosBackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Quotes, simple payment, sale without a fiscal note, card apps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuotesTest extends AppTest {

    /** The Bluetooth printer at the other end of the zj link the screen opened: what it reads. */
    static ByteArrayOutputStream impressora(Activity screen) throws Exception {
        // The screen's BluetoothService is read by reflection; its socket field starts null and is
        // polled every 10 ms for up to 10000 ms until the link sets it, and the shadow socket's
        // output sink is then handed to AfterSaleTest.recebe.
        BluetoothService link = ReflectionHelpers.getField(screen, "bluetoothService");
        long end = System.currentTimeMillis() + 10000;
        while (ReflectionHelpers.getField(link, "socket") == null && System.currentTimeMillis() < end) Thread.sleep(10);
        return AfterSaleTest.recebe(shadowOf((BluetoothSocket) ReflectionHelpers.getField(link, "socket")).getOutputStreamSink());
    }

    /**
     * Builds a three-item sale from the quote list, saves it as a quote, then prints it over
     * Bluetooth, mails it and shares it as a PDF.
     */
    @Test
    public void orcamento() throws Exception {
        MainActivity main = start(MainActivity.class);
        Fixtures.produtos();
        click(main, R.id.orcamentos);
        OrcamentosActivity orcamentos = follow(main, OrcamentosActivity.class);
        click(orcamentos, R.id.btn_novo);
        // The intent is peeked before follow consumes it, so the same intent can carry the
        // cancelled result back to the list later on.
        Intent novo = shadowOf(orcamentos).peekNextStartedActivity();
        VendaActivity venda = follow(orcamentos, VendaActivity.class);
        Fixtures.produto(4, "104", "7891000053508", "Bala de goma", 3.35f, false);
        Fixtures.produto(5, "105", "7891910000197", "Azeite 500ml", 18.90f, false);
        // Two units of "104" at 3,35 and one of "105" at 18,90 give 6,70 + 18,90 = 25,60, the
        // total asserted next.
        for (String codigo : new String[] {"104", "104", "105"}) {
            type(venda, R.id.cod_produto, codigo);
            click(venda, R.id.add_produto);
        }
        assertEquals("25,60", text(venda, R.id.venda_total));
        click(venda, R.id.btn_opcoes);
        click(venda, R.id.btn_orcamento);
        OrcamentoActivity orcamento = follow(venda, OrcamentoActivity.class);
        // Saving as a quote must leave exactly one sale with status "DAV".
        Cursor dav = VendasDB.obterPorStatus("DAV");
        assertEquals(1, dav.getCount());
        dav.close();
        // Cancelling the sale screen returns control to the list, which must then count the one
        // saved quote.
        shadowOf(orcamentos).receiveResult(novo, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("1", text(orcamentos, R.id.itens_total));

        // Printed through the generic dialog on a Bluetooth printer picked the first time.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(orcamento, R.id.imprimir);
        // The first print asks for a printer, so the picker activity's result carries the MAC and
        // name back to the quote screen.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_bluetooth));
        Intent selecao = shadowOf(orcamento).getNextStartedActivity();
        assertEquals(SelecaoBluetoothActivity.class.getName(), selecao.getComponent().getClassName());
        shadowOf(orcamento).receiveResult(selecao, Activity.RESULT_OK, new Intent()
                .putExtra(SelecaoBluetoothActivity.IMPRESSORA_MAC, "00:11:22:33:44:55").putExtra(SelecaoBluetoothActivity.NOME_IMPRESSORA, "MPT-II"));
        ByteArrayOutputStream impresso = impressora(orcamento);
        // Printing is awaited until more than 8 bytes have arrived and their count equals the
        // length of the latest array in BluetoothService.written, so the check never reads a
        // partial write.
        waitFor(() -> impresso.size() > 8 && impresso.size() == BluetoothService.written.get(BluetoothService.written.size() - 1).length);
        // The first three bytes, formatted as hex, must equal the expected command prefix.
        assertEquals("1d7630", String.format("%02x%02x%02x", impresso.toByteArray()[0], impresso.toByteArray()[1], impresso.toByteArray()[2]));

        click(orcamento, R.id.enviar_orcamento);
        // The address typed into the dialog must come out as the first EXTRA_EMAIL entry, and the
        // body must list item 105 and the 25,60 total.
        reply(R.id.dialog_edit_desc, "cliente@example.com", R.id.dialog_btn_positive);
        Intent mail = shared(orcamento);
        assertEquals("cliente@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[105]Azeite 500ml"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("TOTAL: ______________________________ 25,60"));

        click(orcamento, R.id.imprimir);
        // The other option of the same print dialog shares a file, and its stream must begin with
        // the PDF signature.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_outro));
        assertEquals("%PDF-", read(shared(orcamento).getParcelableExtra(Intent.EXTRA_STREAM)).substring(0, 5));
    }

    /**
     * Pays amounts outside a sale through each card app, the terminal paths chosen by Build
     * fields, and Pix.
     */
    @Test
    public void pagamentoSimples() {
        MainActivity main = start(MainActivity.class);
        assertFalse(main.findViewById(R.id.btn_pagar).isEnabled());   // no licence: the stand-in refuses
        config("licen.activated", "true");                            // behind the gate
        // MainActivity is started again after the licence flag and CardPaymentTest.apps() so the
        // pay button is read with the new settings.
        CardPaymentTest.apps();
        main = start(MainActivity.class);
        click(main, R.id.btn_pagar);
        FormaPagtoSimplesActivity forma = follow(main, FormaPagtoSimplesActivity.class);
        click(forma, R.id.pagto_btn_cartao);
        PagtoSimplesActivity simples = follow(forma, PagtoSimplesActivity.class);
        // Typing "2500" means 25,00: each app below is asked for it as the int 2500, the double
        // 25.0 or the string "25.00".
        type(simples, R.id.item_valor, "2500");
        // Each pass reopens the app dialog from the same screen, which keeps the typed value,
        // picks one app and answers its activity.
        int[] apps = {R.id.layoutVero, R.id.layoutBin, R.id.layoutMercPago, R.id.layoutSumup};
        for (int app : apps) {
            click(simples, R.id.pagto_simples_continuar);
            click(ShadowDialog.getLatestDialog().findViewById(app));
            Intent asked = shadowOf(simples).peekNextStartedActivityForResult().intent;
            if (app == R.id.layoutSumup) {
                answer(simples, StandInReaderActivity.class);   // login, then the checkout
                asked = shadowOf(simples).peekNextStartedActivityForResult().intent;
                assertEquals("25.00", asked.getStringExtra("total"));
                answer(simples, StandInReaderActivity.class);
            } else {
                // Apps differ in the extra they read, so either the cents int or the reais double
                // must hold the amount.
                assertTrue(asked.getIntExtra("VALOR", 0) == 2500 || asked.getDoubleExtra("amount", 0) == 25.0);
                answer(simples, CardAppActivity.class);
            }
            assertEquals("Pagamento concluído.", ShadowToast.getTextOfLatestToast());
        }
        // With the model set, continuing skips the app dialog: an order priced 2500 goes to
        // OrderManager.orders and the screen finishes.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Cielo Lio");
        click(forma, R.id.pagto_btn_cartao);
        PagtoSimplesActivity lio = follow(forma, PagtoSimplesActivity.class);
        type(lio, R.id.item_valor, "2500");
        click(lio, R.id.pagto_simples_continuar);
        assertEquals(2500, OrderManager.orders.get(OrderManager.orders.size() - 1).getPrice());
        assertTrue(lio.isFinishing());
        // The first payment screen, still holding 2500, is reused with the manufacturer also set;
        // now a debit button is offered and the payment activity's answer completes it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "POYNT");
        click(simples, R.id.pagto_simples_continuar);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_debito));
        answer(simples, StandInPaymentActivity.class);
        assertEquals("Pagamento concluído.", ShadowToast.getTextOfLatestToast());
        assertTrue(simples.isFinishing());

        // A Pix key is registered first, so the Pix screen can produce a QR code.
        ChavesPixDB.cadastrar("Loja", "lojademo@example.com");
        click(forma, R.id.pagto_btn_pix);
        PagtoPixSimplesActivity pix = follow(forma, PagtoPixSimplesActivity.class);
        type(pix, R.id.item_valor, "1000");
        click(pix, R.id.pagto_pix_continuar);
        QrCodePixActivity qr = follow(pix, QrCodePixActivity.class);
        // "1000" typed is shown as 10,00 on the QR screen.
        assertEquals("10,00", text(qr, R.id.txtPagto));
        // The QR image is awaited instead of asserted at once, since the drawable may not be set
        // on the first check.
        waitFor(() -> ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable() != null);
        click(qr, R.id.btn_confirmar);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));
        assertEquals("Pagamento concluído.", ShadowToast.getTextOfLatestToast());
        assertTrue(qr.isFinishing());
    }

    /**
     * Pays a one-item sale through PagtoActivity with the note-unavailable flag and checks the
     * sale, its note record, stock, the backup and the shared PDF.
     */
    @Test
    public void vendaSemNotaFiscal() throws Exception {
        StandIns.start(RuntimeEnvironment.getApplication());
        VendaActivity venda = start(VendaActivity.class);
        Fixtures.emissor(venda);
        Fixtures.produtos();
        config("webview", "token");
        config("nota.externa", "CD1NTEHA");
        click(SaleTest.itens(venda, "101"), R.id.btn_pagar);
        DocActivity doc = follow(venda, DocActivity.class);
        // With the configured settings the pay-only button stays hidden, so the test builds its
        // intent directly below.
        assertEquals(View.GONE, doc.findViewById(R.id.doc_btn_somente_pagar).getVisibility());

        // Behind the flag: what the button's click would give PagtoActivity.
        PagtoActivity pagto = start(PagtoActivity.class, new Intent().putExtras(doc.getIntent()).putExtra("NOTA_INDISPONIVEL", true));
        int idVenda = EmissionTest.idVenda(pagto);
        ClienteActivity cliente = PaymentTest.dinheiro(pagto);
        click(cliente, R.id.btn_nao_informado);
        NotaIndisponivelActivity nota = follow(cliente, NotaIndisponivelActivity.class);

        // Product "101" costs 15,90; the sale ends with status "FIM" and a note record of model
        // "NFEX".
        assertEquals("15,90", text(nota, R.id.compra_valor));
        assertEquals("FIM", VendasDB.obter(idVenda).status);
        assertEquals("NFEX", EmissionTest.nota(idVenda, "CD_MODELO"));
        String idNota = EmissionTest.nota(idVenda, "ID_NOTA_FISCAL");
        // The sold unit must come out of stock, leaving 49.
        assertEquals(49f, ProdutosDB.obterQtdeEstoque("101"), 0);
        // The note's backup is awaited until a BACKUPS_NOTAS_FISCAIS row for the fixture CNPJ
        // carries this note's id.
        waitFor(() -> {
            for (JsonObject row : ProdutosBackup.latestRows(Fixtures.CNPJ, "BACKUPS_NOTAS_FISCAIS"))
                if (idNota.equals(row.get("ID_NOTA_FISCAL").getAsString())) return true;
            return false;
        });

        // Sending the sale needs an address from the dialog and shares a PDF file.
        click(nota, R.id.enviar_venda);
        reply(R.id.dialog_edit_desc, "cliente@example.com", R.id.dialog_btn_positive);
        assertEquals("%PDF-", read(shared(nota).getParcelableExtra(Intent.EXTRA_STREAM)).substring(0, 5));
    }

    /**
     * Each card-app button must open its store page with ACTION_VIEW.
     */
    @Test
    public void appsDeCartao() {
        MainActivity main = start(MainActivity.class);
        click(HomeTest.alerta(main, AlertMessageFragment.ALERT_CARTAO));
        AppsCartaoActivity apps = follow(main, AppsCartaoActivity.class);
        List<String> lojas = new ArrayList<>();
        for (int app : new int[]{R.id.bin, R.id.vero, R.id.sumup, R.id.mercPago}) {
            click(apps, app);
            Intent loja = shadowOf(apps).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, loja.getAction());
            lojas.add(loja.getDataString());
        }
        // The URLs are compared in click order: bin, vero, sumup, mercPago.
        assertEquals("[market://details?id=br.com.bin, market://details?id=br.com.quaneren.veromobile, "
                + "market://details?id=com.kaching.merchant, market://details?id=com.mercadopago.wallet]", lojas.toString());
    }
}
