package br.com.melsatix.jobs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.fenvevo.merchant.reader.api.StandInReaderActivity;
import com.fenvevo.merchant.reader.models.TransactionInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.ClienteActivity;
import br.com.melsatix.gui.PagtoActivity;
import br.com.melsatix.gui.PagtoCarActivity;
import br.com.melsatix.gui.VendaActivity;
import cielo.orders.domain.Order;
import cielo.sdk.order.OrderManager;
import rede.smartrede.sdk.StandInPaymentActivity;
import standin.CardAppActivity;

import static br.com.melsatix.jobs.PaymentTest.pagamentos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Card payment through the payment apps and terminal SDKs (PagtoActivity > PagtoCarActivity). */
public class CardPaymentTest extends AppTest {

    /** The card apps' payment attributes: authorisation, NSU, brand and acquirer. */
    private static final String[] CARTAO = { "CAU", "QNM", "CBD", "CAQ" };

    /** A sale of one product (15,90) made on VendaActivity, opening PagtoActivity with the extras DocActivity gives. */
    static PagtoActivity venda() {
        VendaActivity venda = start(VendaActivity.class);
        Fixtures.produtos();
        // itens adds product 101 to the open sale, and pagto opens PagtoActivity for that sale.
        return PaymentTest.pagto(SaleTest.itens(venda, "101"));
    }

    /** Installs a payment app whose activity answers {@code action} (and, for a VIEW, the URI {@code uri}). */
    static void instala(String pacote, Class<? extends Activity> standIn, String action, String uri) {
        ComponentName app = new ComponentName(pacote, standIn.getName());
        IntentFilter filter = new IntentFilter(action);
        // Android adds CATEGORY_DEFAULT to implicit activity intents, so the filter must declare
        // it or resolution would skip it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (uri != null) {
            filter.addDataScheme(uri.substring(0, uri.indexOf(':')));
            filter.addDataAuthority(uri.split("/")[2], null);
        }
        // addActivityIfNotPresent stops repeated installs from duplicating the activity, as
        // happens when apps() installs two actions per package; the filter is still added every
        // time.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The card apps the app offers, installed: Vero and BIN (paying and refunding), Mercado Pago and SumUp. */
    static void apps() {
        for (String acao : new String[]{ "PAGAR", "ESTORNAR" }) {
            instala("br.com.quaneren.veromobile", CardAppActivity.class, "br.com.quaneren." + acao, null);
            instala("br.com.bin", CardAppActivity.class, "br.com.bin." + acao, null);
        }
        instala("com.mercadopago.wallet", CardAppActivity.class, "com.mercadopago.PAYMENT_ACTION", null);
        instala("com.kaching.merchant", StandInReaderActivity.class, Intent.ACTION_VIEW, "sumupmerchant://pay/1.0");
    }

    /**
     * PagtoActivity > card, the app's row when several apps are installed (or 0), then PagtoCarActivity
     * continued with {@code valor} (null: the whole balance).
     */
    static PagtoCarActivity cartao(PagtoActivity pagto, int app, String valor) {
        click(pagto, R.id.pagto_btn_cartao);
        // With app set to 0 no chooser is expected; otherwise app is the view id of that app's row
        // in the dialog.
        if (app != 0) click(ShadowDialog.getLatestDialog().findViewById(app));
        PagtoCarActivity car = follow(pagto, PagtoCarActivity.class);
        // The amount is typed only when a partial payment is wanted; otherwise the field keeps
        // whatever the screen filled in.
        if (valor != null) type(car, R.id.item_valor, valor);
        click(car, R.id.pagto_car_continuar);
        return car;
    }

