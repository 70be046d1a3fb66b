/*
 * Gathers the ways to obtain or install a certificate behind six buttons. They lead to a
 * questionnaire in BanrisulFluxoActivity, web pages in WebViewActivity, and the MelsatixActivity,
 * SolutiActivity and BanrisulActivity screens. When Util reports a POS Android terminal without
 * Wi-Fi, every button only shows a toast, and on creation a non-cancelable dialog sends the user
 * to Wi-Fi settings. Creation also checks the current company's issuer names and may open
 * EmissorCadastroActivity. A RESULT_OK from any child started for a result finishes this screen.
 */
package br.com.melsatix.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.util.Util;

public class CertificadoActivity extends ActivityDefault {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificado);
        setListeners();
        // verificarLength may start EmissorCadastroActivity and the Wi-Fi dialog may still be
        // shown on this same creation, since neither step stops the other.
        verificarLength();

        if (Util.isPOSAndroidTerminal() && !Util.isConnectedWifi(this)) {
            dialog();
        }
    }

    private void setListeners() {

        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        // Each listener repeats the same Wi-Fi guard at click time, so a connection made after the
        // dialog unblocks the buttons without recreating the screen.
        findViewById(R.id.ajuda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    if (Util.isPOSAndroidTerminal() && !Util.isConnectedWifi(CertificadoActivity.this)) {
                        toastLong("Para prosseguir é necessário uma conexão WI-FI.");
                    } else {
                        Intent intent = new Intent(CertificadoActivity.this, BanrisulFluxoActivity.class);
                        // Starts the questionnaire at its first page. It is not started for a
                        // result, so the questionnaire's final RESULT_OK never reaches this
                        // screen.
                        intent.putExtra(BanrisulFluxoActivity.PAGE, BanrisulFluxoActivity.PAGE_Q1);
                        startActivity(intent);
                    }
                }
            }
        });

        findViewById(R.id.cadastre_melsatix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    if (Util.isPOSAndroidTerminal() && !Util.isConnectedWifi(CertificadoActivity.this)) {
                        toastLong("Para prosseguir é necessário uma conexão WI-FI.");
                    } else {
                        Intent banricard = new Intent(CertificadoActivity.this, WebViewActivity.class);
                        banricard.putExtra("URL_EXTRA", "https://www.cadastro.example/Home/Web");
                        startActivity(banricard);
                    }
                }
            }
        });
        findViewById(R.id.instale_melsatix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    if (Util.isPOSAndroidTerminal() && !Util.isConnectedWifi(CertificadoActivity.this)) {
                        toastLong("Para prosseguir é necessário uma conexão WI-FI.");
                    } else {
                        // Started for a result, so a RESULT_OK from this screen finishes
                        // CertificadoActivity through onActivityResult.
                        startActivityForResult(new Intent(CertificadoActivity.this, MelsatixActivity.class), 1);
                    }
                }
            }
        });
        findViewById(R.id.cadastre_soluti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    if (Util.isPOSAndroidTerminal() && !Util.isConnectedWifi(CertificadoActivity.this)) {
                        toastLong("Para prosseguir é necessário uma conexão WI-FI.");
                    } else {
                        Intent soluti = new Intent(CertificadoActivity.this, WebViewActivity.class);
                        soluti.putExtra("URL_EXTRA", getString(R.string.soluti_url));
                        startActivity(soluti);
                    }
                }
            }
        });
        findViewById(R.id.instale_soluti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    if (Util.isPOSAndroidTerminal() && !Util.isConnectedWifi(CertificadoActivity.this)) {
                        toastLong("Para prosseguir é necessário uma conexão WI-FI.");
                    } else {
                        startActivityForResult(new Intent(CertificadoActivity.this, SolutiActivity.class), 1);
                    }
                }
            }
        });
        findViewById(R.id.acesse_banrisul).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    if (Util.isPOSAndroidTerminal() && !Util.isConnectedWifi(CertificadoActivity.this)) {
                        toastLong("Para prosseguir é necessário uma conexão WI-FI.");
                    } else {
                        startActivity(new Intent(CertificadoActivity.this, BanrisulActivity.class));
                    }
                }
            }
        });

        // Hidden on every creation, after all listeners are attached.
        findViewById(R.id.ltSoluti).setVisibility(View.GONE);
    }

    /**
     * Opens the issuer editor when either name is longer than 60 characters, for example a
     * 61-character corporate name. Nothing happens if either column is null or no row exists for
     * Util.idEmpresa.
     */
    private void verificarLength() {
        Cursor emissorCursor = EmissoresDB.obter(Util.idEmpresa);

        if (emissorCursor.moveToFirst()) {
            String razaoSocial = emissorCursor.getString(emissorCursor.getColumnIndex("RAZAO_SOCIAL"));
            String nomeFantasia = emissorCursor.getString(emissorCursor.getColumnIndex("NOME_FANTASIA"));
            if (razaoSocial != null && nomeFantasia != null && (razaoSocial.length() > 60 || nomeFantasia.length() > 60)) {
                startActivityForResult(new Intent(this, EmissorCadastroActivity.class), 1);
            }
        }
        emissorCursor.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The only button opens the system Wi-Fi settings, since the dialog cannot be cancelled. The
     * connection is checked again only when a button is pressed.
     */
    private void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CertificadoActivity.this);
        builder.setTitle("Atenção");
        builder.setCancelable(false);
        builder.setMessage("Instalação de certificado requer uma conexão WI-FI");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
