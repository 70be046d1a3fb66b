/*
 * Shows the sale's total and the balance still due, then sends the cashier to one payment-method
 * screen or, when nothing is due, straight on to the customer step. onCreate asks VendasDB for the
 * balance, sets the sale status to "PAG" and removes any intermediary, then setListeners wires
 * each method button to goNext, or card payment to onClickPagtoCar and goNextCartao. Both
 * forwarders copy the sale id, total, balance and the three emission flags into the next Intent
 * and finish this screen. A TextToSpeech engine created in setListeners reads the balance aloud,
 * and onDestroy shuts it down and dismisses any open card-app chooser.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.IntermediadoresDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.Util;

import java.util.Locale;

public class PagtoActivity extends ActivityDefault {

    /**
     * Sale id from the "ID_VENDA" extra; it stays 0 when the Intent carries no extras.
     */
    private int idVenda;
    /**
     * Total exactly as the caller formatted it; it is shown and forwarded unchanged and never
     * parsed here.
     */
    private String total;
    /**
     * Balance from VendasDB.calcularSaldoPagar: negative sends the cashier to the refund screen,
     * zero to the customer step, positive keeps this screen.
     */
    private float saldo;
    /**
     * Kept in a field so onDestroy can dismiss the chooser, because picking a row finishes the
     * activity while the dialog is still showing.
     */
    private Dialog dialog;
    private TextToSpeech textToSpeech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pagto);

        // recuperar id da venda e total
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idVenda = extras.getInt("ID_VENDA");
            total = extras.getString("TOTAL_VENDA");
            // When an NF-e is to be issued, the marketplace option is hidden so its listener can't
            // be reached.
            if(extras.getBoolean("EMISSAO_NFE",false)){
                findViewById(R.id.pagto_btn_marketplace).setVisibility(View.GONE);
            }
        }

        // mostrar total a pagar
        ((TextView) findViewById(R.id.total_valor)).setText(total);

        // calcular saldo
        saldo = VendasDB.calcularSaldoPagar(idVenda);
        // Neither redirect branch returns, so the balance label, status change and listener setup
        // below still run while the screen is already finishing.
        if (saldo < 0) { // estorno

            // goNext forwards the negative balance as "SALDO_VENDA" to the refund screen.
            Intent intent = new Intent(this, EstornoActivity.class);
            goNext(intent);

        } else if (saldo == 0) { // saldo quitado

            // A paid-off sale goes directly to the customer step; unlike goNext, this Intent
            // carries no "SALDO_VENDA" extra.
            Intent intent = new Intent(this, ClienteActivity.class);
            intent.putExtra("ID_VENDA", idVenda);
            intent.putExtra("TOTAL_VENDA", total);
            intent.putExtra("EMISSAO_SAT", getIntent().getBooleanExtra("EMISSAO_SAT", false));
            intent.putExtra("EMISSAO_NFE", getIntent().getBooleanExtra("EMISSAO_NFE", false));
            intent.putExtra("NOTA_INDISPONIVEL", getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false));
            startActivity(intent);
            finish();

        }

        ((TextView) findViewById(R.id.saldo_valor)).setText(new Money(saldo).toString());

        // volta status da venda para PAG
        VendasDB.alterarStatus(idVenda, "PAG");

        // remove o intermediador da venda, se houver
        try {
            // Above, the sale is put back to status "PAG" on every visit; an SQLiteException from
            // the intermediary removal is ignored so the screen still opens.
            IntermediadoresDB.removerIntermediador(idVenda);
        } catch (SQLiteException e) {
        }

        setListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // pagamentoProcessado is inherited from ActivityDefault and is cleared each time the
        // screen comes to the foreground, including right after onCreate.
        pagamentoProcessado = false;

    }

    private void setListeners() {

        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        // desabilitar pagto Cartão sem app de pagamento nem terminal Poynt ou Lio
        if (!Util.getAppPagamento(this) && !isPoyntTerminal() && !isLioTerminal()) {
            // Card payment needs a payment app or a Poynt or Lio terminal; a disabled button
            // receives no clicks, so the listener attached below then never fires.
            findViewById(R.id.pagto_btn_cartao).setEnabled(false);
        }

        findViewById(R.id.pagto_btn_cartao).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every button below runs its handler only when the inherited oneClick() returns
                // true.
                if (oneClick()) {
                    onClickPagtoCar();
                }
            }
        });

        findViewById(R.id.pagto_btn_dinheiro).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    onClickPagtoDin();
                }
            }
        });

        findViewById(R.id.pagto_btn_cheque).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    onClickPagtoChq();
                }
            }
        });

        findViewById(R.id.pagto_btn_outros_cartoes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    onClickPagtoCarOutros();
                }
            }
        });

        findViewById(R.id.pagto_btn_pix).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    onClickPagtoPix();
                }
            }
        });

        findViewById(R.id.pagto_btn_marketplace).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    onClickPagtoMarketplace();
                }
            }
        });

        // Funcionalidade de texto p/ voz
        findViewById(R.id.speak_value).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (oneClick()) {

                    // The spoken line joins the "saldo a pagar" label, the formatted balance and
                    // the question string; no space is inserted before the question text.
                    speak(getString(R.string.saldo_a_pagar) + ": " + new Money(saldo).toString() + getString(R.string.qual_pagamento));
                }
            }
        });

        textToSpeech = new TextToSpeech(getBaseContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Tries the app locale first and falls back to US English when its voice data
                    // is missing or unsupported; a failed init leaves the language unset.
                    int ret = textToSpeech.setLanguage(Util.locale);

                    if (ret == TextToSpeech.LANG_MISSING_DATA || ret == TextToSpeech.LANG_NOT_SUPPORTED) {
                        textToSpeech.setLanguage(Locale.US);
                    }
                }

            }
        });
    }

    /**
     * Passes the sale to the chosen method screen; finish() removes this screen from the back
     * stack.
     */
    private void goNext(Intent intent) {
        intent.putExtra("ID_VENDA", idVenda);
        intent.putExtra("TOTAL_VENDA", total);
        intent.putExtra("SALDO_VENDA", saldo);
        intent.putExtra("EMISSAO_SAT", getIntent().getBooleanExtra("EMISSAO_SAT", false));
        intent.putExtra("EMISSAO_NFE", getIntent().getBooleanExtra("EMISSAO_NFE", false));
        intent.putExtra("NOTA_INDISPONIVEL", getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false));

        startActivity(intent);
        finish();
    }

    /**
     * Same extras as goNext plus "nameAppPagto", which holds either a key from the chooser ("bin",
     * "sumup", "vero", "mercPago") or the value of Util.nameAppPagamento.
     */
    private void goNextCartao(Intent intent, String sourceApp) {
        intent.putExtra("ID_VENDA", idVenda);
        intent.putExtra("TOTAL_VENDA", total);
        intent.putExtra("SALDO_VENDA", saldo);
        intent.putExtra("EMISSAO_SAT", getIntent().getBooleanExtra("EMISSAO_SAT", false));
        intent.putExtra("EMISSAO_NFE", getIntent().getBooleanExtra("EMISSAO_NFE", false));
        intent.putExtra("NOTA_INDISPONIVEL", getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false));
        intent.putExtra("nameAppPagto", sourceApp);
        startActivity(intent);
        finish();
    }

    private void onClickPagtoCar() {

        // With two or more card apps configured, a chooser dialog is shown; with fewer,
        // PagtoCarActivity opens at once with the app named by Util.nameAppPagamento.
        if (Util.contApps(this) >= 2) {

            dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_cartao);

            // Only rows whose Util flag is true are made visible and clickable, and each row
            // passes its own fixed key to goNextCartao.
            if (Util.getBin(this)) {
                dialog.findViewById(R.id.layoutBin).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.layoutBin).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goNextCartao(new Intent(PagtoActivity.this, PagtoCarActivity.class), "bin");
                    }
                });
            }

            if (Util.getSumup(this)) {
                dialog.findViewById(R.id.layoutSumup).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.layoutSumup).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goNextCartao(new Intent(PagtoActivity.this, PagtoCarActivity.class), "sumup");
                    }
                });
            }

            if (Util.getVero(this)) {
                dialog.findViewById(R.id.layoutVero).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.layoutVero).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goNextCartao(new Intent(PagtoActivity.this, PagtoCarActivity.class), "vero");
                    }
                });

            }

            if (Util.getMercPago(this)) {
                dialog.findViewById(R.id.layoutMercPago).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.layoutMercPago).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goNextCartao(new Intent(PagtoActivity.this, PagtoCarActivity.class), "mercPago");
                    }
                });

            }

            // The dialog is not dismissed when a row is chosen; the row finishes the activity, and
            // onDestroy then dismisses it.
            dialog.show();
        } else {
            goNextCartao(new Intent(PagtoActivity.this, PagtoCarActivity.class), Util.nameAppPagamento(this));
        }

    }

    private void onClickPagtoDin() {
        Intent intent = new Intent(this, PagtoDinActivity.class);
        goNext(intent);
    }

    private void onClickPagtoChq() {
        Intent intent = new Intent(this, PagtoChqActivity.class);
        goNext(intent);
    }

    private void onClickPagtoCarOutros() {
        Intent intent = new Intent(this, PagtoCarOutrosActivity.class);
        goNext(intent);
    }

    private void onClickPagtoPix() {
        Intent intent = new Intent(this, PagtoPixActivity.class);
        goNext(intent);
    }

    private void onClickPagtoMarketplace() {
        Intent intent = new Intent(this, PagtoMarketplace.class);
        goNext(intent);
    }

    private void speak(String text) {

        // API 21 and later use the four-argument speak; QUEUE_FLUSH drops any phrase still
        // playing, so a repeated tap restarts the message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the chooser window from outliving the activity after finish().
        if (dialog != null)
            dialog.dismiss();

        if (textToSpeech != null) {
            // Releases the speech engine created in setListeners.
            textToSpeech.shutdown();
        }
    }
}
