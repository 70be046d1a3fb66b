/*
 * Collects the activation code, state and municipal registrations, ISSQN options, state and city,
 * then activates the SAT instance and records the result. Continuar is enabled only when the
 * activation code and state registration are both non-blank, and choosing a state reloads the city
 * spinner with that state's cities. Continuar reads the spinner cursors and passes seven strings
 * to AtivacaoSatAsync, which runs on the thread pool. The task calls the activation command and,
 * when needed, the signature-association command, then updates the issuer record and settings and
 * returns a message. onPostExecute closes the activity on success or shows the message in a dialog
 * otherwise, while onDestroy cancels the task, dismisses the dialog and releases the spinner
 * cursors.
 */
package br.com.melsatix.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.util.GifView;
import br.com.melsatix.util.MelsatixKeyPin;
import br.com.melsatix.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AtivacaoSatActivity extends ActivityDefault
{
	/**
	 * Created by AtivacaoSatAsync when activation fails; dismissed in onDestroy.
	 */
	private Dialog dialog;
	/**
	 * Held so onDestroy can cancel an activation that is still running.
	 */
	private AtivacaoSatAsync task;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ativacao_sat);

		GifView divx = (GifView) findViewById(R.id.gif_processando);
		divx.setAnimatedGif(R.drawable.processando, GifView.TYPE.AS_IS);

		setListeners();
		atualizarTexto();
	}
	
	private void setListeners()
	{
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		
		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2).setOnTouchListener(touchHideKeyboard);
		
		final EditText codigoAtivacao = (EditText) findViewById(R.id.codigo_ativacao_edit);
		final EditText inscEstadual = (EditText) findViewById(R.id.ie_edit);
		final EditText inscMunicipal = (EditText) findViewById(R.id.im_edit);
		final View continuar = findViewById(R.id.continuar);
		
		// One watcher serves both required fields, so any edit re-checks both. Continuar stays
		// enabled only while neither trimmed text is empty; for example, a code of "   " keeps it
		// disabled. The municipal registration is not watched, so it may be left blank.
		TextWatcher tw = new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void afterTextChanged(Editable s) 
			{
				continuar.setEnabled(codigoAtivacao.getText().toString().trim().length() > 0 &&
									 inscEstadual.getText().toString().trim().length() > 0);
			}
		};
		codigoAtivacao.addTextChangedListener(tw);
		inscEstadual.addTextChangedListener(tw);
		
		// Regime Tributário ISSQN
		SimpleCursorAdapter regTribISSQNAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner, 
				EmissoresDB.listarRegimesISSQN(), new String[] { "DESCRICAO" }, new int[] { R.id.text1 }, 0);
		final Spinner cRegTribISSQNSpinner = (Spinner) findViewById(R.id.cregtribissqn_spinner);
		cRegTribISSQNSpinner.setAdapter(regTribISSQNAdapter);
		cRegTribISSQNSpinner.setOnTouchListener(touchHideKeyboard);
		// Hidden by default. Its visibility later decides whether a regime code is sent at all, so
		// unchecking the box passes null instead of the selected row.
		cRegTribISSQNSpinner.setVisibility(View.GONE);
		CheckBox cRegTribISSQNCheck = (CheckBox) findViewById(R.id.cregtribissqn_check);
		cRegTribISSQNCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				cRegTribISSQNSpinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		
		// Cidade
		final SimpleCursorAdapter cidadeAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner, 
				null, new String[] { "C_NOME" }, new int[] { R.id.text1 }, 0);
		// cidadeAdapter starts with no cursor; the UF selection listener supplies one.
		final Spinner cidadeSpinner = (Spinner) findViewById(R.id.cidade_spinner);
		cidadeSpinner.setAdapter(cidadeAdapter);
		cidadeSpinner.setOnTouchListener(touchHideKeyboard);
		
		// UF
		SimpleCursorAdapter ufAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner, 
				EnderecosDB.listarUf(null, 0), new String[] { "NOME" }, new int[] { R.id.text1 }, 0);
		Spinner ufSpinner = (Spinner) findViewById(R.id.uf_spinner);
		ufSpinner.setAdapter(ufAdapter);
		ufSpinner.setOnTouchListener(touchHideKeyboard);
		
		ufSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The item is the adapter's cursor moved to the chosen row, so its _id is that
				// state's id. changeCursor closes the previous city cursor, and the selection
				// resets to the first city.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				int idUf = c.getInt(c.getColumnIndex("_id"));
				cidadeAdapter.changeCursor(EnderecosDB.listarCidadePorUf(idUf));
				cidadeSpinner.setSelection(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// Continuar
		continuar.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				hideKeyboard();
				
				Spinner spinner = (Spinner) findViewById(R.id.cregtribissqn_spinner);
				Cursor item = (Cursor) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
				// The spinner's visibility, not the checkbox state, is what decides whether the
				// regime code is read.
				String cRegTribISSQN = spinner.getVisibility() == View.VISIBLE ? item.getString(item.getColumnIndex("_id")) : null;
				
				CheckBox indratissqnCheck = (CheckBox) findViewById(R.id.indratissqn_check);
				String indRatISSQN = indratissqnCheck.isChecked() ? "S" : "N";
				
				Spinner ufspinner = (Spinner) findViewById(R.id.uf_spinner);
				Cursor ufitem = (Cursor) ufspinner.getItemAtPosition(ufspinner.getSelectedItemPosition());
				// The state value comes from its CD_IBGE column but the city value from its _id
				// column; doInBackground parses both as integers.
				String cIbgeUF = ufitem.getString(ufitem.getColumnIndex("CD_IBGE"));
				
				Spinner cidadespinner = (Spinner) findViewById(R.id.cidade_spinner);
				Cursor cidadeitem = (Cursor) cidadespinner.getItemAtPosition(cidadespinner.getSelectedItemPosition());
				String cIbgeCidade = cidadeitem.getString(cidadeitem.getColumnIndex("_id"));
				
				// A new task is created on each click and replaces the stored reference. The seven
				// arguments must stay in the order doInBackground reads them, params[0] to
				// params[6]. THREAD_POOL_EXECUTOR runs the task in parallel rather than queueing
				// it behind other AsyncTasks.
				task = new AtivacaoSatAsync(AtivacaoSatActivity.this);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, codigoAtivacao.getText().toString(), inscEstadual.getText().toString(), 
						inscMunicipal.getText().toString(), cRegTribISSQN, indRatISSQN, cIbgeUF, cIbgeCidade);
			}
		});
		
		// Writes 1 only when the stored session number equals "0", which is also the default
		// passed to obter.
		if ("0".equals(ConfiguracoesDB.obter("session.number", "0")))
			ConfiguracoesDB.salvar("session.number", "1");
	}

	private void atualizarTexto()
	{
		((TextView) findViewById(R.id.codigo_ativacao)).setText(Util.fromHtml(getString(R.string.codigo_ativacao_red)));
		((TextView) findViewById(R.id.inscricao_estadual)).setText(Util.fromHtml(getString(R.string.inscricao_estadual_red)));
	}
	
	@Override
	protected void onDestroy()
	{
		// cancel(false) does not interrupt doInBackground. It only makes AsyncTask skip
		// onPostExecute, so device calls already under way still finish.
		if (task != null)
			task.cancel(false);
		if (dialog != null)
			dialog.dismiss();
		// Setting a null cursor makes each adapter close the cursor it held.
		fecharCursor(R.id.cregtribissqn_spinner);
		fecharCursor(R.id.cidade_spinner);
		fecharCursor(R.id.uf_spinner);
		super.onDestroy();
	}
	
	private void fecharCursor(int spinnerId)
	{
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) ((Spinner) findViewById(spinnerId)).getAdapter();
		if (adapter != null)
			adapter.changeCursor(null);
	}
	
	/**
	 * Called from the background thread as well, so the panel swap is posted to the UI thread.
	 * true hides the form panel div2 and shows divx, and false does the reverse.
	 */
	private void setProcessando(final boolean processando)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (processando)
				{
					findViewById(R.id.div2).setVisibility(View.GONE);
					findViewById(R.id.divx).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.div2).setVisibility(View.VISIBLE);
					findViewById(R.id.divx).setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Static and holding only a weak reference, so a pending task does not keep a destroyed
	 * activity in memory.
	 */
	private static class AtivacaoSatAsync extends AsyncTask<String, Void, String>
	{
		private static final String URL_ASSIGN  = "https://www.nfce-service.example/api/sat/assign";
		
		private final WeakReference<AtivacaoSatActivity> weakReference;
		
		AtivacaoSatAsync(AtivacaoSatActivity activity)
		{
			weakReference = new WeakReference<>(activity);
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				AtivacaoSatActivity activity = weakReference.get(); 
				activity.setProcessando(true);
				
				// The issuer's CNPJCPF is read from the first row for Util.idEmpresa, and the
				// cursor is closed before the slower device calls.
				Cursor empresa = EmissoresDB.obter(Util.idEmpresa);
				empresa.moveToFirst();

				String cnpjCpf = empresa.getString(empresa.getColumnIndex("CNPJCPF"));
				empresa.close();
				
				String codigoAtivacao = params[0];
				String inscricaoEstadual = params[1];
				String inscricaoMunicipal = params[2];
				String cRegTribISSQN = params[3];
				String indratissqn = params[4];
				int ibgeUF = Integer.parseInt(params[5]);
				int ibgeCidade = Integer.parseInt(params[6]);

				Context context = activity.getBaseContext();
				SatFactory.SatI sat = SatFactory.getSatInstance(context);
				
				// Responses are split on the pipe character, escaped because split takes a regex.
				// Field 1 is the return code and field 2 the message. Only 04000 and 04003 let the
				// run continue; any other code returns its message, which onPostExecute shows in
				// the dialog.
				String ativarResponse = sat.ativarSAT(1, codigoAtivacao, cnpjCpf, ibgeUF);
				String[] ativarSplit = ativarResponse.split("\\|");
				
				if (!"04000".equals(ativarSplit[1]) && !"04003".equals(ativarSplit[1]))
					return ativarSplit[2]; 
				
				String softwareHouse;
				String singAc;
				
				// HOM uses a fixed signature and software house value. Any other environment
				// fetches the signature from URL_ASSIGN with cnpjCpf as the query parameter.
				String ambiente = ConfiguracoesDB.obter("ambiente.tipo");
				if (ambiente.equals("HOM"))
				{
					softwareHouse = "16716114000172";
					singAc = "SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT";
				}
				else
				{
					singAc = get(activity.getBaseContext(), URL_ASSIGN, "cnpjCpf="+cnpjCpf);
					softwareHouse = "02908992000185";
				}
				
				// The signature is associated only after code 04000; with 04003 this step is
				// skipped. The value sent is the software house number concatenated with cnpjCpf,
				// and 13000 is the only reply code that lets the run go on.
				if ("04000".equals(ativarSplit[1])) 
				{
					String assinaturaResponse = sat.associarAssinatura(codigoAtivacao, softwareHouse+cnpjCpf, singAc);
					String[] assinaturaSplit = assinaturaResponse.split("\\|");
					if (!"13000".equals(assinaturaSplit[1]))
						return assinaturaSplit[2];
				}

				// Only the registrations and city code are supplied. Empty registrations become
				// null, and every other argument is null or 0.
				EmissoresDB.atualizar(Util.idEmpresa, 
						null, null, null, inscricaoEstadual.isEmpty() ? null : inscricaoEstadual, 
						null, inscricaoMunicipal.isEmpty() ? null : inscricaoMunicipal,
						null, null, null, null, null, 0.0f, 0.0f, null, null, null, null, null, 
						null, null, null, ibgeCidade, null, null, null, null);
				
				// The issuer is read again after the update to get the ID_UF that
				// atualizarImpostos needs.
				empresa = EmissoresDB.obter(Util.idEmpresa);
				empresa.moveToFirst();
				int idUF = empresa.getInt(empresa.getColumnIndex("ID_UF"));
				empresa.close();
				
				EmissoresDB.atualizarImpostos(Util.idEmpresa, idUF, false);
				
				// The settings are saved last, so they are written only after activation, any
				// signature step and the issuer update have all succeeded. cRegTribISSQN is saved
				// as null when the spinner was hidden.
				ConfiguracoesDB.salvar("cod.ativacao", codigoAtivacao);
				ConfiguracoesDB.salvar("cRegTribISSQN", cRegTribISSQN);
				ConfiguracoesDB.salvar("indRatISSQN", indratissqn);
				ConfiguracoesDB.salvar("software.house", softwareHouse);
				ConfiguracoesDB.salvar("sing.ac", singAc);
				
				return activity.getResources().getString(R.string.ativacao_ok);
			}
			catch (Exception ex)
			{
				// Any exception ends here with the generic error text, or with null if the
				// activity is gone. That includes a non-numeric params[5] or params[6], a response
				// with fewer than three fields, or a failed request.
				AtivacaoSatActivity activity = weakReference.get(); 
				return activity == null ? null : activity.getResources().getString(R.string.ativacao_erro);
			}
		}
		
		/**
		 * Appends each param as given, the first after "?" and the rest after "&"; for example
		 * (url, "a=1", "b=2") gives url?a=1&b=2. Only the first line of a 200 response body is
		 * returned, and any other status throws.
		 */
		private static String get(Context context, String url, String... params) throws Exception
		{
			StringBuilder sUrl = new StringBuilder(url);
			
			for (int i = 0; i < params.length; i++)
			{
				sUrl.append(i == 0 ? "?" : "&");
				sUrl.append(params[i]);
			}
			
			url = sUrl.toString();
			
			ActivityDefault.setProxy();
			URL obj = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
			try
			{
			// The proxy is set before the connection is opened, and the connection uses the
			// MelsatixKeyPin socket factory.
			conn.setSSLSocketFactory(new MelsatixKeyPin(context));
			conn.setRequestMethod("GET");
			conn.setReadTimeout(15000);

			int responseCode = conn.getResponseCode();
			if (responseCode != HttpsURLConnection.HTTP_OK)
				throw new Exception();

			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			try
			{
				return in.readLine();
			}
			finally
			{
				// The reader and the connection are closed in nested finally blocks, so both are
				// released even when reading throws.
				in.close();
			}
			}
			finally
			{
				conn.disconnect();
			}
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				// A null result or a missing activity throws inside this block, and the empty
				// catch absorbs it, so nothing is shown.
				super.onPostExecute(result);
				
				final AtivacaoSatActivity activity = weakReference.get(); 
				activity.setProcessando(false);
				
				// Success is recognized by matching the same ativacao_ok string that
				// doInBackground returns. Any other text, including a device message, goes to the
				// dialog.
				if (result.equals(activity.getResources().getString(R.string.ativacao_ok)))
				{
					activity.toastLong(result);
					// RESULT_OK tells the calling activity that activation finished before this
					// screen closes.
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
				else
				{
					activity.dialog = new Dialog(activity);
					// The dialog is not cancelable, so only its positive button closes it.
					activity.dialog.setCancelable(false);
					activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					activity.dialog.setContentView(R.layout.dialog_alerta);
					TextView mensagem = (TextView) activity.dialog.findViewById(R.id.dialog_mensagem);
					mensagem.setText(result);
					activity.dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (activity.oneClick())
								activity.dialog.dismiss();
						}
					});
					activity.dialog.show();
				}
			}
			catch (Exception ex) {}
		}
	}
}
