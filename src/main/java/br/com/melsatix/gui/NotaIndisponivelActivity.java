/*
 * Shown after a sale is finished when no fiscal note is available: it closes the sale, creates a
 * note record, and offers buttons to go home, email the receipt, or print it. setListeners does
 * the database work and wires the buttons, then runs two one-off side tasks: deducting stock and
 * sending the sale in the background. Two static flags guard those tasks, so they run once until
 * resetValues clears them. The email path writes a PDF into the shared file field. One print path
 * writes a PNG into the same field, and onDestroy deletes whichever file was last generated.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Util;

import cielo.sdk.order.PrinterListener;
import cielo.sdk.printer.PrinterManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class NotaIndisponivelActivity extends ActivityDefault {
	/**
	 * Set from NotasFiscaisDB.gerar in setListeners; the email and print paths use it to rebuild
	 * the receipt text.
	 */
	private int idNotaFiscal;
	private Dialog dialog;
	/**
	 * Holds the most recently generated PDF (email) or PNG (printing); each new generation
	 * overwrites it, and onDestroy deletes it.
	 */
	private File file;
	
	private PrinterManager printerManager;
	private PrinterListener printerListener;

	/**
	 * Static, so the value outlives this activity instance; if resetValues is not called before
	 * the next sale, stock deduction and sending are skipped for it.
	 */
	public static boolean soldItemsUpdated;
	public static boolean sentSale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nota_indisponivel);
		// setListeners is not only wiring: every time onCreate runs it changes the sale status and
		// generates a note record.
		setListeners();

		if (isLio2Terminal())
			inicializarLio2();
		
		Bundle bdl = getIntent().getExtras();
		// When there are no extras the label is set to an empty string.
		String vl = bdl != null ? bdl.getString("TOTAL_VENDA") : "";
		((TextView) findViewById(R.id.compra_valor)).setText(vl);
	}
	
	@Override
	public void onBackPressed() {
		// Back always returns to MainActivity, clearing activities above it, rather than to the
		// previous screen.
		onClickInicio();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();
		if (file != null)
			file.delete();
	}

	private void setListeners() {
		Bundle bdl = getIntent().getExtras();
		// Falls back to 0 when the intent has no extras.
		int idVenda = bdl != null ? bdl.getInt("ID_VENDA") : 0;
		VendasDB.alterarStatus(idVenda, "FIM");
		idNotaFiscal = NotasFiscaisDB.gerar(idVenda, "NFEX", "1");
		
		TextView txt = (TextView) findViewById(R.id.imprimir);
		// The print button is enabled only on the two terminal types its click handler can serve,
		// checked in the same order.
		txt.setEnabled(isLio2Terminal() || Util.isPOSAndroidTerminal());

		findViewById(R.id.home_btn_inicio).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (oneClick()) 
							onClickInicio();
					}
				});
		
		findViewById(R.id.enviar_venda).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (oneClick()) 
							onClickEnviarVenda();
					}
				});
		
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick()) {
					if (isLio2Terminal()) {
						imprimirLioV2();
					} else if (Util.isPOSAndroidTerminal()) {
						imprimirPosAndroid();
					}
				}
			}
		});
		
		if (!soldItemsUpdated) 
			updateItensVendidos(idVenda);
		if (!sentSale) 
			sendSale();
	}
	
	private void inicializarLio2() {
		printerManager = new PrinterManager(this);

		printerListener = new PrinterListener() {
			@Override
			public void onWithoutPaper() {
				toastLong(getString(R.string.lioSemPapel));
			}

			@Override
			public void onPrintSuccess() {
				toastLong(getString(R.string.lioSucesso));
			}

			@Override
			public void onError(Throwable throwable) {
				toastLong(getString(R.string.lioErro));
			}
		};
	}
	
	private void onClickInicio() {
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	private void onClickEnviarVenda() {
		Cursor c2 = NotasFiscaisDB.obter(idNotaFiscal);
		// Assumes the note row exists; the cursor is read without checking moveToFirst.
		c2.moveToFirst();
		int idEmpresa = c2.getInt(c2.getColumnIndex("ID_EMPRESA"));
		String dtEmissao = c2.getString(c2.getColumnIndex("DT_EMISSAO"));
		String email = c2.getString(c2.getColumnIndex("C_EMAIL"));
		c2.close();
		
		Cursor c3 = EmissoresDB.obter(idEmpresa);
		c3.moveToFirst();
		final String razaoSocial = c3.getString(c3.getColumnIndex("RAZAO_SOCIAL"));
		c3.close();
		
		String de;
		// Converts the stored emission timestamp to day/month/year with time, plus a trailing
		// period; any parse failure falls back to the fixed text.
		try {
			de = DateFormat.format("dd/MM/yyyy kk:mm:ss", 
					new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Util.locale).parse(dtEmissao)).toString() + ".";
		} catch (Exception ex) {
			de = "(Falha ao obter data).";
		}
		String msgEmail = "Prezado cliente.<br>Seguem em anexo documentos eletrônicos referentes à sua compra em " + de;
		msgEmail += "<br><br><br>Atenciosamente,<br>" + razaoSocial + ".";

		String danfe = "";
		try {
			danfe = Danfe.danfeRascunhoEnviar(idNotaFiscal, true);
			// The PDF is kept in file so the send button can attach it; if it cannot be built, a
			// toast is shown and the dialog never opens.
			file = createPdfFile(danfe.split("\n"), "NFEX", null);
		} catch (Exception ex) {
			toastLong(R.string.danfe_falha);
			return;
		}
		
		// The HTML markup is turned into plain text before being passed to Util.sendMail.
		final String msgEmailFin = Util.fromHtml(msgEmail).toString();
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_email);
		((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.enviar_venda_para);
		((EditText) dialog.findViewById(R.id.dialog_edit_desc)).setText(email);
		
		dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (oneClick()) {
							dialog.dismiss();
						}
					}
				});
		dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (oneClick()) {
							// Uses whatever address the user typed, which starts pre-filled with
							// the note's stored email.
							String email = ((TextView) dialog.findViewById(R.id.dialog_edit_desc)).getText().toString();
							Util.sendMail(NotaIndisponivelActivity.this, email, razaoSocial, msgEmailFin, file);
							dialog.dismiss();
						}
					}
				});
		dialog.show();
	}

	public static void resetValues() {
		soldItemsUpdated = false;
		sentSale = false;
	}

	private void updateItensVendidos(int idVenda) {
		try {
			// The flag is set before the work starts, so a failure is not retried. Exceptions are
			// swallowed, and rows already processed stay deducted.
			soldItemsUpdated = true;
			Cursor cur = VendasDB.obterQtde(false, idVenda);
			while (cur.moveToNext()) {
				String cdProduto = cur.getString(cur.getColumnIndex("CD_PRODUTO"));
				float qtde = cur.getFloat(cur.getColumnIndex("QTDE"));
				float qtdeEstoque = ProdutosDB.obterQtdeEstoque(cdProduto);
				// New stock is the current stock minus the sold quantity; for example, 10 in stock
				// minus 2.5 sold leaves 7.5.
				ProdutosDB.alterarQtdeEstoque(cdProduto, (qtdeEstoque - qtde));
			}
			cur.close();
		} catch (Exception ex) {}
	}

	private void imprimirLioV2() {
		try {
			HashMap<String, Integer> config = new HashMap<String, Integer>();
			// Must run first so that file points to the freshly rendered PNG that decodeFile reads
			// below.
			montarImg(); 
	        config.put("key_attributes_align", 2);
	        Bitmap img = BitmapFactory.decodeFile(file.getAbsolutePath());
	        printerManager.printImage(img, config, printerListener);
	        toastLong(getString(R.string.lioImprimindo));
		} catch (Exception ex) {
			toastLong(getString(R.string.lioErro));
		}
	}

	private void imprimirPosAndroid() {
		try {
			String[] danfeSplit = Danfe.danfeRascunhoEnviar(idNotaFiscal, false).split("\n");
			Bitmap b = createBitmap(danfeSplit, null, 15.0F, 320);
			printer.print(b);
			printer.eject();
		} catch (Exception ex) {
			toastLong(R.string.imprimir_falha);
		} finally {
			try {
				// Closes the printer whether or not printing succeeded; any error while closing is
				// ignored.
				printer.close();
			} catch (Exception ex) {}
		}
	}
	
	public void montarImg() {
		try {
			String danfe = Danfe.danfeRascunhoEnviar(idNotaFiscal, false);
			file = createPngFile(danfe.split("\n"), "NFEX", null, "");
		} catch (Exception ex) {
			toastLong(R.string.danfe_falha);
		}
	}
	
	/**
	 * Holds the activity only weakly, so the background work does not keep a destroyed activity
	 * alive. If the activity has been collected, the resulting exception is swallowed.
	 */
	private static class SendSaleTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<NotaIndisponivelActivity> weakReference;
	
		SendSaleTask(NotaIndisponivelActivity activityRef) {
			weakReference = new WeakReference<NotaIndisponivelActivity>(activityRef);
		}

		@Override
	    protected Void doInBackground(Void... params) {
	        try {
	        	NotaIndisponivelActivity notaIndActivity = weakReference.get();
				Cursor c3 = EmissoresDB.obter(Util.idEmpresa);
				c3.moveToFirst();
				String cnpj = c3.getString(c3.getColumnIndex("CNPJCPF"));
				c3.close();
				BackupWeb.executeDispatch(notaIndActivity.getBaseContext(), notaIndActivity.getNumeroSerie(), cnpj);
			} catch (Exception ex) {
			}
	        return null;
	    }
	}
	
	public void sendSale() {
		// The flag is set even when offline, so no send is attempted again until resetValues runs.
		sentSale = true;
		if (Util.isConnected(this)) {
			new SendSaleTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }
	}

}
