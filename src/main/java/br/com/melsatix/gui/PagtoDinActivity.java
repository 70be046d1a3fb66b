/*
 * Takes a cash payment toward a sale whose id, total and open balance arrive as intent extras. A
 * text watcher re-masks the typed amount on every edit, enables the continue button only for a
 * non-zero amount, and shows the change due when the amount exceeds the balance. Continuing caps
 * the amount at the balance. On a Poynt terminal it first sends a cash-only payment to the
 * terminal's collect activity and records the payment only after an accepted result comes back. On
 * other devices it records the payment at once through pagar().
 */
package br.com.melsatix.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.MoneyMaskFactory;

import co.poynt.os.model.Payment;
import co.poynt.os.model.PaymentStatus;

import java.text.NumberFormat;
import java.util.UUID;

public class PagtoDinActivity extends ActivityDefault {

    /**
     * Request code for the terminal's collect-payment activity; onActivityResult only handles
     * results carrying this code and finishes the screen for any other code.
     */
    private static final int COLLECT_PAYMENT_REQUEST = 13132;
    /**
     * Empty filter array that the watcher puts on the editable at each change, replacing whatever
     * filters it had before the masked text is written back.
     */
    private static InputFilter[] inputFilters = new InputFilter[]{};
    private int idVenda;
    private String total;
    /**
     * Open balance of the sale, used by the watcher to compute change; the continue path instead
     * re-reads the balance from the displayed text.
     */
    private Money saldo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pagto_din);

        idVenda = getIntent().getExtras().getInt("ID_VENDA");
        total = getIntent().getExtras().getString("TOTAL_VENDA");

        ((TextView) findViewById(R.id.total_valor)).setText(total);

        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        // The balance is read here, before the watcher is attached, because the watcher compares
        // every typed amount against it.
        saldo = new Money(getIntent().getExtras().getFloat("SALDO_VENDA"));

        ((TextView) findViewById(R.id.saldo_valor)).setText(saldo.toString());

        final TextView troco = (TextView) findViewById(R.id.troco);

        final View continuar = findViewById(R.id.pagto_din_continuar);
        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    onClickPagtoDinContinuar();
                }
            }
        });

        final EditText dinheiroValor = (EditText) findViewById(R.id.item_valor);
        dinheiroValor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            /* re-masks the typed amount and shows the change when it exceeds the balance */
            @Override
            public void afterTextChanged(Editable editable) {
                // Replacing the editable's content below would call afterTextChanged again, so the
                // watcher detaches itself until the rewrite is done.
                dinheiroValor.removeTextChangedListener(this);

                // Clears the input filters first so they cannot reject or trim the masked string
                // written by replace().
                editable.setFilters(inputFilters);

                String masked = editable.toString();
                String strValue = MoneyMaskFactory.unmask(masked);

                // An unmasked value that is empty or made only of zeros counts as no amount: the
                // field is cleared, continue is disabled and any change message is hidden.
                if (strValue.matches("0*")) {
                    editable.replace(0, editable.length(), "");
                    if (continuar.isEnabled())
                        continuar.setEnabled(false);
                    if (troco.getVisibility() == View.VISIBLE)
                        troco.setVisibility(View.INVISIBLE);
                } else {
                    String newString = MoneyMaskFactory.mask(strValue);

                    editable.replace(0, editable.length(), newString);
                    // Keeps the cursor at the end, since the mask can change the text length, e.g.
                    // when a separator is inserted.
                    dinheiroValor.setSelection(newString.length());
                    if (!continuar.isEnabled())
                        continuar.setEnabled(true);

                    Money centsValue = new Money(newString);
                    // Change is the typed amount minus the balance; with a balance of 10.00 and an
                    // amount of 15.00 the message shows 5.00, while any amount up to 10.00 hides
                    // it.
                    if (centsValue.compareTo(saldo) > 0) {
                        String msg = getResources().getString(R.string.troco) + centsValue.add(saldo.negate()).toString();
                        troco.setText(msg);
                        troco.setVisibility(View.VISIBLE);
                    } else troco.setVisibility(View.INVISIBLE);
                }

                // Re-attaches the watcher so that the next user edit is masked again.
                dinheiroValor.addTextChangedListener(this);
            }
        });

        // Setting the text fires the watcher already attached above, so the initial balance comes
        // out masked, continue is enabled and no change is shown.
        dinheiroValor.setText(saldo.toString());
        dinheiroValor.setSelection(dinheiroValor.getText().length());

    }

    private void onClickPagtoDinContinuar() {
        // Both amounts are parsed from the on-screen text, so the local saldo hides the field of
        // the same name.
        Money valor = new Money(((EditText) findViewById(R.id.item_valor)).getText().toString());
        Money saldo = new Money(((TextView) findViewById(R.id.saldo_valor)).getText().toString());

        /* value must never be greater than the balance (change/troco) */
        if(valor.compareTo(saldo) > 0)
            valor = saldo;

        if (isPoyntTerminal()) {
            Payment payment = new Payment();
            payment.setReferenceId(UUID.randomUUID().toString());
            // The amount sent to the terminal is the capped value, so any change stays outside the
            // payment.
            payment.setAmount(valor.toLong());
            // Currency code comes from the device's default-locale currency.
            String currencyCode = NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode();
            payment.setCurrency(currencyCode);
            payment.setDisableTip(true);
            payment.setCashOnly(true);

            Intent collectPaymentIntent = null;

            // If no installed activity handles the collect action, the user only gets a toast and
            // nothing is recorded.
            try {
                collectPaymentIntent = new Intent("poynt.intent.action.COLLECT_PAYMENT");
                collectPaymentIntent.putExtra("PAYMENT", payment);
                startActivityForResult(collectPaymentIntent, COLLECT_PAYMENT_REQUEST);
            } catch (ActivityNotFoundException activityException) {
                toastLong(R.string.pagamento_indisponivel);
            }
        } else pagar();
    }

    /**
     * Records the cash amount against the sale and then moves to the next payment step with the
     * balance that remains.
     */
    private void pagar() {
        Money valor = new Money(((EditText) findViewById(R.id.item_valor)).getText().toString());
        Money saldo = new Money(((TextView) findViewById(R.id.saldo_valor)).getText().toString());

        /* value must never be greater than the balance (change/troco) */
        int value = valor.compareTo(saldo);
        if (value > 0)
            valor = saldo;

        try {
            if (processarPagamento(idVenda, "DNR", valor.toFloat(), null)) {
                pagtoAvancar(value < 0, this, idVenda, total, saldo.add(valor.negate()).toFloat());
            }
        } catch (Exception e) {
            e.printStackTrace();
            toastLong(R.string.erro_pagamento);
            abortarPagamento();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the collect request is handled here; a result for any other request code closes
        // this screen.
        if (requestCode == COLLECT_PAYMENT_REQUEST) {
            // A non-OK result or a missing intent is treated as a cancellation, and nothing is
            // recorded.
            if (resultCode != RESULT_OK || data == null) {
                toastLong(R.string.pagamento_cancelado);
                return;
            }
            Payment payment = data.getParcelableExtra("PAYMENT");
            // Canceled, failed, voided, declined and held payments all show the same cancellation
            // message.
            if (payment.getStatus().equals(PaymentStatus.CANCELED) || payment.getStatus().equals(PaymentStatus.FAILED) || payment.getStatus().equals(PaymentStatus.VOIDED) || payment.getStatus().equals(PaymentStatus.DECLINED) || payment.getStatus().equals(PaymentStatus.HOLD)) {
                toastLong(R.string.pagamento_cancelado);
            } else if (payment.getStatus().equals(PaymentStatus.REFUNDED)) {
                toastLong(R.string.pagamento_estornado);
            } else {
                // Every other status records the payment locally, using the amounts on screen at
                // this moment.
                pagar();
            }
        } else finish();
    }
}
