/*
 * Records a cheque payment for a sale from the bank, branch, account and cheque number the cashier
 * types. onCreate attaches the listeners, then fills the total and balance labels from the Intent
 * extras and prefills the amount with the balance. onClickPagtoChqOk requires every field and an
 * amount no higher than the balance, and then pagar re-reads the form and stores a "CHQ" payment
 * through processarPagamento. onActivityResult reads a Poynt Payment for COLLECT_PAYMENT_REQUEST
 * and calls pagar only for a status that is neither a failure nor a refund; any other request code
 * finishes the screen.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.MoneyMaskFactory;

import co.poynt.os.model.Payment;
import co.poynt.os.model.PaymentStatus;

import java.util.ArrayList;
import java.util.List;

public class PagtoChqActivity extends ActivityDefault {

    private int idVenda;
    private String total;
    /**
     * Request code matched in onActivityResult to recognise a Poynt payment result.
     */
    private final static int COLLECT_PAYMENT_REQUEST = 13132;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pagto_chq);

        // Listeners go on before the labels are filled, so the amount mask also processes the
        // prefilled value set below.
        setListeners();

        // encher labels totais e saldo
        idVenda = getIntent().getExtras().getInt("ID_VENDA");
        total = getIntent().getExtras().getString("TOTAL_VENDA");
        ((TextView) findViewById(R.id.total_valor)).setText(total);
        // The balance from "SALDO_VENDA" goes into the label, which later checks parse back as the
        // limit.
        float saldo = getIntent().getExtras().getFloat("SALDO_VENDA");
        ((TextView) findViewById(R.id.saldo_valor)).setText(new Money(saldo)
                .toString());

        EditText itemValor = (EditText) findViewById(R.id.item_valor);
        itemValor.setText(new Money(saldo).toString());
        itemValor.setSelection(itemValor.getText().length());

    }

    private void setListeners() {
        // configurar clicks
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2_1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        // configurar botão continuar
        View botao = findViewById(R.id.pagto_chq_continuar);
        botao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    onClickPagtoChqOk();
                }
            }
        });

        // configurar máscara do item valor
        EditText itemValor = (EditText) findViewById(R.id.item_valor);
        itemValor.addTextChangedListener(MoneyMaskFactory.getInstance(itemValor,
                botao));
    }

    private void onClickPagtoChqOk() {

        String banco = ((EditText) findViewById(R.id.banco_valor)).getText()
                .toString();
        String agencia = ((EditText) findViewById(R.id.agencia_valor)).getText()
                .toString();
        String conta = ((EditText) findViewById(R.id.conta_valor)).getText()
                .toString();
        String cheque = ((EditText) findViewById(R.id.cheque_valor)).getText()
                .toString();

        // tratamento
        if (banco.equals("") || agencia.equals("") || conta.equals("")
                || cheque.equals("")) {
            // Fields are compared with "" without trimming, so a field that holds only spaces
            // counts as filled.
            toastLong(R.string.preencha_todos_campos);
        } else {

            // tratamento
            Money valor = new Money(((EditText) findViewById(R.id.item_valor))
                    .getText().toString());
            Money saldo = new Money(((TextView) findViewById(R.id.saldo_valor))
                    .getText().toString());

            // An amount above the balance is refused; an equal or lower amount goes on to pagar.
            if (valor.compareTo(saldo) > 0) {

                // valor maior que saldo, bloquear pagamento
                toastLong(R.string.valor_maior_saldo);

            } else {

                pagar();
            }
        }

    }

    /**
     * Re-reads both amounts and all four fields itself instead of taking them as arguments, so
     * onActivityResult can call it without the form values in hand.
     */
    private void pagar() {

        // tratamento
        Money valor = new Money(((EditText) findViewById(R.id.item_valor))
                .getText().toString());
        Money saldo = new Money(((TextView) findViewById(R.id.saldo_valor))
                .getText().toString());

        // A negative cond means part of the balance remains. For example, a balance of 80.00 and a
        // cheque of 50.00 pass true and 30.00 to pagtoAvancar, while a cheque of 80.00 passes
        // false and 0.00.
        int cond = valor.compareTo(saldo);

        try {
            String banco = ((EditText) findViewById(R.id.banco_valor)).getText()
                    .toString();
            String agencia = ((EditText) findViewById(R.id.agencia_valor))
                    .getText().toString();
            String conta = ((EditText) findViewById(R.id.conta_valor)).getText()
                    .toString();
            String cheque = ((EditText) findViewById(R.id.cheque_valor))
                    .getText().toString();

            List<PagamentosDB.AtributoPagamento> atributos = new ArrayList<PagamentosDB.AtributoPagamento>();
            // Attribute codes QBC, QAG, QCT and QNM carry the bank, branch, account and cheque
            // number exactly as typed.
            atributos.add(new PagamentosDB.AtributoPagamento("QBC", banco));
            atributos.add(new PagamentosDB.AtributoPagamento("QAG", agencia));
            atributos.add(new PagamentosDB.AtributoPagamento("QCT", conta));
            atributos.add(new PagamentosDB.AtributoPagamento("QNM", cheque));

            if (processarPagamento(idVenda, "CHQ", valor.toFloat(), atributos)) {

                pagtoAvancar(cond < 0, this, idVenda, total, saldo.add(
                        valor.negate()).toFloat());
            }
        } catch (Exception e) {
            // Any exception while storing shows an error toast and calls abortarPagamento.
            e.printStackTrace();
            toastLong(R.string.erro_pagamento);
            abortarPagamento();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == COLLECT_PAYMENT_REQUEST) {

            if (resultCode == RESULT_OK && data != null) {

                // recupera dados da transação do objeto Payment
                Payment payment = (Payment) data.getParcelableExtra("PAYMENT");

                // CANCELED, FAILED, VOIDED, DECLINED and HOLD all count as not paid; REFUNDED gets
                // its own message; any other status records the cheque through pagar.
                if (payment.getStatus().equals(PaymentStatus.CANCELED) || payment.getStatus().equals(PaymentStatus.FAILED) ||
                        payment.getStatus().equals(PaymentStatus.VOIDED) || payment.getStatus().equals(PaymentStatus.DECLINED) ||
                        payment.getStatus().equals(PaymentStatus.HOLD)) {
                    toastLong(R.string.pagamento_cancelado);

                } else if (payment.getStatus().equals(PaymentStatus.REFUNDED)) {
                    toastLong(R.string.pagamento_estornado);

                } else {
                    //Enviar valor apenas se foi transação OK
                    pagar();
                }

            } else {

                // A result code other than RESULT_OK, or missing data, is treated as a
                // cancellation and the screen stays open.
                toastLong(R.string.pagamento_cancelado);
            }

        } else {
            // A result for any other request code closes this screen.
            finish();
        }
    }
}
