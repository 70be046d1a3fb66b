/*
 * Takes the amount typed by the user and collects a card payment through whichever path the device
 * supports. On a terminal where isPoyntTerminal() holds, a dialog picks the payment type and sends
 * a Payment through the COLLECT_PAYMENT intent. On a Lio terminal, an order is drafted, placed and
 * checked out through orderManager, which is bound in onCreate and unbound in onDestroy. On any
 * other device, one of the enabled external payment apps is launched, chosen in a dialog when two
 * or more are available. Each launch uses its own request code, and onActivityResult turns the
 * returned data into toasts. The SumUp path takes two round trips: login, then checkout.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import br.com.melsatix.R;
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

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.UUID;

import rede.smartrede.sdk.FlexTipoPagamento;
import rede.smartrede.sdk.Payment;
import rede.smartrede.sdk.PaymentStatus;

public class PagtoSimplesActivity extends ActivityDefault {

    /**
     * Holds whichever dialog is open right now. The installments flow replaces the menu dialog in
     * this field, so later listeners and onDestroy act on the current one.
     */
    private Dialog dialog;


    //COLLECT_PAYMENT_REQUEST (PoyntTerminal)
    private static final int COLLECT_PAYMENT_REQUEST = 13132;

    //PAGAR BIN E VERO (IntentCall)
    private static final int PAGTOCAR_REQUEST = 123;

    //SUMUP
    private static final String KEY_SUMUP = "YOUR_SUMUP_AFFILIATE_KEY";
    /**
     * A successful login result under this code starts the checkout under REQUEST_SUMUP_PAG.
     */
    private static final int REQUEST_SUMUP_LOGIN = 456;
    private static final int REQUEST_SUMUP_PAG = 789;

    //MERCADO PAGO (IntentCall)
    private static final int REQUEST_MERC_PAGO = 987;
    /**
     * Bundle keys for the extras sent to the payment app launched in the mercPago branch.
     */
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String AMOUNT = "amount";
    private static final String DESCRIPTION = "description";
    /**
     * Bounds checked against the amount from Util.formatMercPago before launching. For example,
     * 60000 shows pagtoMax and 0.5 shows pagtoMin.
     */
    private static final double PAGTO_MIN = 1;
    private static final double PAGTO_MAX = 50000;
    private static final String APPID = "YOUR_MERCADO_PAGO_APP_ID";
    private static final String CLIENTSECRET = "YOUR_MERCADO_PAGO_CLIENT_SECRET";
    /**
     * These strings are compared with result_status, error and error_detail in onActivityResult.
     * USER_CANCELLED_ERROR is checked both as a status and as an error detail.
     */
    private static final String RESULT_STATUS_OK = "OK";
    private static final String USER_CANCELLED_ERROR = "USER_CANCELLED_ERROR";
    private static final String INVALID_DATA_PROVIDED = "INVALID_DATA_PROVIDED";
    private static final String EXPIRED_CARD = "EXPIRED_CARD";
    private static final String PAYMENT_REJECTED = "PAYMENT_REJECTED";
    private static final String USER_NOT_LOGGED = "USER_NOT_LOGGED";
    private static final String FAILED = "FAILED";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagto_simples);

        setListeners();

        // The order service is bound early so isAvailableOrderManager may be true by the time
        // Continue is pressed.
        if (isLioTerminal()) {
            lioBindService();
        }
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);
        View view = findViewById(R.id.pagto_simples_continuar);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPagtoSimplesContinuar();
            }
        });
        EditText dinheiroValor = (EditText) findViewById(R.id.item_valor);
        // The mask listener gets the continue button as well as the amount field.
        dinheiroValor.addTextChangedListener(MoneyMaskFactory.getInstance(dinheiroValor, view));
    }

    private void onClickPagtoSimplesContinuar() {

        // One Money value built from the masked text feeds every path: toLong() for the Payment,
        // and toInt() for the order item and the VALOR extras. The mercPago and sumup paths
        // re-read the field text instead.
        Money pagtoM = new Money(((EditText) findViewById(R.id.item_valor)).getText().toString());

        if (isPoyntTerminal()) {

            // One Payment is shared by all the type buttons; each button sets its type and
            // launches it. A fresh random reference id is made on every Continue press.
            final Payment payment = new Payment();
            payment.setReferenceId(UUID.randomUUID().toString());
            payment.setAmount(pagtoM.toLong());
            // The currency code comes from the default locale's currency format.
            payment.setCurrency(NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode());

            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_payment);

            // The payment is launched before the dialog is dismissed. oneClick() gates every
            // button here.
            dialog.findViewById(R.id.dialog_btn_credito_vista).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oneClick()) {
                        payment.setPaymentType(FlexTipoPagamento.CREDITO_A_VISTA);
                        startPaymentIntent(payment);
                        dialog.dismiss();
                    }
                }
            });

            dialog.findViewById(R.id.dialog_btn_credito_parcelado).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oneClick()) {
                        // The menu is dismissed and the field now points to the installments
                        // dialog, so the listeners below read the count from, and dismiss, that
                        // new dialog.
                        dialog.dismiss();
                        dialog = new Dialog(PagtoSimplesActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_parcelas);
                        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (oneClick()) {
                                    String parcelas = ((EditText) dialog.findViewById(R.id.dialog_edit_desc)).getText().toString();
                                    // An empty count keeps the dialog open with a hint toast.
                                    // Otherwise the text is parsed as the installment count and
                                    // the payment is launched.
                                    if (parcelas.length() > 0) {
                                        payment.setPaymentType(FlexTipoPagamento.CREDITO_PARCELADO);
                                        payment.setInstallments(Integer.parseInt(parcelas));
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
                            public void onClick(View view) {
                                if (oneClick()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });

            // Same installments flow as above, but with the CREDITO_PARCELADO_EMISSOR type.
            dialog.findViewById(R.id.dialog_btn_credito_parcelado_emissor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oneClick()) {
                        dialog.dismiss();
                        dialog = new Dialog(PagtoSimplesActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_parcelas);
                        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (oneClick()) {
                                    String parcelas = ((EditText) dialog.findViewById(R.id.dialog_edit_desc)).getText().toString();
                                    if (parcelas.length() > 0) {
                                        payment.setPaymentType(FlexTipoPagamento.CREDITO_PARCELADO_EMISSOR);
                                        payment.setInstallments(Integer.parseInt(parcelas));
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
                            public void onClick(View view) {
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
                public void onClick(View view) {
                    if (oneClick()) {
                        payment.setPaymentType(FlexTipoPagamento.DEBITO);
                        startPaymentIntent(payment);
                        dialog.dismiss();
                    }
                }
            });

            dialog.findViewById(R.id.dialog_btn_voucher).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oneClick()) {
                        payment.setPaymentType(FlexTipoPagamento.VOUCHER);
                        startPaymentIntent(payment);
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();

        } else if (isLioTerminal()) {
            // When the service is not yet available, the user is told and the bind is retried, so
            // a later press may succeed.
            if (isAvailableOrderManager) {
                try {
                    // A null draft means no order can be taken, so it is reported as cancelled.
                    Order order = orderManager.createDraftOrder("Venda");
                    if (order == null) {
                        toastLong(R.string.pagamento_cancelado);
                    } else {
                        // A single item of quantity 1 priced at pagtoM.toInt(). The order is
                        // placed before checkout, which charges order.getPrice().
                        order.addItem("1", "Venda", pagtoM.toInt(), 1, "UNIDADE");
                        orderManager.placeOrder(order);
                        // Only onPayment marks the order paid, saves it and closes the screen.
                        // Cancel and error just toast, leaving the form open for another try.
                        orderManager.checkoutOrder(order.getId(), order.getPrice(), new PaymentListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onPayment(Order o) {
                                o.markAsPaid();
                                orderManager.updateOrder(o);

                                toastLong(R.string.pagamento_concluido);
                                finish();
                            }

                            @Override
                            public void onCancel() {
                                toastLong(R.string.pagamento_cancelado);
                            }

                            @Override
                            public void onError(PaymentError paymentError) {
                                toastLong(R.string.pagamento_cancelado);
                            }
                        });
                    }
                } catch (Exception e) {
                    toastLong(R.string.pagamento_indisponivel);
                }
            } else {
                toastLong(R.string.pagamento_indisponivel);
                lioBindService();
            }
        } else {
            // With no payment app enabled, only a toast is shown. With two or more, a chooser
            // dialog is built; with exactly one, its name from nameAppPagamento goes straight to
            // pagar.
            if (Util.getAppPagamento(this)) {
                if (Util.contApps(this) >= 2) {
                    dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_cartao);

                    // Each app row becomes visible and clickable only when its flag is set, so the
                    // chooser lists just the enabled apps. Every row passes its own name to pagar.
                    if (Util.getBin(this)) {
                        dialog.findViewById(R.id.layoutBin).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.layoutBin).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                pagar(pagtoM, "bin");
                                dialog.dismiss();
                            }
                        });
                    }
                    if (Util.getSumup(this)) {
                        dialog.findViewById(R.id.layoutSumup).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.layoutSumup).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                pagar(pagtoM, "sumup");
                                dialog.dismiss();
                            }
                        });
                    }
                    if (Util.getVero(this)) {
                        dialog.findViewById(R.id.layoutVero).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.layoutVero).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                pagar(pagtoM, "vero");
                                dialog.dismiss();
                            }
                        });
                    }
                    if (Util.getMercPago(this)) {
                        dialog.findViewById(R.id.layoutMercPago).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.layoutMercPago).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                pagar(pagtoM, "mercPago");
                                dialog.dismiss();
                            }
                        });
                    }
                    dialog.show();
                } else {
                    pagar(pagtoM, Util.nameAppPagamento(this));
                }
            } else {
                toastLong(R.string.nenhum_app);
            }
        }
    }

    private void startPaymentIntent(Payment payment) {
        try {
            // If no activity handles this action, the launch throws and the user sees payment
            // unavailable.
            Intent intent = new Intent("rede.smartrede.sdk.COLLECT_PAYMENT");
            intent.putExtra("rede.smartrede.sdk.INTENT_EXTRAS_PAYMENT", payment);
            startActivityForResult(intent, COLLECT_PAYMENT_REQUEST);
        } catch (Exception e) {
            toastLong(R.string.pagamento_indisponivel);
        }
    }

    private void pagar(Money pagtoM, String aplicativo) {
        // Dispatches on the app names used by the chooser. Any other name, including an unknown
        // value from nameAppPagamento, shows nenhum_app.
        switch (aplicativo) {
            case "bin":
                try {
                    // The action string comes from resources, and the amount goes as an int VALOR
                    // extra. A failed launch shows nenhum_app.
                    Intent intent = new Intent(getResources().getString(R.string.app_pagar_bin));
                    intent.putExtra("VALOR", pagtoM.toInt());
                    startActivityForResult(intent, PAGTOCAR_REQUEST);
                } catch (Exception e) {
                    toastLong(R.string.nenhum_app);
                }
                break;

            case "vero":
                try {
                    Intent intent = new Intent(getResources().getString(R.string.app_pagar_vero));
                    intent.putExtra("VALOR", pagtoM.toInt());
                    startActivityForResult(intent, PAGTOCAR_REQUEST);
                } catch (Exception e) {
                    toastLong(R.string.nenhum_app);
                }
                break;

            case "sumup":
                // Only the login is started here; the checkout is built in onActivityResult once
                // the login result comes back.
                SumUpState.init(this);
                SumUpAPI.openLoginActivity(this, SumUpLogin.builder(KEY_SUMUP).build(), REQUEST_SUMUP_LOGIN);
                break;

            case "mercPago":
                Intent intent = new Intent();
                intent.setAction(getResources().getString(R.string.intentMercPago));

                // The amount is re-read from the field and converted to a double. Checks run in
                // order: above the maximum, below the minimum, then connectivity. Only if all pass
                // are the extras bundled and the app launched.
                double pagtoMP = Util.formatMercPago(((EditText) findViewById(R.id.item_valor)).getText().toString());

                if (pagtoMP > PAGTO_MAX) {
                    toastLong(getResources().getString(R.string.pagtoMax));
                } else if (pagtoMP < PAGTO_MIN) {
                    toastLong(getResources().getString(R.string.pagtoMin));
                } else if (!Util.isConnected(this)) {
                    toastLong(getString(R.string.semConexao));
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(CLIENT_ID, APPID);
                    bundle.putString(CLIENT_SECRET, CLIENTSECRET);
                    bundle.putDouble(AMOUNT, pagtoMP);
                    bundle.putString(DESCRIPTION, getResources().getString(R.string.pagtoDescription));

                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_MERC_PAGO);
                }
                break;

            default:
                toastLong(R.string.nenhum_app);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_MERC_PAGO:
                // No data counts as cancelled. Data without extras shows nothing at all.
                if (data == null) {
                    toastLong(R.string.pagamento_cancelado);
                } else {
                    Bundle extra = data.getExtras();

                    if (extra != null) {
                        String resultStatus = extra.getString("result_status");

                        // OK is the only success. A user cancel is reported as cancelled, and any
                        // other status is explained from the error extras.
                        if (RESULT_STATUS_OK.equals(resultStatus)) {
                            toastLong(R.string.pagamento_concluido);

                        } else if (USER_CANCELLED_ERROR.equals(resultStatus)) {
                            toastLong(R.string.pagamento_cancelado);
                        } else {
                            // A missing error defaults to "" and falls to the generic cancelled
                            // message.
                            String error = extra.getString("error", "");
                            switch (error) {
                                case FAILED:
                                    String errorDetail = extra.getString("error_detail", "");

                                    // An unknown detail is appended to the message. For a detail
                                    // "X", the toast reads the pagtoCancelado text followed by
                                    // "X.".
                                    switch (errorDetail) {
                                        case EXPIRED_CARD:
                                            toastLong(R.string.expiredCard);
                                            break;

                                        case USER_CANCELLED_ERROR:
                                            toastLong(R.string.pagamento_cancelado);
                                            break;

                                        case PAYMENT_REJECTED:
                                            toastLong(R.string.paymentRejected);
                                            break;

                                        case INVALID_DATA_PROVIDED:
                                            toastLong(R.string.invalidDataProvided);
                                            break;

                                        default:
                                            toastLong(getResources().getString(R.string.pagtoCancelado) + errorDetail + ".");
                                    }
                                    break;

                                case USER_NOT_LOGGED:
                                    toastLong(R.string.userNotLogged);
                                    break;

                                default:
                                    toastLong(R.string.pagtoCancelado);
                            }
                        }
                    }
                }
                break;


            case PAGTOCAR_REQUEST:
                // Success needs all three: RESULT_OK, data present, and a non-null AUTORIZACAO
                // extra. Anything else shows cancelled.
                if (resultCode == RESULT_OK && data != null && data.getStringExtra("AUTORIZACAO") != null) {
                    toastLong(R.string.pagamento_concluido);
                } else {
                    toastLong(R.string.pagamento_cancelado);
                }
                break;

            case REQUEST_SUMUP_LOGIN:
                // Null data counts as cancelled whatever the result code.
                if (data != null) {
                    switch (resultCode) {
                        // login succeeded or was already logged in
                        case 1:
                        case 11:
                            // The amount is re-read from the field, formatted with
                            // Util.formatSumup into a BigDecimal, charged in BRL, and its result
                            // returns under REQUEST_SUMUP_PAG.
                            SumUpAPI.prepareForCheckout();

                            SumUpPayment.Builder builder = SumUpPayment.builder();
                            BigDecimal pagtoSumup = new BigDecimal(Util.formatSumup(((EditText) findViewById(R.id.item_valor)).getText().toString()));
                            SumUpPayment payment = builder.total(pagtoSumup).currency(SumUpPayment.Currency.BRL).build();
                            SumUpAPI.checkout(PagtoSimplesActivity.this, payment, REQUEST_SUMUP_PAG);
                            break;
                        default:
                            // Any other login code is shown with its number, and the session is
                            // logged out.
                            toastLong(getString(R.string.erroSumupLogin) + resultCode + ".");
                            SumUpAPI.logout();
                    }
                } else {
                    toastLong(R.string.pagamento_cancelado);
                }
                break;

            case REQUEST_SUMUP_PAG:
                // Code 1 shows success and 2 shows cancelled. Code 6 only logs out, with no toast.
                // Any other code is shown with its number.
                switch (resultCode) {
                    case 1:
                        toastLong(R.string.pagamento_concluido);
                        break;
                    case 2:
                        toastLong(getString(R.string.pagamento_cancelado));
                        break;
                    case 6:
                        SumUpAPI.logout();
                        break;
                    default:
                        toastLong(getString(R.string.erroPagtoSumup) + resultCode + ".");
                        break;
                }
                break;

            case COLLECT_PAYMENT_REQUEST:
                if (resultCode == RESULT_OK && data != null) {
                    // CANCELED, FAILED, VOIDED, DECLINED and HOLD all count as cancelled, and
                    // REFUNDED is reported as reversed. Any other status is success and closes the
                    // screen.
                    Payment payment = data.getParcelableExtra("rede.smartrede.sdk.INTENT_EXTRAS_PAYMENT");
                    if (payment.getStatus().equals(PaymentStatus.CANCELED) ||
                            payment.getStatus().equals(PaymentStatus.FAILED) ||
                            payment.getStatus().equals(PaymentStatus.VOIDED) ||
                            payment.getStatus().equals(PaymentStatus.DECLINED) ||
                            payment.getStatus().equals(PaymentStatus.HOLD)) {
                        toastLong(R.string.pagamento_cancelado);
                    } else if (payment.getStatus().equals(PaymentStatus.REFUNDED)) {
                        toastLong(R.string.pagamento_estornado);
                    } else {
                        toastLong(R.string.pagamento_concluido);
                        finish();
                    }
                } else {
                    toastLong(R.string.pagamento_cancelado);
                }
                break;

            default:
                // A result for any unrecognised request code closes the screen.
                finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the open dialog's window from outliving the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        // Unbinding pairs with the bind made in onCreate on Lio terminals.
        if (isLioTerminal()) {
            orderManager.unbind();
        }
        super.onDestroy();
    }

}
