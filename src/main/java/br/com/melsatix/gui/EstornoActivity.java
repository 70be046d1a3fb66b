/*
 * Lets the user reverse individual payments recorded for one sale, then go on to the payment
 * screen or close. onCreate reads the sale from the extras, and setListeners lists its payments
 * from PagamentosDB with a confirmation dialog per row. Confirming routes the reversal by payment
 * type and the payment's CAQ attribute: a local-only reversal, a credential dialog plus background
 * task, a web authorization plus background task, an external app started for a result, or the
 * terminal's order manager. Each success path ends in estornar, which updates the database,
 * reloads the list and redraws the balance. The fields idPagamento and paymentId carry the chosen
 * row into the asynchronous callbacks.
 */
package br.com.melsatix.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.Util;

import cielo.orders.domain.Order;
import cielo.orders.domain.ResultOrders;
import cielo.sdk.order.cancellation.CancellationListener;
import cielo.sdk.order.payment.Payment;
import cielo.sdk.order.payment.PaymentError;

import java.lang.ref.WeakReference;
import java.util.List;

import rede.smartrede.sdk.PaymentStatus;

/**
 * oneClick, toastLong, exibirAguardar, encerrarAguardar, isLioTerminal, isPoyntTerminal,
 * lioBindService, orderManager and isAvailableOrderManager are not declared here, so they come
 * from ActivityDefault or its supertypes.
 */
