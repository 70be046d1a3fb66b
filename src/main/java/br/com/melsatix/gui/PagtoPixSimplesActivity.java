/*
 * Lets the user pick a stored PIX key and enter an amount, then opens QrCodePixActivity with the
 * key id, the amount text and a simple-payment flag, and closes itself. configView shows the key
 * panel (div2) only when ChavesPixDB holds at least one key; otherwise it shows div2_2 with the
 * register-key button. That button launches key registration under request 555, and its result
 * re-runs configView so a new key appears. The spinner is backed by a database cursor, which is
 * released whenever its adapter is replaced and when the activity is destroyed.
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

import br.com.melsatix.R;
import br.com.melsatix.db.ChavesPixDB;
import br.com.melsatix.util.MoneyMaskFactory;

public class PagtoPixSimplesActivity extends ActivityDefault {

    private Spinner chavePixSpinner;
    private EditText dinheiroValor;

    private ScrollView div2;
    private LinearLayout div2_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagto_pix_simples);

        setListeners();

        configView();

    }

    private void setListeners() {

        View view = findViewById(R.id.pagto_pix_continuar);
        view.setOnClickListener(view1 -> {
            if (oneClick()) {
                onClickPagtoPixOk();
            }
        });

        View view2 = findViewById(R.id.cadastrar_chave);
        view2.setOnClickListener(view1 -> {
            if (oneClick()) {
                onClickCadastrarChave();
            }
        });

        dinheiroValor = (EditText) findViewById(R.id.item_valor);
        // The mask listener gets the continue button as well as the amount field.
        dinheiroValor.addTextChangedListener(MoneyMaskFactory.getInstance(dinheiroValor, view));

        div2 = findViewById(R.id.div2);
        div2_2 = findViewById(R.id.div2_2);

        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2_1).setOnClickListener(clickHideKeyboard);
        div2.setOnClickListener(clickHideKeyboard);
    }

    private void configView() {
        // With zero keys the spinner is never looked up, so chavePixSpinner stays null until a key
        // exists.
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
        String[] from = {"DESCRICAO"};
        int[] to = {R.id.text1};

        // DESCRICAO is shown in text1 for each row. CursorAdapter needs an "_id" column in the
        // cursor from listar(null), and onClickPagtoPixOk reads that same column.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_spinner, ChavesPixDB.listar(null), from, to, 0);

        chavePixSpinner = (Spinner) findViewById(R.id.chave_pix_spinner);
        // The old adapter is kept until the new one is set so its cursor can then be closed.
        // changeCursor(null) closes the previous cursor, which matters when configView runs again
        // after a registration.
        Object adapterAnterior = chavePixSpinner.getAdapter();
        chavePixSpinner.setAdapter(adapter);
        if (adapterAnterior instanceof SimpleCursorAdapter)
            ((SimpleCursorAdapter) adapterAnterior).changeCursor(null);
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor of the last adapter. The null check covers the case where no key ever
        // existed.
        if (chavePixSpinner != null && chavePixSpinner.getAdapter() instanceof SimpleCursorAdapter)
            ((SimpleCursorAdapter) chavePixSpinner.getAdapter()).changeCursor(null);
        super.onDestroy();
    }

    private void onClickCadastrarChave() {
        startActivityForResult(new Intent(this, CadastroChavePixActivity.class), 555);
    }

    private void onClickPagtoPixOk() {
        // With a cursor adapter the item is the shared cursor moved to the selected row, so it
        // must be read before anything else moves it.
        Cursor cursor = (Cursor) chavePixSpinner.getItemAtPosition(chavePixSpinner.getSelectedItemPosition());

        String idChavePix = cursor.getString(cursor.getColumnIndex("_id"));
        Intent it = new Intent(this, QrCodePixActivity.class);
        it.putExtra("ID_CHAVE", idChavePix);
        it.putExtra("PAGTO_SIMPLES", true);
        // The amount goes out as the masked text, unparsed.
        it.putExtra("VENDA_PAGTO", dinheiroValor.getText().toString());

        startActivity(it);

        // Finishing here means leaving the QR screen does not come back to this form.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the registration request refreshes the panels; a result for any other request code
        // closes the screen.
        if (requestCode == 555) {
            configView();
        } else {
            finish();
        }
    }
}
