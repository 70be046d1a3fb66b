/*
 * Collects a card or wallet payment for one sale and records it. The payment back end is chosen by
 * terminal type and by the nameAppPagto extra. onCreate reads the sale id, total and outstanding
 * balance from the intent and fills the balance and amount fields. The continue button runs
 * onClickPagtoCarOk, which either checks out through orderManager on a Lio terminal or starts
 * another app or SDK screen for result. Those results come back to onActivityResult by request
 * code, which builds an attribute list, calls processarPagamento and, only when it returns true,
 * pagtoAvancar with the remaining balance; onDestroy releases the dialog and the orderManager
 * binding.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.MoneyMaskFactory;
import br.com.melsatix.util.Util;

import cielo.orders.domain.Order;
import cielo.sdk.order.payment.PaymentError;
import cielo.sdk.order.payment.PaymentListener;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.reader.models.TransactionInfo;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rede.smartrede.sdk.FlexTipoPagamento;
import rede.smartrede.sdk.Payment;
import rede.smartrede.sdk.PaymentStatus;
import rede.smartrede.sdk.Receipt;

public class PagtoCarActivity extends ActivityDefault {
    /**
     * Sent with CLIENTSECRET, under the CLIENT_ID and CLIENT_SECRET keys, in the bundle that
     * starts the "mercPago" payment screen.
     */
    private static final String APPID = "YOUR_MERCADO_PAGO_APP_ID";
    private static final String CLIENTSECRET = "YOUR_MERCADO_PAGO_CLIENT_SECRET";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    /**
     * Inclusive bounds checked only on the "mercPago" route: exactly 1 or 50000 is accepted, while
     * 0.99 or 50000.01 is refused with a toast before any intent is sent.
     */
    private static final double PAGTO_MAX = 50000;
    private static final double PAGTO_MIN = 1;
    private static final String AMOUNT = "amount";
    private static final String DESCRIPTION = "description";
    private static final int REQUEST_MERC_PAGO = 987;
    /**
     * Compared against the result_status, error and error_detail extras returned under
     * REQUEST_MERC_PAGO; USER_CANCELLED_ERROR is matched both as a status and as an error detail.
     */
    private static final String RESULT_STATUS_OK = "OK";
    private static final String USER_CANCELLED_ERROR = "USER_CANCELLED_ERROR";
    private static final String USER_NOT_LOGGED = "USER_NOT_LOGGED";
    private static final String FAILED = "FAILED";
    private static final String EXPIRED_CARD = "EXPIRED_CARD";
    private static final String PAYMENT_REJECTED = "PAYMENT_REJECTED";
    private static final String INVALID_DATA_PROVIDED = "INVALID_DATA_PROVIDED";
    /**
     * Holds whichever dialog is currently shown. The installment buttons replace it with a new
     * dialog, so later dismiss calls and onDestroy act on the one on screen.
     */
    private Dialog dialog;
    /**
     * Read once in onCreate and passed unchanged to processarPagamento and pagtoAvancar on every
     * payment route.
     */
    private int idVenda;
    private String total;
    /**
     * Picks the external payment route only when the device is neither a Poynt nor a Lio terminal;
     * compared against "sumup", "vero", "mercPago" and "bin".
     */
    private String nameAppPagto;
    /**
     * Shared by the "vero" and "bin" apps, so both must return AUTORIZACAO, BANDEIRA, VALOR and
     * the related extras in the same layout.
     */
    private static final int PAGTOCAR_REQUEST = 123;
    private static final int REQUEST_SUMUP_LOGIN = 456;
    private static final int REQUEST_SUMUP_PAG = 789;
    /**
     * Each request code selects one branch of onActivityResult; a result arriving with any other
     * code closes the activity.
     */
    private static final int COLLECT_PAYMENT_REQUEST = 13132;
    /**
     * Passed to SumUpLogin.builder when the login screen is opened for the "sumup" route.
     */
    private static final String KEY_SUMUP = "YOUR_SUMUP_AFFILIATE_KEY";

    private static String format(float value, int decimal) {
        String df = "#.";

        for (int i = 0; i < decimal; i++) {
            df+="#";
        }

        String result = new DecimalFormat(df).format(value).replace(',', '.');
        if(decimal == 0) {
            result = result.substring(0, result.length()-1);
        } else {

            if (!result.contains(".")) {
                result += ".0";
            }

            int len = result.split("\\.")[1].length();
            int dif = decimal - len;

            for (int i = 0; i < dif; i++) {
                result += "0";
            }

        }

        return result;
    }

    /**
     * The amount field starts equal to the outstanding balance, so pressing continue without
     * editing pays the whole balance; both views are read back later as the source of amount and
     * balance. On a Lio terminal the order service is bound here, before the user confirms, and
     * SumUpState is initialised only when Util.getSumup is true and the route is "sumup".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagto_car);
        setListeners();
        // nameAppPagto stays null when the intent carries no extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            nameAppPagto = extras.getString("nameAppPagto");
        }
        // TOTAL_VENDA is shown exactly as received, while SALDO_VENDA is formatted through Money
        // for both the balance view and the amount field.
        this.idVenda = getIntent().getExtras().getInt("ID_VENDA");
        this.total  = getIntent().getExtras().getString("TOTAL_VENDA");
        TextView vrTotal = findViewById(R.id.total_valor);
        vrTotal.setText(this.total);
        float saldo = getIntent().getExtras().getFloat("SALDO_VENDA");
        vrTotal = findViewById(R.id.saldo_valor);
        vrTotal.setText(new Money(saldo).toString());
        EditText etSaldo;
        etSaldo = findViewById(R.id.item_valor);
        etSaldo.setText(new Money(saldo).toString());
        // Places the cursor after the prefilled amount.
        etSaldo.setSelection(etSaldo.getText().length());
        if (isLioTerminal()) {
            lioBindService();
        }
        if (Util.getSumup(this) && nameAppPagto.equals("sumup"))
            SumUpState.init(this);

    }

    /**
     * Title bar taps go to clickBack and the three divider views to clickHideKeyboard. The
     * continue button calls onClickPagtoCarOk only when oneClick returns true, so a repeated tap
     * does not start a second payment.
     */
    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        View buttonContinuar = findViewById(R.id.pagto_car_continuar);
        buttonContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick())
                    onClickPagtoCarOk();
            }
        });

        EditText editText;
        editText = findViewById(R.id.item_valor);
        // The mask listener is given both the amount field and the continue button.
        editText.addTextChangedListener(MoneyMaskFactory.getInstance(editText, buttonContinuar));
    }

    /**
     * The requested amount must not exceed the balance shown. Otherwise the branches are tried in
     * order: Poynt terminal, Lio terminal, then the nameAppPagto route. Example: with a balance of
     * 100 and an amount of 120, only the valor_maior_saldo toast appears and nothing is started.
     */
    private void onClickPagtoCarOk() {
        EditText etSaldo = findViewById(R.id.item_valor);
        Money v = new Money(etSaldo.getText().toString());
        TextView tvSaldo = findViewById(R.id.saldo_valor);
        if (v.compareTo(new Money(tvSaldo.getText().toString())) > 0) {
            toastLong(R.string.valor_maior_saldo);
        } else if (isPoyntTerminal()) {
            // One Payment object is shared by every button in the type dialog. Each button sets
            // the payment type, and the installment count where asked, then hands the same object
            // to startPaymentIntent.
            final Payment payment = new Payment();
            // A new random reference id is generated each time continue is pressed.
            payment.setReferenceId(UUID.randomUUID().toString());
            payment.setAmount(v.toLong());
            // The currency code comes from the currency of the device's default locale.
            payment.setCurrency(NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode());

            //Seleção do tipo de pagamento
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_payment);
            // The CREDITO_A_VISTA, DEBITO and VOUCHER buttons launch the collect screen at once
            // and then dismiss the type dialog.
            dialog.findViewById(R.id.dialog_btn_credito_vista).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Evitando clicks duplos
                    if (oneClick()) {
                        payment.setPaymentType(FlexTipoPagamento.CREDITO_A_VISTA);
                        startPaymentIntent(payment);
                        dialog.dismiss();
                    }
                }
            });
            dialog.findViewById(R.id.dialog_btn_credito_parcelado).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Evitando clicks duplos
                    if (oneClick()) {
                        // The type dialog is dismissed and replaced in the dialog field by one
                        // that asks for the installment count, so the positive and negative
                        // buttons below dismiss the installment dialog.
                        dialog.dismiss();
                        dialog = new Dialog(PagtoCarActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_parcelas);
                        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Evitando clicks duplos
                                if (oneClick()) {
                                    EditText edit_desc = dialog.findViewById(R.id.dialog_edit_desc);
                                    // An empty installment field keeps the dialog open and shows
                                    // informe_parcelas. A non-empty value goes through
                                    // Integer.parseInt and becomes the installment count before
                                    // the collect intent is launched.
                                    if (edit_desc.getText().toString().length() > 0) {
                                        payment.setPaymentType(FlexTipoPagamento.CREDITO_PARCELADO);
                                        payment.setInstallments(Integer.parseInt(edit_desc.getText().toString()));
                                        startPaymentIntent(payment);
                                        dialog.dismiss();
                                    } else {
                                        toastLong(R.string.informe_parcelas);
                                    }
                                }
                            }
                        });
                        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Evitando clicks duplos
                                if (oneClick()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });
            dialog.findViewById(R.id.dialog_btn_credito_parcelado_emissor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Evitando clicks duplos
                    if (oneClick()) {
                        // Same installment flow as the previous button, but the payment type is
                        // CREDITO_PARCELADO_EMISSOR.
                        dialog.dismiss();
                        dialog = new Dialog(PagtoCarActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_parcelas);
                        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Evitando clicks duplos
                                if (oneClick()) {
                                    EditText edit_desc = dialog.findViewById(R.id.dialog_edit_desc);
                                    if (edit_desc.getText().toString().length() > 0) {
                                        payment.setPaymentType(FlexTipoPagamento.CREDITO_PARCELADO_EMISSOR);
                                        payment.setInstallments(Integer.parseInt(edit_desc.getText().toString()));
                                        startPaymentIntent(payment);
                                        dialog.dismiss();
                                    } else {
                                        toastLong(R.string.informe_parcelas);
                                    }
                                }
                            }
                        });
                        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Evitando clicks duplos
                                if (oneClick()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });
            dialog.findViewById(R.id.dialog_btn_debito).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Evitando clicks duplos
                    if (oneClick()) {
                        payment.setPaymentType(FlexTipoPagamento.DEBITO);
                        startPaymentIntent(payment);
                        dialog.dismiss();
                    }
                }
            });
            dialog.findViewById(R.id.dialog_btn_voucher).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Evitando clicks duplos
                    if (oneClick()) {
                        payment.setPaymentType(FlexTipoPagamento.VOUCHER);
                        startPaymentIntent(payment);
                        dialog.dismiss();
                    }
                }
            });
        // Shows the type dialog; nothing is charged until one of its buttons is pressed.
        dialog.show();
        } else if (isLioTerminal()) {
            // When the order service is not available, the user is told payment is unavailable and
            // lioBindService is called again, so a later tap can find it available.
            if (isAvailableOrderManager) {
                try {
                    // A null draft order is treated as a cancelled payment.
                    final Order order = orderManager.createDraftOrder("Venda" + idVenda);
                    if (order == null) {
                        toastLong(R.string.pagamento_cancelado);
                    } else {
                        // The whole amount is added as a single item of quantity 1, and checkout
                        // is requested for the order's own price.
                        order.addItem("1", "Venda", v.toInt(), 1, "UNIDADE");
                        orderManager.placeOrder(order);
                        orderManager.checkoutOrder(order.getId(), order.getPrice(), new PaymentListener() {

                            public void onStart() {
                            }

                            @Override
                            public void onPayment(Order order) {
                                // The order is marked paid and updated before the sale is
                                // recorded. The amount and balance are read again from the screen
                                // at this point.
                                order.markAsPaid();
                                orderManager.updateOrder(order);
                                EditText etSaldo = findViewById(R.id.item_valor);
                                Money v = new Money(etSaldo.getText().toString());
                                TextView tv = findViewById(R.id.saldo_valor);
                                Money saldo = new Money(tv.getText().toString());
                                int fim = v.compareTo(saldo);
                                try {
                                    // Only the first payment of the order supplies the
                                    // authorization code, brand and request date. Any failure
                                    // while reading them or recording shows erro_pagamento and
                                    // calls abortarPagamento.
                                    cielo.sdk.order.payment.Payment pay = order.getPayments().get(0);
                                    String numAutorizacao = pay.getAuthCode();
                                    String bandeira = PagamentosDB.obterBandeira(pay.getBrand());
                                    String data = pay.getRequestDate();

                                    List<PagamentosDB.AtributoPagamento> atributos = new ArrayList<>();
                                    atributos.add(new PagamentosDB.AtributoPagamento("CPR", "Comprovante"));
                                    atributos.add(new PagamentosDB.AtributoPagamento("CAU", numAutorizacao));
                                    // CAQ is a fixed value on this route. The other routes take it
                                    // from the returned result or from PagamentosDB.obterCnpj.
                                    atributos.add(new PagamentosDB.AtributoPagamento("CAQ", "01027058000191"));
                                    atributos.add(new PagamentosDB.AtributoPagamento("CBD", bandeira));
                                    atributos.add(new PagamentosDB.AtributoPagamento("QNM", data));

                                    // On success the order service is unbound before moving on.
                                    // pagtoAvancar gets whether the amount was below the balance
                                    // and the balance left. Example: a balance of 100 and a
                                    // payment of 40 give fim < 0 and 60 remaining.
                                    if (processarPagamento(idVenda, "CRT", v.toFloat(), atributos)) {
                                        orderManager.unbind();
                                        pagtoAvancar(fim < 0, PagtoCarActivity.this, idVenda, total, saldo.add(v.negate()).toFloat());
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    toastLong(R.string.erro_pagamento);
                                    abortarPagamento();
                                }
                            }

                            // Cancellation and checkout errors both show the cancelled message,
                            // and nothing is recorded.
                            public void onCancel() {
                                toastLong(R.string.pagamento_cancelado);
                            }

                            public void onError(PaymentError paymentError) {
                                toastLong(R.string.pagamento_cancelado);
                            }
                        });
                    }
                } catch (Exception e) {
                    toastLong(R.string.pagamento_indisponivel);
                }
            }
            else {
                toastLong(R.string.pagamento_indisponivel);
                lioBindService();
            }
        } else {
            // Each route starts another activity for result; its outcome is handled in
            // onActivityResult under the matching request code.
            if (nameAppPagto.equals("sumup")) {
                // SumUp
                SumUpAPI.openLoginActivity(PagtoCarActivity.this,
                        SumUpLogin.builder(KEY_SUMUP).build(), REQUEST_SUMUP_LOGIN);
            } else if (nameAppPagto.equals("vero")) {
                // App Vero
                try {
                    // The intent action comes from a string resource. If starting it throws, the
                    // user is told no payment app is available.
                    Intent it = new Intent(getResources().getString(R.string.app_pagar_vero));
                    // The amount is sent as Money.toInt(), with receipt printing by the other app
                    // switched off.
                    it.putExtra("VALOR", v.toInt());
                    it.putExtra("IMPRIMIR_COMPROVANTE", false);
                    startActivityForResult(it, PAGTOCAR_REQUEST);
                } catch (Exception e) {
                    toastLong(R.string.nenhum_app);
                }
            } else if (nameAppPagto.equals("mercPago")) {
                // App MercadoPago
                Intent intent = new Intent();
                intent.setAction(getResources().getString(R.string.intentMercPago));
                // The amount is converted from the field text by Util.formatMercPago rather than
                // through Money. Connectivity is checked only after the range checks pass.
                double pagValue = Util.formatMercPago(((EditText) findViewById(R.id.item_valor)).getText().toString());
                if (pagValue > PAGTO_MAX) {
                    toastLong(getResources().getString(R.string.pagtoMax));
                } else if (pagValue < PAGTO_MIN) {
                    toastLong(getResources().getString(R.string.pagtoMin));
                } else if (!Util.isConnected(this)) {
                    toastLong(getString(R.string.semConexao));
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(CLIENT_ID, APPID);
                    bundle.putString(CLIENT_SECRET, CLIENTSECRET);
                    bundle.putDouble(AMOUNT, pagValue);
                    bundle.putString(DESCRIPTION, getResources().getString(R.string.pagtoDescription));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_MERC_PAGO);
                }
            } else if (nameAppPagto.equals("bin")) {
                // App BIN
                try {
                    Intent it = new Intent(getResources().getString(R.string.app_pagar_bin));
                    it.putExtra("VALOR", v.toInt());
                    it.putExtra("IMPRIMIR_COMPROVANTE", false);
                    startActivityForResult(it, PAGTOCAR_REQUEST);
                } catch (Exception e) {
                    toastLong(R.string.nenhum_app);
                }
            } else {
                toastLong(R.string.nenhum_app);
            }
        }
    }

    /**
     * Launches the smartrede collect screen with the prepared Payment. If the launch throws,
     * pagamento_indisponivel is shown and no result is awaited.
     */
    private void startPaymentIntent(Payment payment) {
        try {
            Intent intent = new Intent("rede.smartrede.sdk.COLLECT_PAYMENT");
            intent.putExtra("rede.smartrede.sdk.INTENT_EXTRAS_PAYMENT", payment);
            startActivityForResult(intent, COLLECT_PAYMENT_REQUEST);
        } catch (Exception e) {
            toastLong(R.string.pagamento_indisponivel);
        }
    }

    /**
     * Branches other than PAGTOCAR_REQUEST read the amount v from the amount field and the balance
     * from the balance view as they are now, then compare them. After processarPagamento returns
     * true, each branch passes comp < 0 and the balance minus v to pagtoAvancar. Exceptions while
     * reading results or recording show erro_pagamento and call abortarPagamento.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Money v, saldo;
        TextView tv;

        switch (requestCode) {

            case PAGTOCAR_REQUEST:
                if (resultCode == RESULT_OK) {
                    // RESULT_OK without data is treated as rejected; result codes other than
                    // RESULT_OK or RESULT_CANCELED show nothing.
                    if (data == null) {
                        toastLong(R.string.transacao_rejeitada);
                    } else {
                        String numAutorizacao = data.getStringExtra("AUTORIZACAO");
                        String bandeira = data.getStringExtra("BANDEIRA");
                        bandeira = PagamentosDB.obterBandeira(bandeira);
                        String comprovante = data.getStringExtra("COMPROVANTE");
                        String CNPJ = data.getStringExtra("CNPJ_ADQUIRENTE");
                        String nsu = data.getStringExtra("NSU");
                        // VALOR comes back without a decimal separator. The leading "0" keeps at
                        // least two characters so the last two can be split off as decimals.
                        // Example: "1234" becomes "01234" and then "012.34"; "5" becomes "05" and
                        // then ".05".
                        String valor = "0" + data.getStringExtra("VALOR");

                        String tipoTransacao = data.getStringExtra("TRANSACAO");
                        // A missing authorization code counts as a rejected transaction even with
                        // RESULT_OK.
                        if (numAutorizacao != null) {
                            valor = valor.substring(0, valor.length() - 2) + "." + valor.substring(valor.length() - 2, valor.length());
                            v = new Money(valor);
                            tv = findViewById(R.id.saldo_valor);
                            saldo = new Money(tv.getText().toString());
                            int fim = v.compareTo(saldo);
                            // The amount compared here is the one returned by the other app, not
                            // the field text. A returned value above the balance is refused and
                            // not recorded.
                            if (fim > 0) {
                                toastLong(R.string.valor_maior_saldo);
                            } else {
                                try {
                                    // The payment type defaults to CRT. Only the exact TRANSACAO
                                    // values "Vero Wallet" (CTD) and "Vero X" (PIX) change it; a
                                    // null TRANSACAO keeps CRT.
                                    String tipoPagamento = "CRT";
                                    if (tipoTransacao!=null && tipoTransacao.equals("Vero Wallet"))
                                        tipoPagamento = "CTD";
                                    if (tipoTransacao!=null && tipoTransacao.equals("Vero X"))
                                        tipoPagamento = "PIX";
                                    List<PagamentosDB.AtributoPagamento> atributos = new ArrayList<>();
                                    atributos.add(new PagamentosDB.AtributoPagamento("CPR", comprovante));
                                    atributos.add(new PagamentosDB.AtributoPagamento("CAU", numAutorizacao));
                                    atributos.add(new PagamentosDB.AtributoPagamento("CAQ", CNPJ));
                                    atributos.add(new PagamentosDB.AtributoPagamento("CBD", bandeira));
                                    atributos.add(new PagamentosDB.AtributoPagamento("QNM", nsu));
                                    if (processarPagamento(idVenda, tipoPagamento, v.toFloat(), atributos))
                                        pagtoAvancar(fim < 0, this, idVenda, total, saldo.add(v.negate()).toFloat());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    toastLong(R.string.erro_pagamento);
                                    abortarPagamento();
                                }
                            }
                        } else {
                            toastLong(R.string.transacao_rejeitada);
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    toastLong(R.string.pagamento_cancelado);
                }
                break;

            case REQUEST_MERC_PAGO:
                // No data counts as cancelled, while data without extras shows nothing.
                if (data == null) {
                    toastLong(R.string.pagamento_cancelado);
                } else {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        String result = b.getString("result_status");
                        if (RESULT_STATUS_OK.equals(result)) {
                            // The recorded value is the amount extra from the result, but the
                            // remaining balance passed on is computed from the field value.
                            v = new Money(((EditText) findViewById(R.id.item_valor)).getText().toString());
                            saldo = new Money(((TextView) findViewById(R.id.saldo_valor)).getText().toString());
                            int comp = v.compareTo(saldo);
                            try {
                                // The double is turned into a float through its string form.
                                float valor = Float.parseFloat(String.valueOf(b.getDouble("amount")));
                                String id = String.valueOf(b.getLong("paymentId"));
                                String cnpj = PagamentosDB.obterCnpj("MERCADO PAGO");
                                String requestNumber = String.valueOf(b.getLong("paymentId"));

                                List<PagamentosDB.AtributoPagamento> atributos = new ArrayList<>();
                                atributos.add(new PagamentosDB.AtributoPagamento("CPR", "Comprovante"));
                                atributos.add(new PagamentosDB.AtributoPagamento("CAU", id));
                                atributos.add(new PagamentosDB.AtributoPagamento("CAQ", cnpj));
                                // CBD is a fixed code on this route instead of a brand looked up
                                // through PagamentosDB.obterBandeira.
                                atributos.add(new PagamentosDB.AtributoPagamento("CBD", "99"));
                                atributos.add(new PagamentosDB.AtributoPagamento("QNM", requestNumber));

                                if (processarPagamento(idVenda, "CRT", valor, atributos))
                                    pagtoAvancar(comp < 0, this, idVenda, total, saldo.add(v.negate()).toFloat());
                            } catch (Exception e) {
                                e.printStackTrace();
                                toastLong(R.string.erro_pagamento);
                                abortarPagamento();
                            }
                        } else {
                            // Results other than OK map to messages: cancellation, FAILED with a
                            // known error_detail, USER_NOT_LOGGED, and otherwise a generic message
                            // with the raw error or detail appended. Missing error strings default
                            // to empty and fall into the generic default.
                            if (USER_CANCELLED_ERROR.equals(result)) {
                                toastLong(R.string.pagamento_cancelado);
                            } else {
                                String error = b.getString("error", "");
                                switch (error) {
                                    case FAILED:
                                        String errorDetail = b.getString("error_detail", "");
                                        switch (errorDetail) {
                                            case EXPIRED_CARD:
                                                toastLong(R.string.expiredCard);
                                                break;
                                            case PAYMENT_REJECTED:
                                                toastLong(R.string.paymentRejected);
                                                break;
                                            case USER_CANCELLED_ERROR:
                                                toastLong(R.string.pagamento_cancelado);
                                                break;
                                            case INVALID_DATA_PROVIDED:
                                                toastLong(R.string.invalidDataProvided);
                                                break;
                                            default:
                                                toastLong(getString(R.string.pagtoCancelado) + errorDetail + ".");
                                                break;
                                        }
                                        break;
                                    case USER_NOT_LOGGED:
                                        toastLong(R.string.userNotLogged);
                                        break;
                                    default:
                                        toastLong(getString(R.string.pagtoCancelado) + error + ".");
                                        break;
                                }
                            }
                        }
                    }
                }
                break;

            case REQUEST_SUMUP_LOGIN:
                // Result codes other than those treated as login success show erroSumupLogin with
                // the code and log out, so the next attempt starts from a fresh login.
                if (data == null) {
                    toastLong(R.string.pagamento_cancelado);
                } else {
                    switch (resultCode) {

                        // Login efetuado ou usuário já logado
                        case 1:
                        case 11:
                            // Checkout uses the field text, converted by Util.formatSumup into a
                            // BigDecimal in BRL, and returns under REQUEST_SUMUP_PAG.
                            SumUpAPI.prepareForCheckout();
                            SumUpAPI.checkout(PagtoCarActivity.this,
                                    SumUpPayment.builder().total(new BigDecimal(Util.formatSumup(((EditText) findViewById(R.id.item_valor)).getText().toString())))
                                            .currency(SumUpPayment.Currency.BRL)
                                            .build(), REQUEST_SUMUP_PAG);
                            break;

                        default:
                            toastLong(getString(R.string.erroSumupLogin) + resultCode + ".");
                            SumUpAPI.logout();
                            break;

                    }
                }
                break;

            case REQUEST_SUMUP_PAG:
                // A null data intent is ignored for every result code.
                if (data != null) {

                    Bundle extra = data.getExtras();
                    switch (resultCode) {

                        // Code 1 is the only branch that records a payment. It needs the tx-info
                        // parcelable; without it nothing is recorded and no message appears.
                        case 1:
                            v = new Money(((EditText) findViewById(R.id.item_valor)).getText().toString());
                            saldo = new Money(((TextView) findViewById(R.id.saldo_valor)).getText().toString());
                            int comp = v.compareTo(saldo);
                            if (extra != null) {

                                try {

                                    TransactionInfo info = extra.getParcelable("tx-info");
                                    if (info != null) {
                                        // The recorded value comes from the transaction amount,
                                        // and the transaction code fills both CAU and QNM.
                                        float valor = Float.parseFloat(info.getAmount().toString());
                                        String id = info.getTransactionCode();
                                        String cnpj = PagamentosDB.obterCnpj("SUMUP");
                                        String bandeira = PagamentosDB.obterBandeira(info.getCard().getType());
                                        String nsu = info.getTransactionCode();
                                        List<PagamentosDB.AtributoPagamento> atributos = new ArrayList<>();
                                        atributos.add(new PagamentosDB.AtributoPagamento("CPR", "Comprovante"));
                                        atributos.add(new PagamentosDB.AtributoPagamento("CAU", id));
                                        atributos.add(new PagamentosDB.AtributoPagamento("CAQ", cnpj));
                                        atributos.add(new PagamentosDB.AtributoPagamento("CBD", bandeira));
                                        atributos.add(new PagamentosDB.AtributoPagamento("QNM", nsu));
                                        if (processarPagamento(idVenda, "CRT", valor, atributos))
                                            pagtoAvancar(comp < 0, this, idVenda, total, saldo.add(v.negate()).toFloat());
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    toastLong(R.string.erro_pagamento);
                                    abortarPagamento();
                                }
                            }
                            break;

                        case 2:
                            toastLong(getString(R.string.pagamento_cancelado));
                            break;

                        // Result code 6 only logs out, with no message.
                        case 6:
                            SumUpAPI.logout();
                            break;

                        default:
                            toastLong(getString(R.string.erroPagtoSumup) + resultCode + ".");
                            break;

                    }
                }
                break;

            case COLLECT_PAYMENT_REQUEST:
                // A non-OK result or missing data counts as cancelled.
                if (resultCode == RESULT_OK && data != null) {
                    Payment payment = data.getParcelableExtra("rede.smartrede.sdk.INTENT_EXTRAS_PAYMENT");

                    // CANCELED, FAILED, VOIDED, DECLINED and HOLD show the cancelled message, and
                    // REFUNDED shows pagamento_estornado. Any other status is treated as approved
                    // and recorded.
                    if (payment.getStatus().equals(PaymentStatus.CANCELED) ||
                            payment.getStatus().equals(PaymentStatus.FAILED) ||
                            payment.getStatus().equals(PaymentStatus.VOIDED) ||
                            payment.getStatus().equals(PaymentStatus.DECLINED) ||
                            payment.getStatus().equals(PaymentStatus.HOLD))
                        toastLong(R.string.pagamento_cancelado);
                    else if (payment.getStatus().equals(PaymentStatus.REFUNDED)) {
                        toastLong(R.string.pagamento_estornado);
                    } else {
                        v = new Money(((EditText) findViewById(R.id.item_valor)).getText().toString());
                        saldo = new Money(((TextView) findViewById(R.id.saldo_valor)).getText().toString());
                        int comp = v.compareTo(saldo);
                        try {
                            Receipt receipt = payment.getReceipt();
                            String id = receipt.getAUTO();
                            String bandeira = receipt.getIssueName();
                            bandeira = PagamentosDB.obterBandeira(bandeira);
                            // Only four attributes are recorded on this route; no QNM entry is
                            // added.
                            List<PagamentosDB.AtributoPagamento> atributos = new ArrayList<>();
                            atributos.add(new PagamentosDB.AtributoPagamento("CPR", "Comprovante"));
                            atributos.add(new PagamentosDB.AtributoPagamento("CAU", id));
                            atributos.add(new PagamentosDB.AtributoPagamento("CAQ", "01425787000104"));
                            atributos.add(new PagamentosDB.AtributoPagamento("CBD", bandeira));
                            if (processarPagamento(idVenda, "CRT", v.toFloat(), atributos))
                                pagtoAvancar(comp < 0, this, idVenda, total, saldo.add(v.negate()).toFloat());
                        } catch (Exception e) {
                            e.printStackTrace();
                            toastLong(R.string.erro_pagamento);
                            abortarPagamento();
                        }
                    }
                } else
                    toastLong(R.string.pagamento_cancelado);
                break;

            default:
                // Results for request codes not handled above close the activity.
                finish();
                break;
        }
    }

    /**
     * Dismisses the dialog still held so its window is not left attached to a destroyed activity.
     * On a Lio terminal it also unbinds the order service, which a successful Lio payment has
     * already unbound once.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if(isLioTerminal()){
            orderManager.unbind();
        }
        super.onDestroy();
    }

}
