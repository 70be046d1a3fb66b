/*
 * Starts a Pix payment for a sale by choosing a registered Pix key and an amount no larger than
 * the open balance, then hands both to the QR code screen. If no key exists, a registration panel
 * is shown instead. Returning from key registration rebuilds the key spinner and closes its
 * previous cursor. The sale id, total and invoice-issuing flags from the incoming intent are
 * passed on to the QR code screen, and this screen finishes.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ChavesPixDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.MoneyMaskFactory;

public class PagtoPixActivity extends ActivityDefault {
    /**
     * Intent extra keys read by the QR code screen: a plain-payment flag, the amount, the balance
     * and the chosen key id.
     */
    public static final String PAGTO_SIMPLES = "PAGTO_SIMPLES";
    public static final String VENDA_PAGTO = "VENDA_PAGTO";
    public static final String VENDA_SALDO = "VENDA_SALDO";
    public static final String ID_CHAVE = "ID_CHAVE";

    /**
     * Request code for key registration; its result reloads the view instead of closing the
     * screen.
     */
    public static final int REQUEST_CODE_CAD_CHAVE = 555;

    private ScrollView div2;
    private LinearLayout div2_2;
    private int idVenda;
    private String total;
    private EditText dinheiroValor;
    private TextView saldoValor;
    private Spinner chavePixSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pagto_pix);

        setListeners();
        configView();
    }

    private void setListeners() {
        // Besides wiring listeners, this reads the sale extras, which onClickPagtoPixOk forwards
        // later.
        idVenda = getIntent().getExtras().getInt("ID_VENDA");
        total = getIntent().getExtras().getString("TOTAL_VENDA");

        ((TextView) findViewById(R.id.total_valor)).setText(total);

        float saldo = getIntent().getExtras().getFloat("SALDO_VENDA");

        saldoValor = (TextView) findViewById(R.id.saldo_valor);
        saldoValor.setText(new Money(saldo).toString());

        View pagtoContinuar = findViewById(R.id.pagto_pix_continuar);
        pagtoContinuar.setOnClickListener(view -> {
            if (oneClick())
                onClickPagtoPixOk();
        });

        View cadastrarChave = findViewById(R.id.cadastrar_chave);
        cadastrarChave.setOnClickListener(view -> {
            if (oneClick())
                onClickCadastrarChave();
        });

        dinheiroValor = (EditText) findViewById(R.id.item_valor);
        // The mask watcher is attached before setText, so the initial balance is formatted by it.
        dinheiroValor.addTextChangedListener(MoneyMaskFactory.getInstance(dinheiroValor, pagtoContinuar));
        dinheiroValor.setText(new Money(saldo).toString());
        dinheiroValor.setSelection(dinheiroValor.getText().length());

        div2 = (ScrollView) findViewById(R.id.div2);
        div2_2 = (LinearLayout) findViewById(R.id.div2_2);

        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2_1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);
        div2.setOnClickListener(clickHideKeyboard);
    }

    /* shows the key selection when keys exist, otherwise the key registration panel */
    private void configView() {
        // Shows the key spinner when at least one key is stored; otherwise only the registration
        // panel is shown and the spinner is left unassigned.
        if (ChavesPixDB.contar() > 0) {
            setAdapterSpinner();
            div2.setVisibility(View.VISIBLE);
            div2_2.setVisibility(View.GONE);
        } else {
            div2.setVisibility(View.GONE);
            div2_2.setVisibility(View.VISIBLE);
        }
    }

    private void setAdapterSpinner() {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_spinner,
                ChavesPixDB.listar(null), new String[]{"DESCRICAO"}, new int[]{R.id.text1}, 0);
        chavePixSpinner = (Spinner) findViewById(R.id.chave_pix_spinner);
        // The previous adapter is kept so that its cursor can be closed once the new one is in
        // place; this matters when keys are reloaded after a registration.
        Object adapterAnterior = chavePixSpinner.getAdapter();
        chavePixSpinner.setAdapter(adapter);
        if (adapterAnterior instanceof SimpleCursorAdapter)
            ((SimpleCursorAdapter) adapterAnterior).changeCursor(null);
    }

    private void onClickCadastrarChave() {
        startActivityForResult(new Intent(this, CadastroChavePixActivity.class), REQUEST_CODE_CAD_CHAVE);
    }

    private void onClickPagtoPixOk() {
        Cursor chaveSelecionada = (Cursor) chavePixSpinner.getItemAtPosition(chavePixSpinner.getSelectedItemPosition());
        // The key id is the "_id" column of the selected spinner row.
        String idChave = chaveSelecionada.getString(chaveSelecionada.getColumnIndex("_id"));
        String valorVendaStr = dinheiroValor.getText().toString();
        String saldoStr = saldoValor.getText().toString();

        Money valorVenda = new Money(valorVendaStr);
        Money saldo = new Money(saldoStr);

        // Only amounts above the balance are rejected, so a partial Pix payment is allowed.
        if (valorVenda.compareTo(saldo) > 0) {
            toastLong(R.string.valor_maior_saldo);
            return;
        }

        Intent it = new Intent(this, QrCodePixActivity.class);
        it.putExtra(ID_CHAVE, idChave);
        // Amount and balance are passed as the displayed masked strings, not as numbers.
        it.putExtra(VENDA_PAGTO, valorVendaStr);
        it.putExtra(VENDA_SALDO, saldoStr);
        // false marks this as a payment tied to a sale rather than a plain payment.
        it.putExtra(PAGTO_SIMPLES, false);
        it.putExtra("ID_VENDA", idVenda);
        it.putExtra("TOTAL_VENDA", total);
        // Invoice flags are copied from this screen's own intent, defaulting to false when absent.
        it.putExtra("EMISSAO_SAT", getIntent().getBooleanExtra("EMISSAO_SAT", false));
        it.putExtra("EMISSAO_NFE", getIntent().getBooleanExtra("EMISSAO_NFE", false));
        it.putExtra("NOTA_INDISPONIVEL", getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false));
        startActivity(it);
        // Finishes so that going back from the QR code screen does not return here.
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // After key registration, configView runs again, so a newly added key is listed; any other
        // result closes the screen.
        if (requestCode == REQUEST_CODE_CAD_CHAVE) {
            configView();
        } else finish();
    }

    @Override
    protected void onDestroy() {
        // The spinner is only assigned when keys existed at some point, hence the null check
        // before closing its cursor.
        if (chavePixSpinner != null && chavePixSpinner.getAdapter() instanceof SimpleCursorAdapter)
            ((SimpleCursorAdapter) chavePixSpinner.getAdapter()).changeCursor(null);
        super.onDestroy();
    }
}
