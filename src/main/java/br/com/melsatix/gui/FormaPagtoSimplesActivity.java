/*
 * Lets the user choose card or Pix payment, with each button opening its own payment screen when
 * oneClick() allows it. The card button is enabled only when Util.getAppPagamento(this),
 * isPoyntTerminal() or isLioTerminal() is true.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import br.com.melsatix.R;
import br.com.melsatix.util.Util;

public class FormaPagtoSimplesActivity extends ActivityDefault {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pagto_simples);

        setListeners();
    }

    private void setListeners(){
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        // Taps on the background areas hide the soft keyboard.
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);

        final View botaoCartao = findViewById(R.id.pagto_btn_cartao);
        final View botaoPix = findViewById(R.id.pagto_btn_pix);

        botaoCartao.setOnClickListener(v -> {
            // The next screen opens only when oneClick() returns true.
            if (oneClick()) {
                startActivity(new Intent(FormaPagtoSimplesActivity.this, PagtoSimplesActivity.class));
            }
        });

        botaoPix.setOnClickListener(v -> {
            if (oneClick()) {
                startActivity(new Intent(FormaPagtoSimplesActivity.this, PagtoPixSimplesActivity.class));
            }
        });

        // This is checked once at setup, so it does not change while the screen stays open.
        botaoCartao.setEnabled(Util.getAppPagamento(this) || isPoyntTerminal() || isLioTerminal());
    }
}