public class EstornoActivity extends ActivityDefault {
    /**
     * Sale id from the ID_VENDA extra. It stays 0 when the intent has no extras, and the payment
     * list is then queried for id 0.
     */
    private int idVenda;
    /**
     * Display string from TOTAL_VENDA, shown as is and passed unchanged to PagtoActivity.
     */
    private String total;
    private TextView btnEstornar;
    private ProgressBar progressBar;
    /**
     * Credential dialog from dialogSumup. SumupTask reaches it through its weak reference to
     * disable outside-touch cancel and to dismiss it on success.
     */
    private Dialog dlgEstSumup;
    /**
     * NSU of the row sent through the web authorization. It is saved before startActivityForResult
     * because the row's cursor is gone by onActivityResult, and it becomes MercPagoTask's first
     * argument.
     */
    private String paymentId;
    private View continuar;
    /**
     * Extra key. When true, the balance views are hidden, continuar is enabled only once the list
     * is empty, and continuar just finishes.
     */
    public static final String ESTORNO_NOTA_CANCELADA = "ESTORNO_NOTA_CANCELADA";
    /**
     * Set when a reversal is confirmed and read by estornar, including from later callbacks, so
     * confirming another row first changes which payment they reverse.
     */
    private int idPagamento;
    private Dialog dialog;
    private ListView list;
    /**
     * Request codes that onActivityResult uses to tell the results apart. Any other code ends in
     * onBackPressed.
     */
    private static final int REQUEST_CODE = 1;
    private static final int REQUEST_CODE_WEBVIEW = 555;
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String RESPONSE_TYPE = "&response_type=code&platform_id=mp&redirect_uri=";
    private static final String REDIRECT_URI = "https://www.shop.example/";
    private static final int COLLECT_PAYMENT_REQUEST = 13132;
    /**
     * These three values are compared with the payment's CAQ attribute to pick the reversal route.
     */
    private static final String CNPJ_MERC_PAGO = "10573521000191";
    private static final String CNPJ_BIN = "04962772000165";
    private static final String CNPJ_SUMUP = "16668076000120";
    /**
     * Joined with CLIENT_ID, RESPONSE_TYPE and REDIRECT_URI to form the URL_EXTRA sent to
     * WebViewActivity.
     */
    private static final String URL_AUTHORIZATION_CODE = "https://auth.mercadopago.com.br/" + "authorization?client_id=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estorno);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            idVenda = bundle.getInt("ID_VENDA");
            total = bundle.getString("TOTAL_VENDA");
        }

        TextView lblTotal = (TextView) findViewById(R.id.total_valor);
        lblTotal.setText(total);

        // Must run after idVenda is read, because it queries the payments of that sale.
        setListeners();

        // Binds early so the order manager may be ready by the time a row is confirmed. The
        // confirm handler rebinds if it is not.
        if (isLioTerminal()) {
            lioBindService();
        }

    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        if (getIntent().getBooleanExtra(ESTORNO_NOTA_CANCELADA, false)) {
            findViewById(R.id.pagamento_maior_estorne).setVisibility(View.GONE);
            findViewById(R.id.saldo_valor).setVisibility(View.GONE);
            findViewById(R.id.valor_excedente).setVisibility(View.GONE);
        }

        // SALDO_VENDA is the balance still to pay, so an overpayment is negative and is negated
        // for display: -12.5 is shown as Money(12.5).
        float pagarTmp = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pagarTmp = bundle.getFloat("SALDO_VENDA");
        }
        TextView valor = (TextView) findViewById(R.id.saldo_valor);
        valor.setText(new Money(pagarTmp * (-1)).toString());

        continuar = findViewById(R.id.continuar);
        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with every button here, the action runs only when oneClick() returns true.
                if (oneClick()) onClickContinuar();
            }
        });

        // The adapter owns this cursor. estornar swaps it with changeCursor, which closes the old
        // one, and onDestroy closes the last one.
        final Cursor cur = PagamentosDB.listarPagamentos(idVenda);
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list));
        // getView overwrites the slash and total views afterwards, so only FP_DESCRICAO is shown
        // exactly as bound.
        list.setAdapter(new EstornosCursorAdapter(this,
                R.layout.item_nota,
                cur,
                new String[]{
                        "_id",                 // TextView R.id.item_nota_slash
                        "FP_DESCRICAO",        // TextView R.id.item_nota_chave
                        "VALOR"                // TextView R.id.item_nota_total
                },
                new int[]{
                        R.id.item_nota_slash,
                        R.id.item_nota_chave,
                        R.id.item_nota_total
                },
                0
        ));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // This is the adapter's shared cursor. Drawing rows can move it before the dialog
                // is confirmed, which is why the positive handler moves it back to position.
                final Cursor cursor = (Cursor) parent.getItemAtPosition(position);

                // The field holds only the latest dialog, which is the one onDestroy dismisses.
                dialog = new Dialog(EstornoActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_cancelar);

                TextView mensagem = (TextView) dialog.findViewById(R.id.dialog_mensagem);
                mensagem.setText(R.string.estornar_pagamento);

                dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (oneClick()) dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (oneClick()) {
                            cursor.moveToPosition(position);
                            idPagamento = cursor.getInt(cursor.getColumnIndex("_id"));
                            String tpFormaPagamento = cursor.getString(cursor.getColumnIndex("TP_FORMA_PAGAMENTO"));
                            String qnm = PagamentosDB.obterAtributo(idPagamento, "QNM");
                            String caq = PagamentosDB.obterAtributo(idPagamento, "CAQ");

                            // DNR, CHQ, PIX and CTD payments, or any payment whose QNM attribute
                            // is "outros", are reversed only in the local database, with no
                            // external call.
                            if (tpFormaPagamento.equals("DNR")
                                    || tpFormaPagamento.equals("CHQ")
                                    || tpFormaPagamento.equals("PIX")
                                    || tpFormaPagamento.equals("CTD")
                                    || "outros".equals(qnm)) {

                                estornar();

                            } else {
                                // The branches are tested in order: CNPJ_SUMUP, CNPJ_MERC_PAGO,
                                // the terminal type, CNPJ_BIN, then a default app. On a Poynt
                                // terminal, a CNPJ_BIN payment therefore goes to the terminal
                                // reversal.
                                if (caq.equals(CNPJ_SUMUP)) {
                                    String codVenda = cursor.getString(cursor.getColumnIndex("NSU"));
                                    dialogSumup(codVenda);
                                } else if (caq.equals(CNPJ_MERC_PAGO)) {
                                    if (Util.isConnected(EstornoActivity.this)) {
                                        // Kept for the REQUEST_CODE_WEBVIEW result, which returns
                                        // only the authorization "code".
                                        paymentId = cursor.getString(cursor.getColumnIndex("NSU"));
                                        Intent intent = new Intent(EstornoActivity.this, WebViewActivity.class);
                                        intent.putExtra("URL_EXTRA", URL_AUTHORIZATION_CODE + CLIENT_ID + RESPONSE_TYPE + REDIRECT_URI);
                                        startActivityForResult(intent, REQUEST_CODE_WEBVIEW);
                                    } else toastLong(R.string.erroSumUpRede);

                                } else if (isPoyntTerminal()) {
                                    try {
                                        // The terminal's reversal screen answers under
                                        // COLLECT_PAYMENT_REQUEST. Any exception while starting it
                                        // shows estorno_indisponivel.
                                        Intent intent = new Intent("rede.smartrede.sdk.REVERSAL_PAYMENT");
                                        startActivityForResult(intent, COLLECT_PAYMENT_REQUEST);
                                    } catch (Exception e) {
                                        toastLong(R.string.estorno_indisponivel);
                                    }
                                } else if (isLioTerminal()) {
                                    if (isAvailableOrderManager) {
                                        try {
                                            String autorizacao = cursor.getString(cursor.getColumnIndex("AUTORIZACAO"));
                                            String nsu = cursor.getString(cursor.getColumnIndex("NSU"));

                                            // Asks for page 0 with a page size of
                                            // Integer.MAX_VALUE so that every order is searched.
                                            ResultOrders resultOrders = orderManager.retrieveOrders(Integer.MAX_VALUE, 0);

                                            if (resultOrders != null) {
                                                List<Order> orders = resultOrders.getResults();
                                                // Labels the outer loop so that break l1 stops both
                                                // loops after the first match.
                                                l1:
                                                for (int i = 0; i < orders.size(); i++) {
                                                    Order order = orders.get(i);
                                                    List<Payment> payments = order.getPayments();
                                                    for (Payment payment : payments) {
                                                        // A payment matches only when its auth code equals
                                                        // AUTORIZACAO and its request date equals the NSU
                                                        // column. With no match nothing is cancelled and no
                                                        // message appears.
                                                        if (autorizacao.equals(payment.getAuthCode())) {
                                                            if (nsu.equals(payment.getRequestDate())) {
                                                                // The cancellation is asynchronous. The local record
                                                                // changes only in onSuccess, while errors and user
                                                                // cancels leave it as is.
                                                                orderManager.cancelOrder(EstornoActivity.this, order.getId(), payment, new CancellationListener() {
                                                                    @Override
                                                                    public void onSuccess(Order o) {
                                                                        // The returned order is marked cancelled and saved
                                                                        // through updateOrder before the local payment is
                                                                        // reversed.
                                                                        o.cancel();
                                                                        orderManager.updateOrder(o);
                                                                        estornar();
                                                                        toastLong(R.string.pagamento_estornado);
                                                                    }

                                                                    @Override
                                                                    public void onError(PaymentError e) {
                                                                        toastLong(R.string.estorno_cancelado);
                                                                    }

                                                                    @Override
                                                                    public void onCancel() {
                                                                        toastLong(R.string.estorno_cancelado);
                                                                    }
                                                                });
                                                                break l1;
                                                            }
                                                        }
                                                    }
                                                }

                                            }
                                        } catch (Exception e) {
                                            toastLong(R.string.estorno_indisponivel);
                                        }
                                    } else {
                                        // The order manager is not ready, so it is bound again and
                                        // the user can retry.
                                        toastLong(R.string.pagamento_indisponivel);
                                        lioBindService();
                                    }
                                } else if (caq.equals(CNPJ_BIN)) {
                                    try {
                                        // The action name comes from the app_estornar_bin
                                        // resource, and the payment's NSU is sent as the "NSU"
                                        // extra.
                                        Intent intent = new Intent(getResources().getString(R.string.app_estornar_bin));
                                        intent.putExtra("NSU", cursor.getString(cursor.getColumnIndex("NSU")));
                                        PackageManager packageManager = getPackageManager();
                                        // Checks for a handling activity before starting, so a
                                        // device without the app shows nenhum_app instead of
                                        // failing in startActivityForResult.
                                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                        if (list.size() == 0) toastLong(R.string.nenhum_app);
                                        else startActivityForResult(intent, REQUEST_CODE);
                                    } catch (Exception e) {
                                        toastLong(R.string.nenhum_app);
                                    }
                                } else {
                                    try {
                                        // Every CAQ value not matched above uses the
                                        // app_estornar_vero action, with the same handler check.
                                        Intent intent = new Intent(getResources().getString(R.string.app_estornar_vero));
                                        intent.putExtra("NSU", cursor.getString(cursor.getColumnIndex("NSU")));
                                        PackageManager packageManager = getPackageManager();
                                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                        if (list.size() == 0) toastLong(R.string.nenhum_app);
                                        else
                                            startActivityForResult(intent, REQUEST_CODE);
                                    } catch (Exception e) {
                                        toastLong(R.string.nenhum_app);
                                    }
                                }
                            }
                            // Closes the confirmation as soon as a route is started. Results
                            // arrive later through onActivityResult, the listener or a task.
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        });

    }

    /**
     * In normal mode it forwards the sale id, total and the three flags to PagtoActivity. In both
     * modes this screen finishes.
     */
    private void onClickContinuar() {
        if (!getIntent().getBooleanExtra(ESTORNO_NOTA_CANCELADA, false)) {
            Intent it = new Intent(this, PagtoActivity.class);
            it.putExtra("ID_VENDA", idVenda);
            it.putExtra("TOTAL_VENDA", total);
            it.putExtra("EMISSAO_SAT", getIntent().getBooleanExtra("EMISSAO_SAT", false));
            it.putExtra("EMISSAO_NFE", getIntent().getBooleanExtra("EMISSAO_NFE", false));
            it.putExtra("NOTA_INDISPONIVEL", getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false));
            startActivity(it);
        }
        finish();
    }

    /**
     * Marks idPagamento reversed, reloads the payments into the adapter, then updates the controls
     * for the current mode.
     */
    private void estornar() {
        PagamentosDB.estornar(idPagamento);
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) list.getAdapter();
        Cursor cur = PagamentosDB.listarPagamentos(idVenda);
        adapter.changeCursor(cur);
        if (getIntent().getBooleanExtra(ESTORNO_NOTA_CANCELADA, false)) {
            // Counts the rows of the freshly loaded cursor, so continuar turns on only when the
            // sale has no listed payments left.
            boolean isEmpty = list.getAdapter().getCount() == 0;
            continuar.setEnabled(isEmpty);
        } else {
            // Examples: a saldo of -5 shows 5 and leaves continuar as it was; 0 shows 0 and
            // enables continuar; 7 relabels valor_excedente with saldo_a_pagar, shows 7 and
            // enables continuar.
            float saldo = VendasDB.calcularSaldoPagar(idVenda);
            if (saldo < 0) {
                // This local variable shadows the field total, so the field keeps the amount
                // passed to PagtoActivity.
                TextView total = (TextView) findViewById(R.id.saldo_valor);
                total.setText(new Money(saldo * (-1)).toString());
            } else {
                if (saldo > 0) {
                    TextView valorExcedente = (TextView) findViewById(R.id.valor_excedente);
                    valorExcedente.setText(R.string.saldo_a_pagar);
                }
                TextView total = (TextView) findViewById(R.id.saldo_valor);
                total.setText(new Money(saldo).toString());
                continuar.setEnabled(true);
            }
        }
    }

    /**
     * A new dialog is built on every call. progressBar and btnEstornar are repointed to its views
     * for validarCampos and SumupTask.
     */
    private void dialogSumup(final String codVenda) {
        dlgEstSumup = new Dialog(this);
        dlgEstSumup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgEstSumup.setContentView(R.layout.dialog_sumup_estornar);

        progressBar = dlgEstSumup.findViewById(R.id.pgbDialog);

        final EditText edtEmail = dlgEstSumup.findViewById(R.id.dialogEmail);
        final EditText edtSenha = dlgEstSumup.findViewById(R.id.dialogSenha);

        btnEstornar = (TextView) dlgEstSumup.findViewById(R.id.dialog_btn_estornar);
        btnEstornar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    // Connectivity is checked before the fields are validated.
                    if (Util.isConnected(EstornoActivity.this)) {
                        String email = edtEmail.getText().toString();
                        String senha = edtSenha.getText().toString();
                        validarCampos(email, senha, codVenda);
                    } else toastLong(R.string.erroSumUpRede);

                }
            }
        });

        dlgEstSumup.show();
    }

    private void exibirProgress(boolean exibir) {
        progressBar.setVisibility(exibir ? View.VISIBLE : View.GONE);
    }

    private void validarCampos(String email, String senha, String codVenda) {
        if (!email.equals("") || !senha.equals("")) {
            if (!email.equals("")) {
                if (validateEmailFormat(email)) {
                    if (!senha.equals("")) {
                        if (senha.length() >= 8) {

                            try {
                                // The button is blanked and made non-clickable while the request
                                // runs. SumupTask restores it on failure, and the catch restores
                                // it if starting the task throws.
                                exibirProgress(true);
                                btnEstornar.setText("");
                                btnEstornar.setClickable(false);
                                // EstornoSumupWeb.execute receives the arguments in the order
                                // email, password, sale code.
                                new SumupTask(EstornoActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[]{email, senha, codVenda});
                            } catch (Exception e) {
                                e.getMessage();
                                exibirProgress(false);
                                btnEstornar.setText(getString(R.string.diabtnEstornar));
                                btnEstornar.setClickable(true);
                                toastLong(R.string.erroEstorno);
                            }
                        } else {
                            toastLong(R.string.erroSenha);
                        }
                    } else {
                        toastLong(R.string.erroSenhaBranco);
                    }
                } else {
                    toastLong(R.string.erroEmail);
                }
            } else {
                toastLong(R.string.erroEmailBranco);
            }
        } else {
            toastLong(R.string.erroCampos);
        }
    }

    /**
     * Uses the platform's Patterns.EMAIL_ADDRESS and requires the whole string to match.
     */
    private boolean validateEmailFormat(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From the terminal: CANCELED, FAILED, VOIDED, DECLINED and HOLD count as not reversed.
        // Any other status, including REFUNDED, reverses the local payment.
        if (requestCode == COLLECT_PAYMENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                rede.smartrede.sdk.Payment payment = data.getParcelableExtra("rede.smartrede.sdk.INTENT_EXTRAS_PAYMENT");
                if (payment.getStatus().equals(PaymentStatus.CANCELED) || payment.getStatus().equals(PaymentStatus.FAILED) || payment.getStatus().equals(PaymentStatus.VOIDED) || payment.getStatus().equals(PaymentStatus.DECLINED) || payment.getStatus().equals(PaymentStatus.HOLD)) {
                    toastLong(R.string.estorno_cancelado);
                } else if (payment.getStatus().equals(PaymentStatus.REFUNDED)) {
                    estornar();
                    toastLong(R.string.pagamento_estornado);
                } else {
                    estornar();
                    toastLong(R.string.pagamento_estornado);

                }
            } else {
                toastLong(R.string.estorno_cancelado);
            }
        } else if (requestCode == REQUEST_CODE) {
            // The external app's reversal counts only when it returns a non-null AUTORIZACAO
            // extra.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String resultData = data.getStringExtra("AUTORIZACAO");
                if (resultData == null) {
                    toastLong(R.string.estorno_cancelado);
                } else {
                    estornar();
                    toastLong(R.string.pagamento_estornado);
                }
            } else {
                toastLong(R.string.estorno_cancelado);
            }
        } else if (requestCode == REQUEST_CODE_WEBVIEW) {
            // The web screen returns the authorization code, or "erro" when access was refused. A
            // valid code starts MercPagoTask with paymentId and the code behind a waiting
            // indicator.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String code = data.getStringExtra("code");
                    if (!code.equals("erro")) {
                        exibirAguardar(R.string.estornoMercPago);
                        new MercPagoTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{paymentId, code});

                    } else toastLong(R.string.semPermissao);
                } else toastLong(R.string.estorno_cancelado);
            } else toastLong(R.string.estorno_cancelado);
        } else onBackPressed();
    }

    /**
     * Static, with only a weak reference to the activity, so a running request does not keep a
     * destroyed screen alive. onPostExecute returns early if it is gone.
     */
    private static class MercPagoTask extends AsyncTask<String, Void, Integer> {
        private final WeakReference<EstornoActivity> weakReference;

        MercPagoTask(EstornoActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            EstornoActivity context = weakReference.get();

            // EstornoMercPagoWeb.execute gets paymentId and the code and returns a status number,
            // where only 201 counts as success.
            return EstornoMercPagoWeb.execute(strings);
        }

        @Override
        protected void onPostExecute(Integer resposta) {
            EstornoActivity context = weakReference.get();
            if (context == null) return;
            context.encerrarAguardar();

            // On failure it also deletes every WebView cookie, so the next authorization page
            // starts without the stored session.
            if (resposta == 201) {
                context.estornar();
                context.toastLong(R.string.okEstorno);

            } else {
                context.toastLong(R.string.estornoErro);

                android.webkit.CookieSyncManager.createInstance(context.getBaseContext());
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();

                // removeAllCookies with a callback exists from Lollipop on. Older versions use
                // removeAllCookie.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {

                        }
                    });
                } else cookieManager.removeAllCookie();


            }
        }

    }

    /**
     * Follows the same weak-reference pattern as MercPagoTask. Here only 204 counts as success.
     */
    private static class SumupTask extends AsyncTask<String, Void, Integer> {

        private final WeakReference<EstornoActivity> weakReference;

        SumupTask(EstornoActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            EstornoActivity context = weakReference.get();

            // Stops the credential dialog from being dismissed by an outside touch while the
            // request runs.
            context.dlgEstSumup.setCanceledOnTouchOutside(false);

            return EstornoSumupWeb.execute(strings);
        }

        @Override
        protected void onPostExecute(Integer resposta) {
            EstornoActivity context = weakReference.get();
            if (context == null) return;

            // On success it reverses locally, hides the progress and closes the dialog. Otherwise
            // it restores the button, and 401, 403 and 409 get their own messages while any other
            // status shows erroEstorno.
            if (resposta == 204) {
                context.estornar();
                context.exibirProgress(false);
                context.dlgEstSumup.dismiss();
                context.toastLong(R.string.okEstorno);

            } else {
                context.exibirProgress(false);
                context.btnEstornar.setText(R.string.diabtnEstornar);
                context.btnEstornar.setClickable(true);

                switch (resposta) {
                    case 401:
                        context.toastLong(R.string.erroSumUp401);
                        break;
                    case 403:
                        context.toastLong(R.string.erroSumUp403);
                        break;
                    case 409:
                        context.toastLong(R.string.erroSumUp409);
                        break;

                    default:
                        context.toastLong(R.string.erroEstorno);
                }

            }
        }

    }

    /**
     * Reuses row views through a ViewHolder stored as the row's tag, so findViewById runs only
     * when a row is first created.
     */
    private class EstornosCursorAdapter extends SimpleCursorAdapter {

        EstornosCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            ViewHolder holder;
            if (convertView == null) { //view nula, cria uma nova view e ViewHolder
                row = super.getView(position, null, parent);
                holder = new ViewHolder();
                holder.id = (TextView) row.findViewById(R.id.item_nota_slash);
                holder.valor = (TextView) row.findViewById(R.id.item_nota_total);
                row.setTag(holder);
            } else { //view nao nula, ViewHolder pode ser reutilizada sem recriar os componentes
                row = super.getView(position, convertView, parent);
                holder = (ViewHolder) row.getTag();
            }

            // O cursor atual se encontra na posicao correta - basta apenas ler os dados
            Cursor cur = (Cursor) getItem(position);

            // Numbers rows from 1 by position instead of showing _id, so the third row shows 3.
            holder.id.setText((position + 1) + "");
            // VALOR is read as a float and formatted with Util.df.
            holder.valor.setText(Util.df.format(cur.getFloat(cur.getColumnIndex("VALOR"))));

            return row;
        }
    }

    /**
     * Holds the two views that getView rewrites on every bind.
     */
    private class ViewHolder {
        protected TextView id;
        protected TextView valor;
    }

    /**
     * Dismisses both dialogs, unbinds the order manager on that terminal, and closes the list
     * cursor through changeCursor(null) before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null) dialog.dismiss();
        if (isLioTerminal()) orderManager.unbind();
        if (dlgEstSumup!=null) dlgEstSumup.dismiss();
        if (list != null && list.getAdapter() != null) ((SimpleCursorAdapter) list.getAdapter()).changeCursor(null);
        super.onDestroy();
    }

}
