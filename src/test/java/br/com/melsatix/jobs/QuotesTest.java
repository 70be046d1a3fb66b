package br.com.melsatix.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.ChavesPixDB;
import br.com.melsatix.db.NotasFiscaisDB;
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
import br.com.melsatix.gui.PagtoDinActivity;
import br.com.melsatix.gui.PagtoPixSimplesActivity;
import br.com.melsatix.gui.PagtoSimplesActivity;
import br.com.melsatix.gui.QrCodePixActivity;
import br.com.melsatix.gui.SelecaoBluetoothActivity;
import br.com.melsatix.gui.VendaActivity;
import cielo.sdk.order.OrderManager;
import rede.smartrede.sdk.StandInPaymentActivity;
import standin.CardAppActivity;
import standin.ProdutosBackup;

import static br.com.melsatix.jobs.SaleTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26 quotes, J27 simple payment, J28 sale without a fiscal note, J29 card apps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuotesTest extends AppTest {

    /** The Bluetooth printer at the other end of the zj link the screen opened: it reads all it is sent. */
    static ByteArrayOutputStream impressora(Activity screen) throws Exception {
        BluetoothService link = ReflectionHelpers.getField(screen, "bluetoothService");
        long end = System.currentTimeMillis() + 10000;
        while (ReflectionHelpers.getField(link, "socket") == null && System.currentTimeMillis() < end) Thread.sleep(10);
        InputStream in = shadowOf((BluetoothSocket) ReflectionHelpers.getField(link, "socket")).getOutputStreamSink();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        Thread printer = new Thread(() -> {
            try {
                for (int b; (b = in.read()) >= 0; ) read.write(b);
            } catch (IOException e) {
            }
        });
        printer.setDaemon(true);
        printer.start();
        return read;
    }

    /** The latest dialog's e-mail field filled and sent; returns what the app handed the chooser. */
    static Intent email(Activity screen, String to) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_edit_desc)).setText(to);
        press(dialog.findViewById(R.id.dialog_btn_positive));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String pdf(Intent send) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return new String(in.readNBytes(5));
        }
    }

    @Test
    public void orcamento() throws Exception {
        MainActivity main = start(MainActivity.class);
        SaleTest.produtos();
        press(main, R.id.orcamentos);
        OrcamentosActivity orcamentos = follow(main, OrcamentosActivity.class);
        press(orcamentos, R.id.btn_novo);
        Intent novo = shadowOf(orcamentos).peekNextStartedActivity();
        VendaActivity venda = follow(orcamentos, VendaActivity.class);
        type(venda, R.id.cod_produto, "101");
        press(venda, R.id.add_produto);
        press(venda, R.id.btn_opcoes);
        press(venda, R.id.btn_orcamento);
        OrcamentoActivity orcamento = follow(venda, OrcamentoActivity.class);
        Cursor dav = VendasDB.obterPorStatus("DAV");
        assertEquals(1, dav.getCount());
        dav.close();
        shadowOf(orcamentos).receiveResult(novo, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("1", text(orcamentos, R.id.itens_total));

        // Printed through the generic dialog on a Bluetooth printer picked the first time.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        press(orcamento, R.id.imprimir);
        press(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_bluetooth));
        Intent selecao = shadowOf(orcamento).getNextStartedActivity();
        assertEquals(SelecaoBluetoothActivity.class.getName(), selecao.getComponent().getClassName());
        shadowOf(orcamento).receiveResult(selecao, Activity.RESULT_OK, new Intent()
                .putExtra(SelecaoBluetoothActivity.IMPRESSORA_MAC, "00:11:22:33:44:55").putExtra(SelecaoBluetoothActivity.NOME_IMPRESSORA, "MPT-II"));
        ByteArrayOutputStream impresso = impressora(orcamento);
        waitFor(() -> impresso.size() > 8 && impresso.size() == BluetoothService.written.get(BluetoothService.written.size() - 1).length);
        assertEquals("1d7630", String.format("%02x%02x%02x", impresso.toByteArray()[0], impresso.toByteArray()[1], impresso.toByteArray()[2]));

        press(orcamento, R.id.enviar_orcamento);
        Intent mail = email(orcamento, "cliente@example.com");
        assertEquals("cliente@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[101]Café torrado 500g"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("TOTAL: ______________________________ 15,90"));

        press(orcamento, R.id.imprimir);
        press(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_outro));
        Intent share = shadowOf(orcamento).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("%PDF-", pdf(share));
    }

    @Test
    public void pagamentoSimples() {
        MainActivity main = start(MainActivity.class);
        assertFalse(main.findViewById(R.id.btn_pagar).isEnabled());   // no licence: the stand-in refuses
        config("licen.activated", "true");                            // behind the gate
        CardPaymentTest.instala("br.com.quaneren.veromobile", CardAppActivity.class, "br.com.quaneren.PAGAR", null);
        CardPaymentTest.instala("br.com.bin", CardAppActivity.class, "br.com.bin.PAGAR", null);
        CardPaymentTest.instala("com.mercadopago.wallet", CardAppActivity.class, "com.mercadopago.PAYMENT_ACTION", null);
        CardPaymentTest.instala("com.kaching.merchant", StandInReaderActivity.class, Intent.ACTION_VIEW, "sumupmerchant://pay/1.0");
        main = start(MainActivity.class);
        press(main, R.id.btn_pagar);
        FormaPagtoSimplesActivity forma = follow(main, FormaPagtoSimplesActivity.class);
        press(forma, R.id.pagto_btn_cartao);
        PagtoSimplesActivity simples = follow(forma, PagtoSimplesActivity.class);
        type(simples, R.id.item_valor, "2500");
        int[] apps = {R.id.layoutVero, R.id.layoutBin, R.id.layoutMercPago, R.id.layoutSumup};
        for (int app : apps) {
            press(simples, R.id.pagto_simples_continuar);
            press(ShadowDialog.getLatestDialog().findViewById(app));
            Intent asked = shadowOf(simples).peekNextStartedActivityForResult().intent;
            if (app == R.id.layoutSumup) {
                answer(simples, StandInReaderActivity.class);   // login, then the checkout
                asked = shadowOf(simples).peekNextStartedActivityForResult().intent;
                assertEquals("25.00", asked.getStringExtra("total"));
                answer(simples, StandInReaderActivity.class);
            } else {
                assertTrue(asked.getIntExtra("VALOR", 0) == 2500 || asked.getDoubleExtra("amount", 0) == 25.0);
                answer(simples, CardAppActivity.class);
            }
            assertEquals("Pagamento concluído.", ShadowToast.getTextOfLatestToast());
        }
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Cielo Lio");
        press(forma, R.id.pagto_btn_cartao);
        PagtoSimplesActivity lio = follow(forma, PagtoSimplesActivity.class);
        type(lio, R.id.item_valor, "2500");
        press(lio, R.id.pagto_simples_continuar);
        assertEquals(2500, OrderManager.orders.get(OrderManager.orders.size() - 1).getPrice());
        assertTrue(lio.isFinishing());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "POYNT");
        press(simples, R.id.pagto_simples_continuar);
        press(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_debito));
        answer(simples, StandInPaymentActivity.class);
        assertEquals("Pagamento concluído.", ShadowToast.getTextOfLatestToast());
        assertTrue(simples.isFinishing());

        ChavesPixDB.cadastrar("Loja", "lojademo@example.com");
        press(forma, R.id.pagto_btn_pix);
        PagtoPixSimplesActivity pix = follow(forma, PagtoPixSimplesActivity.class);
        type(pix, R.id.item_valor, "1000");
        press(pix, R.id.pagto_pix_continuar);
        QrCodePixActivity qr = follow(pix, QrCodePixActivity.class);
        assertEquals("10,00", text(qr, R.id.txtPagto));
        waitFor(() -> ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable() != null);
        press(qr, R.id.btn_confirmar);
        press(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));
        assertEquals("Pagamento concluído.", ShadowToast.getTextOfLatestToast());
        assertTrue(qr.isFinishing());
    }

    @Test
    public void vendaSemNotaFiscal() throws Exception {
        StandIns.start(RuntimeEnvironment.getApplication());
        VendaActivity venda = start(VendaActivity.class);
        Fixtures.emissor(venda);
        SaleTest.produtos();
        config("webview", "token");
        config("nota.externa", "CD1NTEHA");
        type(venda, R.id.cod_produto, "101");
        press(venda, R.id.add_produto);
        press(venda, R.id.btn_pagar);
        DocActivity doc = follow(venda, DocActivity.class);
        assertEquals(View.GONE, doc.findViewById(R.id.doc_btn_somente_pagar).getVisibility());

        // Behind the flag: what the button's click would give PagtoActivity.
        PagtoActivity pagto = start(PagtoActivity.class, new Intent().putExtras(doc.getIntent()).putExtra("NOTA_INDISPONIVEL", true));
        int idVenda = pagto.getIntent().getIntExtra("ID_VENDA", 0);
        press(pagto, R.id.pagto_btn_dinheiro);
        PagtoDinActivity din = follow(pagto, PagtoDinActivity.class);
        press(din, R.id.pagto_din_continuar);
        ClienteActivity cliente = follow(din, ClienteActivity.class);
        press(cliente, R.id.btn_nao_informado);
        NotaIndisponivelActivity nota = follow(cliente, NotaIndisponivelActivity.class);

        assertEquals("15,90", text(nota, R.id.compra_valor));
        assertEquals("FIM", VendasDB.obter(idVenda).status);
        Cursor c = NotasFiscaisDB.db.rawQuery("SELECT ID_NOTA_FISCAL, CD_MODELO FROM NOTAS_FISCAIS WHERE ID_VENDA=?", new String[]{"" + idVenda});
        assertTrue(c.moveToFirst());
        assertEquals("NFEX", c.getString(1));
        String idNota = c.getString(0);
        c.close();
        assertEquals(49f, ProdutosDB.obterQtdeEstoque("101"), 0);
        waitFor(() -> {
            for (JsonObject row : ProdutosBackup.latestRows(Fixtures.CNPJ, "BACKUPS_NOTAS_FISCAIS"))
                if (idNota.equals(row.get("ID_NOTA_FISCAL").getAsString())) return true;
            return false;
        });

        press(nota, R.id.enviar_venda);
        Intent mail = email(nota, "cliente@example.com");
        assertEquals("%PDF-", pdf(mail));
    }

    @Test
    public void appsDeCartao() {
        MainActivity main = start(MainActivity.class);
        AlertMessageFragment semApp = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt(AlertMessageFragment.TYPE) == AlertMessageFragment.ALERT_CARTAO)
                semApp = (AlertMessageFragment) f;
        press(semApp.getView());
        AppsCartaoActivity apps = follow(main, AppsCartaoActivity.class);
        List<String> lojas = new ArrayList<>();
        for (int app : new int[]{R.id.bin, R.id.vero, R.id.sumup, R.id.mercPago}) {
            press(apps, app);
            Intent loja = shadowOf(apps).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, loja.getAction());
            lojas.add(loja.getDataString());
        }
        assertEquals("[market://details?id=br.com.bin, market://details?id=br.com.quaneren.veromobile, "
                + "market://details?id=com.kaching.merchant, market://details?id=com.mercadopago.wallet]", lojas.toString());
    }
}
