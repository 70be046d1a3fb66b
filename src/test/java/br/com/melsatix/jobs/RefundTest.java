/*
 * Tests EstornoActivity, which lists the payments of a sale whose note came back refused and
 * refunds them one at a time. Each test pays a sale in one or more ways, emits its note while the
 * tax service is down through recusada, and then refunds from the top of the list or from a given
 * row. How a refund completes depends on the payment: cash leaves the list at once, the SumUp path
 * needs the account dialog, the Mercado Pago path needs its web login, app payments need their
 * activity answered, and terminal payments are chosen by Build fields. The standin
 * Refunds.refunded set records completed refunds and is also filled beforehand to make the
 * services report a payment as already refunded.
 */
package br.com.melsatix.jobs;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.reader.api.StandInReaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.gui.ClienteActivity;
import br.com.melsatix.gui.EstornoActivity;
import br.com.melsatix.gui.FimActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.PagtoActivity;
import br.com.melsatix.gui.PagtoCarActivity;
import br.com.melsatix.gui.VendaActivity;
import br.com.melsatix.gui.PagtoDinActivity;
import br.com.melsatix.gui.WebViewActivity;
import rede.smartrede.sdk.StandInPaymentActivity;
import standin.CardAppActivity;
import standin.Refunds;

import static br.com.melsatix.jobs.CardPaymentTest.cartao;
import static br.com.melsatix.jobs.PaymentTest.pagto;
import static br.com.melsatix.jobs.SaleTest.result;
import static br.com.melsatix.jobs.SaleTest.venda;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EstornoActivity refunding each kind of payment a sale has, after SEFAZ refused its note. */
public class RefundTest extends AppTest {

    /**
     * The store's main screen, created again before each test by Fixtures.loja().
     */
    MainActivity main;

    @Before
    public void loja() throws Exception {
        // Fixtures.loja() returns the MainActivity every test sells from.
        main = Fixtures.loja();
        config("webview", "token");
    }

    /** The paid sale's note emitted while SEFAZ is unreachable (São Paulo: refused), then FimActivity's refund. */
    static EstornoActivity recusada(Activity pago) throws Exception {
        // The note is emitted inside StandIns.down, so emission meets the unreachable service and
        // FimActivity offers the refund.
        ClienteActivity cliente = follow(pago, ClienteActivity.class);
        FimActivity fim = StandIns.down(() -> EmissionTest.emitir(cliente));
        click(fim, R.id.estornar);
        return follow(fim, EstornoActivity.class);
    }

    /** The payment at the top of the list, then "yes" to refunding it. */
    static void estornar(EstornoActivity estorno) {
        // Tapping row 0 raises a confirmation dialog; its positive button starts that payment's
        // refund.
        item(estorno.findViewById(R.id.list), 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
    }

    /** The NSU (QNM) of the payment at {@code pos} of the list. */
    static String nsu(EstornoActivity estorno, int pos) {
        // The list's adapter items are cursors, so the row's NSU column is read straight from the
        // cursor.
        Cursor c = (Cursor) ((ListView) estorno.findViewById(R.id.list)).getItemAtPosition(pos);
        return c.getString(c.getColumnIndex("NSU"));
    }

    /** Mercado Pago's login: the user grants access (code) or not (error), and its page returns to the redirect_uri. */
    static void mercadoPago(EstornoActivity estorno, String resposta) {
        // The redirect_uri is taken from the URL the login page loaded, and the answer is appended
        // as a query to it and passed to the page's WebViewClient, as a browser would after the
        // login.
        result(estorno, WebViewActivity.class, web -> {
            WebView view = web.findViewById(R.id.webview);
            String redirect = Uri.parse(shadowOf(view).getLastLoadedUrl()).getQueryParameter("redirect_uri");
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect + "?" + resposta);
        });
    }

