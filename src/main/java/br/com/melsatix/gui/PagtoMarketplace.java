/*
 * Records a sale payment made through a marketplace intermediary, whose CNPJ and user name are
 * stored with the sale. The payment-method spinner, filled from the database, decides whether card
 * or check fields are shown. For cards, the acquirer spinner can reveal a field for typing another
 * acquirer's CNPJ. Continuing validates the inputs in a fixed order and requires the amount to
 * equal the open balance exactly. It then records the payment with method-specific attributes,
 * stores the intermediary and moves to the next step with nothing left to pay. The three spinner
 * cursors are closed when the activity is destroyed.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.IntermediadoresDB;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.util.CnpjCpfMask;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.MoneyMaskFactory;
import br.com.melsatix.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PagtoMarketplace extends ActivityDefault {

    private int idVenda;
    private String total;
    private EditText edtValor;
    private EditText edtCnpjMarketplace;
    private EditText edtNomeUsuario;
    private TextView txtSaldoValor;
    private EditText edtAutorizacao;
    private LinearLayout ltCartao;
    private LinearLayout ltCheque;
    /**
     * Code of the selected payment method, taken from the "_id" column and set only by the method
     * spinner's listener.
     */
    private String meioPagto;
    private Spinner spBandeira;
    private Spinner spAdquirente;
    private EditText edtCnpjAdquirente;
    private TextView txtCnpjAdquirente;
    /**
     * Open balance from the SALDO_VENDA extra; it stays 0 when the intent has no extras.
     */
    private float saldo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pagto_marketplace);

        Bundle b = getIntent().getExtras();

        // Without extras, the sale id, total and balance keep their defaults.
        if (b != null) {
            idVenda = b.getInt("ID_VENDA");
            total = b.getString("TOTAL_VENDA");
            saldo = b.getFloat("SALDO_VENDA");
        }

        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2_1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        ((TextView) findViewById(R.id.total_valor)).setText(total);
        ((TextView) findViewById(R.id.saldo_valor)).setText(new Money(saldo).toString());

        View txtContinuar = findViewById(R.id.txt_continuar);
        // oneClick() gates the handler, so onClickPagtoOk runs only when that check returns true.
        txtContinuar.setOnClickListener(view -> {
            if (oneClick())
                onClickPagtoOk();
        });

        edtValor = (EditText) findViewById(R.id.edt_valor);
        // The money mask watcher is given the continue view as well as the field, and is attached
        // before the text is set so the initial balance passes through it.
        edtValor.addTextChangedListener(MoneyMaskFactory.getInstance(edtValor, txtContinuar));
        edtValor.setText(new Money(saldo).toString());
        edtValor.setSelection(edtValor.getText().length());

        ltCartao = (LinearLayout) findViewById(R.id.lt_cartao);
        ltCheque = (LinearLayout) findViewById(R.id.lt_cheque);

        txtSaldoValor = (TextView) findViewById(R.id.saldo_valor);
        edtNomeUsuario = (EditText) findViewById(R.id.edt_nome_usuario);
        edtCnpjMarketplace = (EditText) findViewById(R.id.edt_cnpj_marketplace);
        edtAutorizacao = (EditText) findViewById(R.id.edt_autorizacao);

        // Formats the marketplace CNPJ as typed; onClickPagtoOk strips the mask again with
        // CnpjCpfMask.unmask before checking the digits.
        edtCnpjMarketplace.addTextChangedListener(new CnpjCpfMask(
                "##.###.###/####-##", edtCnpjMarketplace));

        SimpleCursorAdapter formasPagtoAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner
                , PagamentosDB.listarFormasPagamentos()
                , new String[]{"NOME"}
                , new int[]{R.id.text1}, 0);
        Spinner s = (Spinner) findViewById(R.id.sp_meio_pagto);
        s.setAdapter(formasPagtoAdapter);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Cursor item = (Cursor) arg0.getItemAtPosition(arg2);
                // The row's "_id" is the method code; "CHQ" shows the check panel, "CRT" the card
                // panel, and any other code hides both.
                meioPagto = item.getString(item.getColumnIndex("_id"));
                if (meioPagto.equals("CHQ")) {
                    ltCheque.setVisibility(View.VISIBLE);
                    ltCartao.setVisibility(View.GONE);
                } else if (meioPagto.equals("CRT")) {
                    ltCheque.setVisibility(View.GONE);
                    ltCartao.setVisibility(View.VISIBLE);
                } else {
                    ltCheque.setVisibility(View.GONE);
                    ltCartao.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        edtCnpjAdquirente = (EditText) findViewById(R.id.edt_cnpj_adquirente);
        txtCnpjAdquirente = (TextView) findViewById(R.id.txt_cnpj_adquirente);

        edtAutorizacao = (EditText) findViewById(R.id.edt_autorizacao);

        SimpleCursorAdapter bandeirasAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner
                , PagamentosDB.listarBandeirasSefaz()
                , new String[]{"NOME"}
                , new int[]{R.id.text1}, 0);
        spBandeira = (Spinner) findViewById(R.id.sp_bandeira);
        spBandeira.setAdapter(bandeirasAdapter);

        SimpleCursorAdapter outrosAdqsAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner
                , PagamentosDB.listarOutrosAdquirentes()
                , new String[]{"NOME"}
                , new int[]{R.id.text1}, 0);
        spAdquirente = (Spinner) findViewById(R.id.sp_adquirente);
        spAdquirente.setAdapter(outrosAdqsAdapter);
        spAdquirente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // isShown() is false while the card panel is gone, so acquirer changes are ignored
                // unless a card payment is selected.
                if (ltCartao.isShown()) {
                    Cursor item = (Cursor) arg0.getItemAtPosition(arg2);
                    // id "0" means another acquirer, whose CNPJ must be typed
                    boolean outro = item.getString(item.getColumnIndex("_id")).equals("0");
                    edtCnpjAdquirente.setVisibility(outro ? View.VISIBLE : View.GONE);
                    txtCnpjAdquirente.setVisibility(outro ? View.VISIBLE : View.GONE);
                    if (outro) {
                        edtCnpjAdquirente.requestFocus();
                    } else {
                        edtAutorizacao.requestFocus();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        edtCnpjAdquirente.addTextChangedListener(new CnpjCpfMask(
                "##.###.###/####-##", edtCnpjAdquirente));

        // Focus starts on the marketplace CNPJ, the first field that onClickPagtoOk validates.
        edtCnpjMarketplace.requestFocus();

    }

    /**
     * Checks run in order: marketplace CNPJ, user name, then an amount equal to the balance. The
     * first failure shows a toast, moves focus to the offending field and stops.
     */
    private void onClickPagtoOk() {
        String cnpjMarketplace = CnpjCpfMask.unmask(edtCnpjMarketplace.getText().toString());
        String nomeUsuario = edtNomeUsuario.getText().toString().trim();
        String valorVenda = edtValor.getText().toString();
        String saldoVenda = txtSaldoValor.getText().toString();

        if (!Util.checkCNPJ(cnpjMarketplace)) {
            toastLong(R.string.cnpj_marketplace_erro);
            edtCnpjMarketplace.requestFocus();
        } else if (nomeUsuario.isEmpty()) {
            toastLong(R.string.nome_do_usuario_erro);
            edtNomeUsuario.requestFocus();
        } else {
            Money centsValor = new Money(valorVenda);
            Money centsSaldo = new Money(saldoVenda);
            // Partial payments are refused here: any difference from the balance, higher or lower,
            // is an error.
            if (centsValor.compareTo(centsSaldo) != 0) {
                toastLong(R.string.valor_erro);
                edtValor.requestFocus();
            } else {
                boolean registrouPagto;
                try {
                    if (meioPagto.equals("CRT")) {
                        String autorizacao = edtAutorizacao.getText().toString().trim();
                        // The card brand is the "_id" of the selected row in the brand spinner.
                        Cursor item = (Cursor) spBandeira.getItemAtPosition(spBandeira.getSelectedItemPosition());
                        String bandeira = item.getString(item.getColumnIndex("_id"));
                        item = (Cursor) spAdquirente.getItemAtPosition(spAdquirente.getSelectedItemPosition());
                        // The typed CNPJ field is visible only after the "0" row was picked while
                        // the card panel was shown, so its unmasked digits replace the spinner
                        // row's id in that case.
                        String adquirente = edtCnpjAdquirente.getVisibility() == View.VISIBLE ?
                                CnpjCpfMask.unmask(edtCnpjAdquirente.getText().toString())
                                : item.getString(item.getColumnIndex("_id"));
                        // Missing authorization code or acquirer stops the flow before anything is
                        // recorded.
                        if (autorizacao.equals("") || adquirente.equals("")) {
                            toastLong(R.string.cartao_erro);
                            edtAutorizacao.requestFocus();
                            return;
                        }
                        // The acquirer must pass the same CNPJ check as the marketplace, whether
                        // it was typed or came from the spinner id.
                        if (!Util.checkCNPJ(adquirente)) {
                            toastLong(R.string.cnpj_digitos);
                            edtCnpjAdquirente.requestFocus();
                            return;
                        }
                        List<PagamentosDB.AtributoPagamento> atributos = new ArrayList<PagamentosDB.AtributoPagamento>();
                        // The authorization code is left-padded with '0' to six characters, e.g.
                        // "1234" becomes "001234".
                        atributos.add(new PagamentosDB.AtributoPagamento("CAU", Util.padLeft(autorizacao, '0', 6)));
                        atributos.add(new PagamentosDB.AtributoPagamento("CAQ", adquirente));
                        atributos.add(new PagamentosDB.AtributoPagamento("CBD", bandeira));
                        atributos.add(new PagamentosDB.AtributoPagamento("QNM", "outros"));
                        registrouPagto = processarPagamento(idVenda, meioPagto, centsValor.toFloat(), atributos);
                    } else if (meioPagto.equals("CHQ")) {
                        String banco = ((EditText) findViewById(R.id.edt_banco)).getText().toString();
                        String agencia = ((EditText) findViewById(R.id.edt_agencia)).getText().toString();
                        String conta = ((EditText) findViewById(R.id.edt_conta)).getText().toString();
                        String numero = ((EditText) findViewById(R.id.edt_numero_cheque)).getText().toString();
                        // All four check fields are required; focus returns to the bank field
                        // whichever one is empty.
                        if (banco.equals("") || agencia.equals("") || conta.equals("") || numero.equals("")) {
                            toastLong(R.string.cheque_erro);
                            findViewById(R.id.edt_banco).requestFocus();
                            return;
                        }
                        List<PagamentosDB.AtributoPagamento> atributos = new ArrayList<PagamentosDB.AtributoPagamento>();
                        atributos.add(new PagamentosDB.AtributoPagamento("QBC", banco));
                        atributos.add(new PagamentosDB.AtributoPagamento("QAG", agencia));
                        atributos.add(new PagamentosDB.AtributoPagamento("QCT", conta));
                        atributos.add(new PagamentosDB.AtributoPagamento("QNM", numero));
                        registrouPagto = processarPagamento(idVenda, meioPagto, centsValor.toFloat(), atributos);
                    } else {
                        // Methods other than card and check are recorded without extra attributes.
                        registrouPagto = processarPagamento(idVenda, meioPagto, centsValor.toFloat(), null);
                    }
                } catch (Exception e) {
                    // A failure while recording aborts the flow, so the intermediary is never
                    // stored for an unrecorded payment.
                    e.printStackTrace();
                    toastLong(R.string.erro_pagamento);
                    abortarPagamento();
                    return;
                }
                try {
                    // The intermediary is stored after the payment call returns, whatever that
                    // call returned; a database error here also aborts the flow.
                    IntermediadoresDB.adicionarIntermediador(idVenda, cnpjMarketplace, nomeUsuario);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    toastLong(R.string.intermediador_erro);
                    abortarPagamento();
                    return;
                }

                if (registrouPagto) {
                    // The amount equals the balance, so the step advances with no partial flag and
                    // 0 remaining.
                    pagtoAvancar(false, this, idVenda, total, 0.0F);
                }

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result from a started activity closes this screen.
        finish();
    }

    /**
     * changeCursor(null) closes each spinner's current cursor before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        ((SimpleCursorAdapter) ((Spinner) findViewById(R.id.sp_meio_pagto)).getAdapter()).changeCursor(null);
        ((SimpleCursorAdapter) spBandeira.getAdapter()).changeCursor(null);
        ((SimpleCursorAdapter) spAdquirente.getAdapter()).changeCursor(null);
        super.onDestroy();
    }

}
