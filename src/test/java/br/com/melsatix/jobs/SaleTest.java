/*
 * Drives a sale from the main screen: adding items by code, GTIN, description, scanner and
 * favourites; editing an item; applying a sale-wide discount; choosing the fiscal document;
 * resuming saved pre-sales; and the monthly note limit for an unlicensed device. The static
 * helpers venda, itens, preVenda and result are shared with other job tests, and result is the
 * pattern used for every screen that returns a result. Totals on screen use a decimal comma, while
 * stored values are floats. Each test sets the portal token in config before opening the sale.
 */
package br.com.melsatix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.function.Consumer;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.ConfiguracaoActivity;
import br.com.melsatix.gui.DocActivity;
import br.com.melsatix.gui.FavoritosActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.PagtoActivity;
import br.com.melsatix.gui.ProdutoActivity;
import br.com.melsatix.gui.QRCodeActivity;
import br.com.melsatix.gui.VendaActivity;
import br.com.melsatix.gui.VendasContinuarActivity;
import br.com.melsatix.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaleTest extends AppTest {

    /** Main > venda, then these products added by code. */
    static VendaActivity venda(MainActivity main, String... codigos) {
        // The sale screen is reached only through the main screen's sale button, so follow must
        // come next.
        click(main, R.id.btn_venda);
        return itens(follow(main, VendaActivity.class), codigos);
    }

    /**
     * Codes are added one at a time in the given order, which fixes the item order later read by
     * position. With no codes the screen is returned unchanged.
     */
    static VendaActivity itens(VendaActivity venda, String... codigos) {
        for (String codigo : codigos) {
            type(venda, R.id.cod_produto, codigo);
            click(venda, R.id.add_produto);
        }
        return venda;
    }

    /** A pre-sale as the user leaves one: an item, back, and the identification the save dialog asks. */
    static void preVenda(ActivityController<MainActivity> home, String codigo, String identificacao) {
        // Pressing back on a sale that has an item opens a dialog asking for an identification.
        // reply types the identification and confirms, which saves the sale as pending.
        venda(home.get(), codigo).onBackPressed();
        reply(R.id.dialog_edit_desc, identificacao, R.id.dialog_btn_positive);
        // Putting the controller through pause and resume runs MainActivity's resume path, as when
        // the user comes back to it.
        home.pause().resume();                             // back on the main screen
    }

    /** Starts the screen {@code from} asked a result of, lets {@code use} drive it and hands its result back. */
    static <T extends Activity> void result(Activity from, Class<T> screen, Consumer<T> use) {
        // peek leaves the intent queued, so follow still starts the screen from it. The same
        // intent is kept to match the result to the request.
        Intent asked = shadowOf(from).peekNextStartedActivity();
        T next = follow(from, screen);
        use.accept(next);
        // The result code and data the driven screen set are delivered to the caller as its
        // activity result.
        shadowOf(from).receiveResult(asked, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
        // Queued main-looper work runs here, so the caller has handled the result before the test
        // goes on.
        idle();
    }

    @Test
    public void sale() {
        MainActivity main = start(MainActivity.class);
        Fixtures.produtos();
        config("webview", "token");                        // the portal token WebViewActivity saves
        VendaActivity venda = venda(main, "101", "7896004000855");   // by code and by GTIN
        type(venda, R.id.cod_produto, "refrig");          // by description
        item(venda.findViewById(R.id.list_pesquisa), 0);
        // Three items are added by code, by GTIN and by a description search; the total is shown
        // with a decimal comma.
        assertEquals("28,40", text(venda, R.id.venda_total));

        click(venda, R.id.titlebar_barcode);
        // The scanner screen is fed an EAN-13 reading directly, as if the camera had decoded it.
        result(venda, QRCodeActivity.class, qr -> qr.handleResult(new Result("7891000100103", null, null, BarcodeFormat.EAN_13)));
        click(venda, R.id.titlebar_favoritos);
        result(venda, FavoritosActivity.class, fav -> {
            item(fav.findViewById(R.id.list_favoritos), 0);
            fav.onBackPressed();
        });
        // Five items by now: the three above, the scanned one and the favourite.
        assertEquals("48,80", text(venda, R.id.venda_total));

        // CFOP 5405 is marked before the item screen opens, so its spinner can offer the entry
        // that select picks below.
        VendasDB.selecionarCfop("5405", true);            // as EmissorCadastroActivity's CFOP list does
        // Child 1 is the second item, the one added by GTIN.
        click(((ListView) venda.findViewById(R.id.list_produtos)).getChildAt(1));
        result(venda, ProdutoActivity.class, p -> {
            type(p, R.id.quantidade_valor, "3");
            type(p, R.id.porcentagem_valor, "10");
            select(p.findViewById(R.id.cfop_spinner), "_id", "5405");
            p.onBackPressed();
        });
        // Worked example: the total rises by 13,60 from 48,80. Quantity 1→3 adds 2 × 8,00, and the
        // 10 % discount on 24,00 takes off 2,40.
        assertEquals("62,40", text(venda, R.id.venda_total));
        int idVenda = VendasDB.obterPendente();
        VendasDB.Venda saved = VendasDB.obter(idVenda);
        assertEquals(5, saved.itens.size());
        assertEquals(3f, saved.itens.get(1).qtde, 0);
        // The discount is stored as a value (2.40), not as the typed percentage.
        assertEquals(2.40f, saved.itens.get(1).desconto, 0.001);
        // CFOPs are listed in detail-id order. Only the edited second item carries 5405; the
        // others keep 5102.
        assertEquals("5102 5405 5102 5102 5102", value("SELECT GROUP_CONCAT(CFOP, ' ') FROM (SELECT CFOP FROM VENDAS_DETALHES "
                + "WHERE ID_VENDA=? ORDER BY ID_VENDA_DETALHE)", "" + idVenda));

        click(venda, R.id.btn_opcoes);
        click(venda, R.id.btn_cancelar);
        // Confirming the cancel dialog marks the sale CAN and closes the sale screen.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
        assertEquals("CAN", VendasDB.obter(idVenda).status);
        assertTrue(venda.isFinishing());
    }

    /** An empty or zero quantity on the item screen leaves the item as it was. */
    @Test
    public void emptyOrZeroQuantity() {
        MainActivity main = start(MainActivity.class);
        Fixtures.produtos();
        config("webview", "token");
        VendaActivity venda = venda(main, "101");
        // Both an empty and a zero quantity are typed. Each time the item screen is opened fresh
        // and left with back.
        for (String qtd : new String[]{ "", "0" }) {
            click(((ListView) venda.findViewById(R.id.list_produtos)).getChildAt(0));
            result(venda, ProdutoActivity.class, p -> {
                type(p, R.id.quantidade_valor, qtd);
                p.onBackPressed();
            });
        }
        assertEquals("15,90", text(venda, R.id.venda_total));
        // The quantity stays 1 and the total stays at the single item's price, so neither input
        // was applied.
        assertEquals(1f, VendasDB.obter(VendasDB.obterPendente()).itens.get(0).qtde, 0);
    }

    /** A sale-wide discount of 4,5 % (typed with the point the dialog reads) keeps its total when the sale is reopened. */
    @Test
    public void decimalDiscountKeptOnReopening() {
        // A controller is kept here because preVenda-style pause and resume is needed later.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        Fixtures.produtos();
        config("webview", "token");
        VendaActivity venda = venda(main, "101");
        click(venda, R.id.btn_opcoes);
        click(venda, R.id.btn_desconto);
        reply(R.id.dialog_edit_desc, "4.5", R.id.dialog_btn_positive);
        // Worked example: 4.5 % of 15,90 is 0,7155, which is kept as 0,71, giving a total of
        // 15,19.
        assertEquals("15,19", text(venda, R.id.venda_total));
        venda.onBackPressed();
        reply(R.id.dialog_edit_desc, "Mesa 1", R.id.dialog_btn_positive);
        // The sale was saved as "Mesa 1". After the main screen resumes, continuar goes straight
        // to the single open sale.
        home.pause().resume();
        click(main, R.id.continuar);
        venda = follow(main, VendaActivity.class);
        assertEquals("15,19", text(venda, R.id.venda_total));
        // The reopened sale shows the same total because the discount is stored per item as 0.71
        // rather than recomputed.
        assertEquals(0.71f, VendasDB.obter(VendasDB.obterPendente()).itens.get(0).desconto, 0.001);
    }

    /** A scanner closed without a reading hands back no data: the sale stays open as it was. */
    @Test
    public void scannerClosedWithoutReading() {
        MainActivity main = start(MainActivity.class);
        Fixtures.produtos();
        config("webview", "token");
        VendaActivity venda = venda(main, "101");
        click(venda, R.id.titlebar_barcode);
        // finish without setting a result gives RESULT_CANCELED and no data intent. The sale must
        // ignore that and stay open.
        result(venda, QRCodeActivity.class, Activity::finish);
        assertFalse(venda.isFinishing());
        assertEquals("15,90", text(venda, R.id.venda_total));
        assertEquals(1, VendasDB.obter(VendasDB.obterPendente()).itens.size());
    }

    @Test
    public void chooseDocument() throws Exception {
        MainActivity main = start(MainActivity.class);
        Fixtures.produtos();
        config("webview", "token");
        config("licen.activated", "true");                 // as the licence check leaves a licensed device
        VendaActivity venda = venda(main, "101");
        click(venda, R.id.btn_pagar);
        DocActivity doc = follow(venda, DocActivity.class);
        assertFalse(doc.findViewById(R.id.doc_btn_nfce).isEnabled());       // no emitter yet: set-up offered
        // Pressing the alert's button must start ConfiguracaoActivity with the certificate flag
        // set to true.
        click(doc.findViewById(R.id.div3).findViewById(R.id.alert_message_button));
        Intent setup = shadowOf(doc).getNextStartedActivity();
        assertEquals(ConfiguracaoActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("br.com.melsatix.CERTIFICADO", false));

        // Once an emitter is registered, pay is pressed again so that a new DocActivity reads it.
        Fixtures.emissor(main);
        click(venda, R.id.btn_pagar);
        doc = follow(venda, DocActivity.class);
        // With an emitter present the set-up alert is hidden.
        assertEquals(View.GONE, doc.findViewById(R.id.div3).getVisibility());
        click(doc, R.id.doc_btn_nfce);
        Intent pagto = shadowOf(doc).getNextStartedActivity();
        assertEquals(PagtoActivity.class.getName(), pagto.getComponent().getClassName());
        // The payment screen gets the total as the formatted text and the pending sale's id as an
        // int extra.
        assertEquals("15,90", pagto.getStringExtra("TOTAL_VENDA"));
        assertEquals(VendasDB.obterPendente(), pagto.getIntExtra("ID_VENDA", 0));
        // EMISSAO_NFE is false for the NFC-e button and true for the NF-e button on the same
        // screen.
        assertFalse(pagto.getBooleanExtra("EMISSAO_NFE", false));
        click(doc, R.id.doc_btn_nfe);
        assertTrue(shadowOf(doc).getNextStartedActivity().getBooleanExtra("EMISSAO_NFE", false));
    }

    @Test
    public void continueSale() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        Fixtures.produtos();
        config("webview", "token");
        // preVenda leaves one identified pre-sale, "Mesa 1", with item 101.
        preVenda(home, "101", "Mesa 1");
        click(main, R.id.continuar);                       // one open sale: straight to it
        VendaActivity venda = follow(main, VendaActivity.class);
        assertEquals("15,90", text(venda, R.id.venda_total));
        itens(venda, "102").onBackPressed();               // identified: saved without asking

        preVenda(home, "103", "Mesa 2");
        click(main, R.id.continuar);                       // several: the list
        VendasContinuarActivity lista = follow(main, VendasContinuarActivity.class);
        ListView vendas = lista.findViewById(R.id.list);
        assertEquals(2, vendas.getCount());
        assertEquals("Mesa 1", text(vendas.getChildAt(0), R.id.item_nota_slash));
        // Mesa 1 now has two items, 101 and 102, so its row reads "2 itens".
        assertEquals("2 itens", text(vendas.getChildAt(0), R.id.item_nota_chave));
        item(vendas, 0);
        venda = follow(lista, VendaActivity.class);
        // Worked example: 20,40 is 15,90 for item 101 plus 4,50 for item 102.
        assertEquals("20,40", text(venda, R.id.venda_total));

        // The cancel button on row 1 (Mesa 2) asks for confirmation before changing anything.
        click(vendas.getChildAt(1).findViewById(R.id.item_cancelar));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
        assertEquals(1, vendas.getCount());
        // The cancelled sale leaves the list but stays in the database with status CAN.
        assertEquals(1, VendasDB.obterPorStatus("CAN").getCount());
    }

    /** Unlicensed, 15 notes in the month stop the sale; notes of earlier months do not count. */
    @Test
    public void monthlyNoteLimit() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.produtos();
        config("webview", "token");
        // Unlicensed, so the monthly note count decides whether selling is allowed.
        config("licen.activated", "false");
        preVenda(home, "101", "Mesa 1");
        for (int i = 0; i < 15; i++) HomeTest.nota();
        // Every note is backdated to last month, so none counts toward this month.
        NotasFiscaisDB.db.execSQL("UPDATE NOTAS_FISCAIS SET DT_EMISSAO=?", new Object[]{ Util.dataPadrao(CashReportsBackupTest.lastMonth()) });

        // A new main screen is started each time, so it rechecks the limit against the current
        // notes.
        MainActivity main = start(MainActivity.class);
        assertTrue(main.findViewById(R.id.btn_venda).isEnabled());
        click(main, R.id.continuar);
        VendaActivity venda = follow(main, VendaActivity.class);
        assertTrue(venda.findViewById(R.id.btn_pagar).isEnabled());

        // Moving all 15 notes to today reaches the limit.
        NotasFiscaisDB.db.execSQL("UPDATE NOTAS_FISCAIS SET DT_EMISSAO=?", new Object[]{ Util.dataPadrao(new Date()) });
        main = start(MainActivity.class);
        assertFalse(main.findViewById(R.id.btn_venda).isEnabled());
        click(main, R.id.continuar);
        venda = follow(main, VendaActivity.class);
        // Pay is also disabled on a sale that was already open, not only the button for a new
        // sale.
        assertFalse(venda.findViewById(R.id.btn_pagar).isEnabled());
    }
}