    /** SumUp's refund dialog: the merchant's account, then "estornar". */
    static void sumup(String email, String senha) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogEmail)).setText(email);
        // The password goes in last because its reply presses the refund button.
        reply(R.id.dialogSenha, senha, R.id.dialog_btn_estornar);
    }

    /**
     * How many payments are still waiting for a refund.
     */
    static int pagamentos(EstornoActivity estorno) {
        return ((ListView) estorno.findViewById(R.id.list)).getCount();
    }

    /**
     * Pays 28,40 as 8,40 in cash plus four card payments of 5,00 each, so the refused note lists
     * five payments, then refunds them all.
     */
    @Test
    public void refundsEveryPaymentOfARefusedNote() throws Exception {
        CardPaymentTest.apps();
        PagtoActivity pagto = pagto(venda(main, "101", "102", "103"));   // 28,40
        click(pagto, R.id.pagto_btn_dinheiro);
        PagtoDinActivity din = follow(pagto, PagtoDinActivity.class);
        type(din, R.id.item_valor, "8,40");
        click(din, R.id.pagto_din_continuar);
        PagtoCarActivity car = cartao(follow(din, PagtoActivity.class), R.id.layoutSumup, "5,00");
        answer(car, StandInReaderActivity.class);                         // login
        answer(car, StandInReaderActivity.class);                         // checkout
        car = cartao(follow(car, PagtoActivity.class), R.id.layoutMercPago, "5,00");
        answer(car, CardAppActivity.class);
        car = cartao(follow(car, PagtoActivity.class), R.id.layoutVero, "5,00");
        answer(car, CardAppActivity.class);
        car = cartao(follow(car, PagtoActivity.class), R.id.layoutBin, "5,00");
        answer(car, CardAppActivity.class);

        EstornoActivity estorno = recusada(car);
        // One cash payment and four card payments make the five rows.
        assertEquals(5, pagamentos(estorno));
        estornar(estorno);                                                // cash: refunded at once
        assertEquals(4, pagamentos(estorno));

        // The NSU is read before the refund, because the refunded row leaves the list.
        String sumup = nsu(estorno, 0);
        estornar(estorno);
        sumup("loja@example.com", "senha-sumup");
        waitFor(() -> pagamentos(estorno) == 3);
        assertEquals("Estorno realizado com sucesso.", ShadowToast.getTextOfLatestToast());
        // SumUp refunds are recorded by the UUID built from the NSU's bytes; Mercado Pago refunds,
        // below, by the NSU itself.
        assertTrue(Refunds.refunded.contains(UUID.nameUUIDFromBytes(sumup.getBytes()).toString()));

        String mercadoPago = nsu(estorno, 0);
        estornar(estorno);
        // Granting access returns a code made from the NSU, and the list then drops to two.
        mercadoPago(estorno, "code=TG-" + mercadoPago);
        waitFor(() -> pagamentos(estorno) == 2);
        assertTrue(Refunds.refunded.contains(mercadoPago));

        estornar(estorno);                                                // Vero, then BIN: their apps
        answer(estorno, CardAppActivity.class);
        estornar(estorno);
        answer(estorno, CardAppActivity.class);
        assertEquals(0, pagamentos(estorno));
        assertEquals("Pagamento estornado.", ShadowToast.getTextOfLatestToast());
        // Once no payment is left, the continue button is enabled.
        assertTrue(estorno.findViewById(R.id.continuar).isEnabled());
    }

    /**
     * Pays 10,00 through the SumUp path and 5,90 through the Mercado Pago path, then checks that
     * refused refunds keep both payments listed.
     */
    @Test
    public void refundsRefusedByTheServices() throws Exception {
        CardPaymentTest.apps();
        PagtoCarActivity car = cartao(pagto(venda(main, "101")), R.id.layoutSumup, "10,00");
        answer(car, StandInReaderActivity.class);
        answer(car, StandInReaderActivity.class);
        car = cartao(follow(car, PagtoActivity.class), R.id.layoutMercPago, "5,90");
        answer(car, CardAppActivity.class);
        EstornoActivity estorno = recusada(car);

        // Adding the payment's UUID beforehand makes the refund service treat it as already
        // refunded, so the already-refunded toast shows and the row stays.
        Refunds.refunded.add(UUID.nameUUIDFromBytes(nsu(estorno, 0).getBytes()).toString()); // refunded at SumUp already
        estornar(estorno);
        sumup("loja@example.com", "senha-sumup");
        waitFor(() -> "Esta venda já foi estornada na SumUp.".equals(ShadowToast.getTextOfLatestToast()));
        // The account dialog is left open after the refusal and must be dismissed before the next
        // tap.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(2, pagamentos(estorno));

        ListView list = estorno.findViewById(R.id.list);
        // Row 1 is the Mercado Pago payment: a denied login shows the permission toast and refunds
        // nothing.
        item(list, 1);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
        mercadoPago(estorno, "error=access_denied");                      // the seller refuses access
        assertEquals("Permissão negada pelo Mercado Pago.", ShadowToast.getTextOfLatestToast());
        // With its NSU already recorded, a granted login still fails with the generic toast, and
        // both payments stay listed.
        Refunds.refunded.add(nsu(estorno, 1));                           // refunded at Mercado Pago already
        item(list, 1);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
        mercadoPago(estorno, "code=TG-1");
        waitFor(() -> "Não foi possível estornar o pagamento.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, pagamentos(estorno));
    }

    /**
     * Refunds on payment terminals, whose path is chosen by the Build manufacturer or model rather
     * than by an app picked in a dialog.
     */
    @Test
    public void refundsOnPaymentTerminals() throws Exception {
        VendaActivity venda = venda(main, "101");
        // On this manufacturer, the card screen opened with app id 0 asks for the card type, and
        // both the payment and its refund go through StandInPaymentActivity.
        ShadowBuild.setManufacturer("POYNT");                            // Rede's app on a Poynt
        PagtoCarActivity car = cartao(pagto(venda), 0, "15,90");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_credito_vista));
        answer(car, StandInPaymentActivity.class);
        EstornoActivity estorno = recusada(car);
        estornar(estorno);
        answer(estorno, StandInPaymentActivity.class);
        assertEquals(0, pagamentos(estorno));

        // The manufacturer is reset before the next sale so it does not take the previous path.
        ShadowBuild.setManufacturer("unknown");
        venda = venda(main, "103");
        // With this model, the card payment needs no activity answer, and its refund is confirmed
        // by the dialog alone, leaving the list empty.
        ShadowBuild.setModel("Cielo Lio");                               // Cielo's order manager on a LIO
        car = cartao(pagto(venda), 0, "8,00");
        estorno = recusada(car);
        assertEquals(1, pagamentos(estorno));
        estornar(estorno);
        assertEquals(0, pagamentos(estorno));
        assertEquals("Pagamento estornado.", ShadowToast.getTextOfLatestToast());
    }
}
