/*
 * Asks the user to choose NFCE or NFE in a dialog that cannot be cancelled, then checks that
 * service's status on a background task and shows the result in an alert whose button leaves the
 * screen. The task reads the emitter's UF_CD_IBGE and the endpoint row for the chosen type from
 * the local database and configures NfeStatusServico with them. It then calls statusNFe, which
 * loads the certificate and turns the return code into a message.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.GifView;
import br.com.melsatix.util.Util;

import jalraVio.nfe.NfeStatusServico;

import java.lang.ref.WeakReference;

public class StatusSefazActivity extends ActivityDefault {
	/**
	 * Holds whichever dialog is current, first the chooser and then the alert, so onDestroy
	 * dismisses the latest one.
	 */
	private Dialog dialog;
	private VerificandoStatusAsync task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status_sefaz);
		showDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();
	}

	private void showDialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_servidor_sefaz);
		// Because the dialog cannot be cancelled, back does not close it and the user has to pick
		// a type.
		dialog.setCancelable(false);
		dialog.findViewById(R.id.dialog_btn_nfce).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick()) {
					dialog.dismiss();
					// The type string selects which "CSS" endpoint row obterEnderecoServico
					// returns.
					execute("NFCE");
				}
			}
		});
		dialog.findViewById(R.id.dialog_btn_nfe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick()) {
					dialog.dismiss();
					execute("NFE");
				}
			}
		});
		dialog.show();
	}

	private void execute(String tipo) {
		task = new VerificandoStatusAsync(StatusSefazActivity.this);
		GifView gif = (GifView) findViewById(R.id.gif_processando);
		gif.setAnimatedGif(R.drawable.processando, GifView.TYPE.AS_IS);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tipo);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Runs on the worker thread. Certificate loading and the service call each map their failure
	 * to a separate message. Only the return code "107" counts as ok; any other code yields
	 * servico_fora followed by "[codigoStatus] motivoStatus".
	 */
	private String statusNFe(NfeStatusServico nfeStatusServico) throws Exception {
		Util.Certificado certificado;
		String retorno;
		// load certificado
		try {
			certificado = Util.loadCertificate(getBaseContext());
		} catch (Exception e) {
			return getResources().getString(R.string.erro_carregar_certificado);
		}
		// get status
		try {
			retorno = nfeStatusServico.lerCodigoRetorno(certificado.getKmf(), certificado.getTmf());
			encerrarAguardar();
		} catch (Exception e) {
			return getResources().getString(R.string.falha_servico);
		}
		// check retorno
		if (retorno.equals("107"))
			return getResources().getString(R.string.servico_ok);
		else
			return getResources().getString(R.string.servico_fora) + "[" + nfeStatusServico.codigoStatus + "] " + nfeStatusServico.motivoStatus;
	}

	/**
	 * Reuses the dialog field for the alert. The button always calls onBackPressed, which finishes
	 * the activity, even when oneClick blocks the dismissal; onDestroy then dismisses the dialog.
	 */
	private void showAlert(String alert) {
		findViewById(R.id.div2).setVisibility(View.INVISIBLE);
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alerta);
		TextView message = (TextView) dialog.findViewById(R.id.dialog_mensagem);
		message.setText(alert);
		dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick())
					dialog.dismiss();
				StatusSefazActivity.this.onBackPressed();
			}
		});
		dialog.show();
	}

	private static class VerificandoStatusAsync extends AsyncTask<String, Void, String> {
		private final WeakReference<StatusSefazActivity> weakReference;

		VerificandoStatusAsync(StatusSefazActivity activity) {
			weakReference = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(String... strings) {
			// Declared outside the try so the finally block can close a cursor that an exception
			// left open between query and close.
			Cursor cursor = null;
			try {
				StatusSefazActivity activity = weakReference.get();
				// proxy
				setProxy();
				// get uf emissor
				cursor = EmissoresDB.obter(Util.idEmpresa);
				cursor.moveToFirst();
				String ufEmissor = cursor.getString(cursor.getColumnIndex("UF_CD_IBGE"));
				cursor.close();
				// start verificar
				NfeStatusServico servico = new NfeStatusServico(NotasFiscaisDB.tipoAmbiente, ufEmissor);
				// get host info
				cursor = NotasFiscaisDB.obterEnderecoServico("CSS", strings[0]);
				cursor.moveToFirst();
				servico.setSefazHost(
						cursor.getString(cursor.getColumnIndex("HOST")),
						cursor.getInt(cursor.getColumnIndex("PORTA")),
						cursor.getString(cursor.getColumnIndex("CAMINHO")),
						cursor.getString(cursor.getColumnIndex("UF")),
						cursor.getString(cursor.getColumnIndex("CD_IBGE")));
				cursor.close();
				// get status
				return activity.statusNFe(servico);
			} catch (Exception ex) {
				StatusSefazActivity activity = weakReference.get();
				return (activity == null) ? null : activity.getResources().getString(R.string.falha_servico);
			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				StatusSefazActivity activity = weakReference.get();
				// If the activity has been collected the call throws and is swallowed, so no alert
				// is shown.
				activity.showAlert(result);
			} catch (Exception ex) {}
		}
	}
}
