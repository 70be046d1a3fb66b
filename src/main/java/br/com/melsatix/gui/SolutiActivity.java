/*
 * Lets the user enter a login and password and, on a background task, obtains a certificate for a
 * locally held key pair, then saves the key and certificate as a PKCS#12 file and registers it
 * with the emitter records. On the first run for a login, the task creates a new key pair and a
 * signing request and keeps both in app-private files named after the login; later runs reload
 * them. The request goes through a Certification object, and the PEM it returns is parsed. Its
 * subject supplies the state code and the cnpj, and its validity dates are recorded; the issuer
 * certificate is fetched through getFile. onPostExecute shows the resulting message and closes the
 * screen with RESULT_OK only on the success message.
 */
package br.com.melsatix.gui;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.GifView;
import br.com.melsatix.util.TLSSocketFactory;
import br.com.melsatix.util.Util;

import certification.Certification;
import certification.SolutiCertificationJ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import waba.crypto.X509SigningRequestJ;

public class SolutiActivity extends ActivityDefault {
	/**
	 * The most recently started task, kept so onDestroy can cancel it; a second tap on continuar
	 * replaces this reference without cancelling the earlier task.
	 */
	private SolutiAsync task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soluti);
		GifView gif = (GifView) findViewById(R.id.gif_processando);
		gif.setAnimatedGif(R.drawable.processando, GifView.TYPE.AS_IS);
		setListeners();
	}

	private void setListeners() {
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2).setOnTouchListener(touchHideKeyboard);
		final EditText editUser = (EditText) findViewById(R.id.nome_usuario_edit);
		final EditText editPass = (EditText) findViewById(R.id.senha_edit);
		final View continuar = findViewById(R.id.continuar);

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				boolean enableButton;
				// Whitespace-only input counts as empty, so the button stays disabled until both
				// fields contain a non-space character; before the first edit the button keeps
				// whatever state the layout gives it.
				enableButton = editUser.getText().toString().trim().length() > 0 && editPass.getText().toString().trim().length() > 0;
				continuar.setEnabled(enableButton);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};

		editUser.addTextChangedListener(textWatcher);
		editPass.addTextChangedListener(textWatcher);

		continuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				task = new SolutiAsync(SolutiActivity.this);
				// The untrimmed texts arrive in doInBackground as strings[0] (login) and
				// strings[1] (password); the thread-pool executor runs the task alongside other
				// AsyncTasks instead of on the serial default.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, editUser.getText().toString(), editPass.getText().toString());
			}
		});
	}

	@Override
	protected void onDestroy() {
		// cancel(false) only flags the task, and doInBackground never checks isCancelled, so the
		// work keeps going; AsyncTask then skips onPostExecute for the cancelled task.
		if (task != null)
			task.cancel(false);
		super.onDestroy();
	}

	/**
	 * Swaps the form (div2) for the progress panel (divx), or back again; it is posted to the UI
	 * thread because doInBackground calls it from a worker thread.
	 */
	private void setProcessando(final boolean b) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (b) {
					findViewById(R.id.div2).setVisibility(View.GONE);
					findViewById(R.id.divx).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.div2).setVisibility(View.VISIBLE);
					findViewById(R.id.divx).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Reads the whole response body into memory. Failures while opening the connection map to
	 * falha_comunicacao_verifique, and any later failure, including a status other than 200 or
	 * 301, maps to falha_comunicacao_tente.
	 */
	private byte[] getFile(String url) throws Exception {
		HttpURLConnection urlConnection;
		try {
			setProxy();
			URL uri = new URL(url);
			urlConnection = (HttpURLConnection) uri.openConnection();
			if (urlConnection instanceof HttpsURLConnection)
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TLSSocketFactory());
		} catch (Exception e) {
			throw new Exception(getResources().getString(R.string.falha_comunicacao_verifique));
		}
		try {
			urlConnection.setRequestMethod("GET");
			// Only 301 is followed, by a recursive call on the first Location value, and each hop
			// opens its own connection; a 301 without Location falls through to reading that
			// response's body.
			if (urlConnection.getResponseCode() == 301) {
				Map<String, List<String>> maps = urlConnection.getHeaderFields();
				List<String> locations = maps.get("Location");
				if (locations != null)
					return getFile(locations.get(0));
			} else if (urlConnection.getResponseCode() != 200)
				throw new Exception();
			int len = urlConnection.getContentLength();
			InputStream inputStream = urlConnection.getInputStream();
			// Content-Length -1 or 0 falls back to a 4096-byte buffer. The buffer only sizes each read;
			// the whole body is accumulated.
			byte[] data = new byte[len > 0 ? len : 4096];
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int i;
			while ((i = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, i);
			}
			outputStream.flush();
			inputStream.close();
			return outputStream.toByteArray();
		} catch (Exception e) {
			throw new Exception(getResources().getString(R.string.falha_comunicacao_tente));
		} finally {
			// Runs on every path, including after a recursive redirect call has returned its
			// bytes.
			urlConnection.disconnect();
		}
	}

	/**
	 * Background half of the flow. It holds the activity only weakly so a closed screen can be
	 * collected, and it reports every outcome as a returned message string instead of throwing.
	 */
	private static class SolutiAsync extends AsyncTask<String, Void, String> {
		private final WeakReference<SolutiActivity> weakReference;
		/**
		 * Protects the per-login pfx written on first use; the final soluti.pfx is protected with
		 * the user's password instead.
		 */
		private final char[] password = "syek@ssap".toCharArray();

		SolutiAsync(SolutiActivity activity) {
			weakReference = new WeakReference<SolutiActivity>(activity);
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				KeyStore store;
				Key key;
				Certificate[] chain;
				X509Certificate x509Certificate;

				// If the activity has already been collected this is null, the next call throws,
				// and the outermost catch returns that exception's message.
				final SolutiActivity activity = weakReference.get();
				activity.setProcessando(true);
				// Carregar ou criar chaves
				String login = strings[0];
				String senha = strings[1];

				boolean contemPFX = false;
				boolean contemCSR = false;
				String csr;

				// A key is reused only when both the .pfx and the .csr for this login exist; if
				// either is missing, a new key pair and request are made and both files are
				// rewritten.
				String[] files = activity.fileList();
				for (String file : files) {
					contemPFX |= file.equals(login + ".pfx");
					contemCSR |= file.equals(login + ".csr");
				}
				if (!contemPFX || !contemCSR) {
					X509SigningRequestJ csrRequest = new X509SigningRequestJ();
					csrRequest.generateKeyPair(2048, 65537);
					try {
						key = csrRequest.getPrivateKey();

						// Only the certificate chain of the first alias in the bundled asset is
						// used, as a placeholder chain for the new key, because setKeyEntry needs
						// a chain to store a private key.
						InputStream rootPFX = activity.getAssets().open("bergs46.pfx");
						store = KeyStore.getInstance("PKCS12");
						store.load(rootPFX, "bergs46".toCharArray());
						rootPFX.close();
						String alias = store.aliases().nextElement();
						chain = store.getCertificateChain(alias);

						store = KeyStore.getInstance("PKCS12");
						// load(null, null) initialises an empty in-memory store before the entry
						// is added.
						store.load(null, null);
						store.setKeyEntry("soluti", key, password, chain);
						FileOutputStream pfxStream = activity.openFileOutput(login + ".pfx", Context.MODE_PRIVATE);
						store.store(pfxStream, password);
						pfxStream.close();
						csrRequest.setCSRInfos(login, null, null, null);
						csr = csrRequest.toString();
						FileOutputStream csrStream = activity.openFileOutput(login + ".csr", Context.MODE_PRIVATE);
						csrStream.write(csr.getBytes());
						csrStream.flush();
						csrStream.close();
					} catch (Exception e) {
						return activity.getResources().getString(R.string.erro_create_chaves);
					}
				} else {
					try {
						// load pfx
						FileInputStream pfxInput = activity.openFileInput(login + ".pfx");
						store = KeyStore.getInstance("PKCS12");
						store.load(pfxInput, password);
						key = store.getKey("soluti", password);
						pfxInput.close();
						// load csr
						FileInputStream csrInput = activity.openFileInput(login + ".csr");
						// The buffer is sized by available() and filled with a single read; the
						// bytes are decoded with the default charset, matching getBytes() on the
						// write side.
						byte[] data = new byte[csrInput.available()];
						csrInput.read(data, 0, data.length);
						csr = new String(data);
						csrInput.close();
					} catch (Exception e) {
						return activity.getResources().getString(R.string.erro_load_chaves);
					}
				}

				// Certificar
				ByteArrayInputStream certificadoPEM = null;
				int idCidade;
				String cnpj, validoDe, validoAte;
				String caIssuers, nomeCertificado;
				Cursor cursor;
				try {
					// get mac
					WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = manager.getConnectionInfo();
					String appName = activity.getResources().getString(R.string.app_name);
					String deviceModel = Build.MODEL;
					String deviceVersion = "" + Build.VERSION.SDK_INT;
					// getIpAddress returns an int, which is sent as its decimal string.
					String ipAddress = info.getIpAddress() + "";
					String macAddress = info.getMacAddress();
					setProxy();
					Certification certification = new SolutiCertificationJ(login, senha, csr, appName, deviceModel, "Android", deviceVersion, "wlan0", ipAddress, macAddress);
					// When tipoAmbiente is "2", the certification request is switched to
					// homologacao mode.
					if (NotasFiscaisDB.tipoAmbiente.equals("2"))
						certification.setHomologacao(true);
					String pem = certification.instalar();
					int index = pem.indexOf("-----BEGIN CERTIFICATE-----");
					// Text before the BEGIN marker is dropped, and literal backslash-n pairs
					// become real newlines so CertificateFactory can parse the PEM; without the
					// marker, index is -1, substring throws, and the catch below returns the
					// message.
					certificadoPEM = new ByteArrayInputStream(pem.substring(index, pem.length()).replaceAll("\\\\n", "\n").getBytes());
					// get certificado
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					chain = new Certificate[] { cf.generateCertificate(certificadoPEM) };
					x509Certificate = (X509Certificate) chain[0];
					nomeCertificado = x509Certificate.getSubjectX500Principal().getName("RFC2253");
					// get idCidade
					try {
						// Takes the two characters after the first "ST=" as the state code. If the
						// state has no city, the first "AC" city is used, and any exception,
						// including an empty "AC" result, falls back to id 72.
						int offset = nomeCertificado.indexOf("ST=") + 3;
						cursor = EnderecosDB.listarCidadePorUf(nomeCertificado.substring(offset, offset + 2));
						if (cursor.moveToFirst()) {
							idCidade = cursor.getInt(cursor.getColumnIndex("_id"));
						} else {
							Cursor cursorAC = EnderecosDB.listarCidadePorUf("AC");
							cursorAC.moveToFirst();
							idCidade = cursorAC.getInt(cursorAC.getColumnIndex("_id"));
							cursorAC.close();
						}
						cursor.close();
					} catch (Exception e) {
						idCidade = 72; // cidade padrão
					}
					// get cnpj
					int index1 = nomeCertificado.indexOf(':') + 1;
					int index2 = nomeCertificado.indexOf(',');
					cnpj = Util.padLeft(nomeCertificado.substring(index1, index2), '0', 14);
					// get dates
					validoDe = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", x509Certificate.getNotBefore());
					validoAte = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", x509Certificate.getNotAfter());
				} catch (Exception e) {
					// Any failure in this block, including the certification call, returns the
					// exception's own message to the user.
					return e.getMessage();
				} finally {
					try {
						// certificadoPEM is still null when the failure came before it was built;
						// the empty catch absorbs that case.
						certificadoPEM.close();
					} catch (Exception ignored) {}
				}
				// baixar certificados
				try {
					// The issuer download is best-effort: any failure is ignored and installation
					// continues. The file is named after the last path segment of the caIssuers
					// URI.
					caIssuers = Util.getCAIssuersURI(x509Certificate);
					byte[] cer = activity.getFile(caIssuers);
					FileOutputStream outputStream = activity.openFileOutput(caIssuers.substring(caIssuers.lastIndexOf("/") + 1, caIssuers.length()), Context.MODE_PRIVATE);
					outputStream.write(cer);
					outputStream.flush();
					outputStream.close();
				} catch (Exception ignored) {}
				// salvar pfx
				try {
					store = KeyStore.getInstance("PKCS12");
					store.load(null, null);

					// atualizar registro
					cursor = EmissoresDB.obter(Util.idEmpresa);
					// The current company's row decides the cnpj handling: an empty CNPJCPF means
					// the certificate's cnpj and city are copied in; otherwise the first 8
					// characters must match or installation stops.
					cursor.moveToFirst();
					String cnpjEmissor = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
					cursor.close();
					boolean copiarDados = cnpjEmissor.equals("");
					if (copiarDados)
						EmissoresDB.atualizar(Util.idEmpresa, "", "", cnpj, null, null, null, null, null, null, null, "", 0, 0, null, null, null, null, null, null, null, null, idCidade, null, null, null, null);
					else if (!cnpj.substring(0, 8).equals(cnpjEmissor.substring(0, 8)))
						return activity.getResources().getString(R.string.erro_cnpj_certificado);
					// The final store is locked with the user's password and holds the new
					// certificate as a one-element chain; the file name soluti.pfx is the same for
					// every login, so it overwrites any earlier one.
					store.setKeyEntry("soluti", key, senha.toCharArray(), chain);
					FileOutputStream pfxOutput = activity.openFileOutput("soluti.pfx", Context.MODE_PRIVATE);
					store.store(pfxOutput, senha.toCharArray());
					pfxOutput.close();
					// The new certificate record is linked to the file name together with the
					// password needed to open it.
					int idCertificado = EmissoresDB.adicionarCertificado(Util.idEmpresa, validoDe, validoAte, null);
					EmissoresDB.referenciarCertificado(idCertificado, "soluti.pfx", senha);
				} catch (Exception e) {
					return activity.getResources().getString(R.string.erro_save_certificado);
				}
				return activity.getResources().getString(R.string.certificado_instalado);
			} catch (Exception e) {
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String mensagem) {
			try {
				SolutiActivity activity = weakReference.get();
				activity.setProcessando(false);
				activity.toastLong(mensagem);
				if (mensagem.equals(activity.getResources().getString(R.string.certificado_instalado))) {
					activity.setResult(RESULT_OK);
					activity.finish();
				}
			} catch (Exception ex) {
			}
		}
	}
}
