/*
 * Shows a PIX QR code for the key chosen by the caller, together with the amount to pay, and lets
 * the user cancel or confirm through a yes/no dialog. onCreate reads the intent extras in
 * setListeners before popularCampos formats the amount and loads the key, so that call order must
 * be kept. Confirming runs pagar, which either just finishes for a simple payment or records a PIX
 * payment on the sale and moves on with the remaining balance. The dialog field holds at most one
 * open dialog, and onDestroy dismisses it.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ChavesPixDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.Util;

public class QrCodePixActivity extends ActivityDefault {

	private TextView txtPagto, txtDescricaoChave;
    private ImageView imgQrCode;
	private Dialog dialog;
	private String saldo, pagto;
	/**
	 * Set from the PAGTO_SIMPLES extra; when true, no sale is touched, and cancelling or
	 * confirming only shows a message and leaves the screen.
	 */
	private boolean pagtoSimples;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qrcode_pix);
		setListeners();
		popularCampos();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		if (dialog != null) {

			dialog.dismiss();
			dialog = null;
		}
	}

	private void setListeners() {

		imgQrCode = (ImageView) findViewById(R.id.img_qrcode);
		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2_1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

		findViewById(R.id.titlebar_menu).setOnClickListener(
				v -> {

                        if (oneClick()) {

                            onClickCancelar();
                        }
		        });

		findViewById(R.id.titlebar_title).setOnClickListener(
				v -> {

                        if (oneClick()) {

                            onClickCancelar();
                        }
				});

		txtDescricaoChave  = (TextView) findViewById(R.id.txtDescricaoChave);
		txtPagto  = (TextView) findViewById(R.id.txtPagto);

		findViewById(R.id.btn_cancelar).setOnClickListener(
				v -> {

                        if (oneClick()) {

                            onClickCancelar();
                        }
				});

		findViewById(R.id.btn_confirmar).setOnClickListener(
                v -> {

                        if (oneClick()) {

                            onClickConfirmar();
                        }
                    });


		// Both amounts arrive as strings and become Money only when shown or paid; saldo is read
		// only by pagar.
		saldo = getIntent().getStringExtra("VENDA_SALDO");
		pagto = getIntent().getStringExtra("VENDA_PAGTO");

		pagtoSimples = getIntent().getBooleanExtra("PAGTO_SIMPLES", false);
	}

	private void popularCampos() {

		txtPagto.setText(new Money(pagto).toString());

		// A missing or empty ID_CHAVE becomes 0, and a non-numeric value throws here.
		String id = getIntent().getExtras().getString("ID_CHAVE");
		int idChave = id!=null && id.length()>0?Integer.parseInt(id):0;

        Cursor c = ChavesPixDB.obter(idChave);
		// If no key row is found, the description and image stay empty.
		if (c.moveToFirst()) {

            txtDescricaoChave.setText(c.getString(c.getColumnIndex("DESCRICAO")));

            String content = c.getString(c.getColumnIndex("CONTEUDO"));

            // The QR bitmap is built off the UI thread and set back on it. content is already a
            // local string, so closing the cursor below does not affect the thread. A null bitmap
            // shows an error toast and closes the screen.
            new Thread(() -> {

                Bitmap b = Util.createBitmapQrCode(content);

                runOnUiThread(() -> {

                    if(b == null) {

                        toastLong("Falha ao criar QR Code.");

                        finish();
                    }
                    else {

                        imgQrCode.setImageBitmap(b);
                    }
                });

            }).start();
        }

		c.close();
	}

	private void onClickCancelar() {

		// Dismisses any dialog still open before the reference is replaced, so onDestroy has only
		// the latest one to close.
		if (dialog != null)
			dialog.dismiss();

		dialog = new Dialog(QrCodePixActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.show();

		((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(getResources().getString(R.string.cancelar_pagto));

		dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(
				v -> {

                        if(oneClick()) {

                            dialog.dismiss();
                        }
                    });

		dialog.findViewById(R.id.dialog_btn_ok).setOnClickListener(
		        v -> {

                        if(oneClick()) {

                            if (pagtoSimples) {

                                toastLong(R.string.pagamento_cancelado);
                            }

                            dialog.dismiss();

                            onBackPressed();
                        }
                 });
	}

	private void onClickConfirmar() {

		if (dialog != null)
			dialog.dismiss();

		dialog = new Dialog(QrCodePixActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.show();

		((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(getResources().getString(R.string.confirmar_pagto, txtPagto.getText().toString()));

		dialog.findViewById(R.id.dialog_btn_negative).setBackground(Util.getDrawableById(R.drawable.button_red, getApplicationContext()));
		dialog.findViewById(R.id.dialog_btn_ok).setBackground(Util.getDrawableById(R.drawable.button_green, getApplicationContext()));

		dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(
				v -> {

                    if (oneClick()) {

                        dialog.dismiss();
                    }
                });

		dialog.findViewById(R.id.dialog_btn_ok).setOnClickListener(
				v -> {

                    if (oneClick()) {

                        dialog.dismiss();

                        pagar();
                    }
                });
	}

	private void pagar() {

		if (pagtoSimples) {

			toastLong(R.string.pagamento_concluido);
			finish();
		}
		else {

			int idVenda = getIntent().getExtras().getInt("ID_VENDA");
			String total = getIntent().getExtras().getString("TOTAL_VENDA");

			Money m_pagto = new Money(pagto);
			Money m_saldo = new Money(saldo);

			// cmp < 0 means the payment is smaller than the balance. E.g. saldo 100 and pagto 40
			// give cmp < 0 and pass 60 as the remainder, while equal amounts pass 0.
			int cmp = m_pagto.compareTo(m_saldo);
			try {

				// pagtoAvancar runs only when processarPagamento returns true; an exception from
				// either shows erro_pagamento and calls abortarPagamento.
				if (processarPagamento(idVenda, "PIX", m_pagto.toFloat(), null)) {

					pagtoAvancar(cmp < 0, this, idVenda, total, m_saldo.add(m_pagto.negate()).toFloat());
				}
			}
			catch (Exception e) {

				e.printStackTrace();
				toastLong(R.string.erro_pagamento);
				abortarPagamento();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from an activity started here, success or not, also closes this screen.
		finish();
	}
}