    /** The sale is paid: the customer screen comes next. */
    static void pago(PagtoCarActivity car) {
        // getNextStartedActivity consumes the next started intent, so this check has to come after
        // the payment app has been answered.
        assertEquals(ClienteActivity.class.getName(), shadowOf(car).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vero() {
        instala("br.com.quaneren.veromobile", CardAppActivity.class, "br.com.quaneren.PAGAR", null);
        PagtoCarActivity car = cartao(venda(), 0, null);
        Intent vero = answer(car, CardAppActivity.class);
        pago(car);
        // Expected order: type, value 15.9, the app's AUTORIZACAO and NSU extras, then the brand
        // and acquirer fields.
        assertEquals("CRT 15.9 " + vero.getStringExtra("AUTORIZACAO") + " " + vero.getStringExtra("NSU") + " 01 92702067000196", pagamentos(car, CARTAO));
    }

    @Test
    public void binEscolhidoEntreDoisApps() {
        instala("br.com.quaneren.veromobile", CardAppActivity.class, "br.com.quaneren.PAGAR", null);
        instala("br.com.bin", CardAppActivity.class, "br.com.bin.PAGAR", null);
        PagtoCarActivity car = cartao(venda(), R.id.layoutBin, null);
        // The value reaches the app in cents, so 15,90 becomes 1590.
        assertEquals(1590, shadowOf(car).peekNextStartedActivityForResult().intent.getIntExtra("VALOR", 0));
        Intent bin = answer(car, CardAppActivity.class);
        pago(car);
        assertEquals("CRT 15.9 " + bin.getStringExtra("AUTORIZACAO") + " " + bin.getStringExtra("NSU") + " 01 04962772000165", pagamentos(car, CARTAO));
    }

    @Test
    public void recusadoNoAppDeixaSaldoAberto() {
        instala("br.com.quaneren.veromobile", CardAppActivity.class, "br.com.quaneren.PAGAR", null);
        PagtoCarActivity car = cartao(venda(), 0, null);
        // The user cancels in the payment app.
        shadowOf(car).receiveResult(shadowOf(car).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Runs the main looper so that the result handler and its toast have finished before the
        // checks.
        idle();
        assertEquals("Pagamento cancelado.", ShadowToast.getTextOfLatestToast());
        assertEquals("", pagamentos(car, CARTAO));
        // The balance still equals the whole sale, 15.9; the 0.001 tolerance is there because it
        // is a float.
        assertEquals(15.9f, VendasDB.calcularSaldoPagar(car.getIntent().getIntExtra("ID_VENDA", 0)), 0.001);
        // The card screen stays open so the user can try again.
        assertFalse(car.isFinishing());
    }

    @Test
    public void mercadoPago() {
        instala("com.mercadopago.wallet", CardAppActivity.class, "com.mercadopago.PAYMENT_ACTION", null);
        PagtoCarActivity car = cartao(venda(), 0, null);
        Intent mp = answer(car, CardAppActivity.class);
        pago(car);
        // This app returns a single numeric id, which is recorded as both the authorisation and
        // the NSU, and the brand field is 99.
        String id = String.valueOf(mp.getLongExtra("paymentId", 0));
        assertEquals("CRT 15.9 " + id + " " + id + " 99 10573521000191", pagamentos(car, CARTAO));
    }

    @Test
    public void sumup() {
        instala("com.kaching.merchant", StandInReaderActivity.class, Intent.ACTION_VIEW, "sumupmerchant://pay/1.0");
        PagtoCarActivity car = cartao(venda(), 0, null);
        // The first answered launch is a login; the checkout is the second launch.
        answer(car, StandInReaderActivity.class);   // login
        Intent checkout = answer(car, StandInReaderActivity.class);
        pago(car);
        // Here too the transaction code fills both the authorisation and the NSU fields.
        String code = ((TransactionInfo) checkout.getParcelableExtra("tx-info")).getTransactionCode();
        assertEquals("CRT 15.9 " + code + " " + code + " 01 16668076000120", pagamentos(car, CARTAO));
    }

    @Test
    public void cieloLio() {
        // No app is installed here; the faked Build.MODEL alone leads the payment through the
        // static OrderManager fake.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Cielo Lio");
        PagtoCarActivity car = cartao(venda(), 0, null);
        pago(car);
        // The last order in the fake's static list belongs to this sale, and its price is in
        // cents.
        Order order = OrderManager.orders.get(OrderManager.orders.size() - 1);
        assertEquals("PAID", order.getStatus());
        assertEquals(1590, order.getPrice());
        cielo.sdk.order.payment.Payment pay = order.getPayments().get(0);
        // On this route the NSU field holds the payment's request date.
        assertEquals("CRT 15.9 " + pay.getAuthCode() + " " + pay.getRequestDate() + " 01 01027058000191", pagamentos(car, CARTAO));
    }

    @Test
    public void redeNoPoynt() {
        // With this manufacturer a dialog first asks for the card mode, and the
        // dialog_btn_credito_vista button is chosen.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "POYNT");
        PagtoCarActivity car = cartao(venda(), 0, null);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_credito_vista));
        Intent rede = answer(car, StandInPaymentActivity.class);
        pago(car);
        rede.smartrede.sdk.Payment payment = rede.getParcelableExtra("rede.smartrede.sdk.INTENT_EXTRAS_PAYMENT");
        // No NSU is recorded on this route, so the expected string contains the literal null.
        assertEquals("CRT 15.9 " + payment.getReceipt().getAUTO() + " null 01 01425787000104", pagamentos(car, CARTAO));
    }
}
