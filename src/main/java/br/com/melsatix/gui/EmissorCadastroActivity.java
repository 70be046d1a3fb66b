/*
 * Edits the registration record of the issuing company (the EmissoresDB row for Util.idEmpresa):
 * it loads that row into the form, lets the user pick the tax regime, state, city, default CFOP
 * and set of used CFOPs, then validates and writes it back. onCreate must run setListeners before
 * popularCampos, because loading uses cnpjCpfEd, btSim/btNao and ufSpinner created there. The
 * fields crt, cidade and uf are shared between the regime buttons, the state spinner listener, the
 * loader, the save routine and the CEP lookup task. The CEP lookup runs off the main thread and
 * writes back into the form through a weak reference. Cursors handed to adapters are closed in
 * onDestroy by swapping in null cursors.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.CnpjCpfMask;
import br.com.melsatix.util.Util;

import java.lang.ref.WeakReference;

/**
 * Form screen whose spinners are cursor-backed; every cursor replaced through changeCursor is
 * closed by the adapter.
 */
public class EmissorCadastroActivity extends ActivityDefault {
	
	private EditText nomeEd;
	private EditText nomeFantasiaEd;
	private EditText cnpjCpfEd;
	private EditText inscrEstadualEd;
	private EditText logradouroEd;
	private EditText numeroEd;
	private EditText complementoEd;
	private EditText bairroEd;
	private EditText cepEd;
	private EditText telefoneEd;
	private EditText edtCnpjAutorizadoXml;
	
	private TextView rsCont;
	private TextView nfCont;

	/**
	 * "1" after the Sim button, "3" after the Não button; null until one is clicked or loaded, and
	 * a null value blocks saving.
	 */
	private String crt;

	private TextView btSim;
	private TextView btNao;
	
	/**
	 * City name to reselect whenever the city list is reloaded for a state; set from the stored
	 * record and from a CEP lookup.
	 */
	private String cidade;
	/**
	 * Two-letter code of the selected state; "BA" shows the authorized-XML CNPJ field and turns on
	 * its validation when saving.
	 */
	private String uf;
	/**
	 * Only the most recently opened CFOP dialog is kept, so onDestroy can dismiss it.
	 */
	private Dialog dialog;
	
	private Spinner cidadeSpinner;
	private Spinner ufSpinner;
	private Spinner cfopPadraoSpinner;
	private SimpleCursorAdapter cfopPadraoAdapter;
	private SimpleCursorAdapter cidadeAdapter;
	private CfopCursorAdapter cfopUtilizadosAdapter;
	/**
	 * ListView of the open CFOP dialog; CfopCursorAdapter sets each row's checked state on it.
	 */
	private ListView list;
	
	private TextView tvCnpjAutorizadoXml;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emissor_cadastro);
		// Must run first: popularCampos reads views and adapters that are created here.
		setListeners();
		popularCampos();
		atualizarTexto();
	}
	
	private void setListeners() {
		
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		
		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);
		
		// Returning false lets the spinner still handle the touch and open its dropdown after the
		// keyboard is hidden.
		View.OnTouchListener clickHideKeyboardTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				requestFocusHideKeyboard(view);
				return false;
			}
		};
		
		cnpjCpfEd = (EditText) findViewById(R.id.cnpjcpf_edit);
		// The pattern has 14 digit slots; onClickSalvar strips the mask with CnpjCpfMask.unmask
		// before validating.
		cnpjCpfEd.addTextChangedListener(new CnpjCpfMask("##.###.###/####-##", cnpjCpfEd));

		tvCnpjAutorizadoXml = (TextView) findViewById(R.id.tv_cnpj_autorizado_xml);
		edtCnpjAutorizadoXml = (EditText) findViewById(R.id.ed_cnpj_autorizado_xml);
		edtCnpjAutorizadoXml.addTextChangedListener(new CnpjCpfMask("##.###.###/####-##", edtCnpjAutorizadoXml));

		btSim = (TextView) findViewById(R.id.bt_sim);
		btSim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabling the chosen button and enabling the other makes the disabled one show
				// the current regime.
				crt = "1";
				btSim.setEnabled(false);
				btNao.setEnabled(true);
			}
		});
		
		btNao = (TextView) findViewById(R.id.bt_nao);
		btNao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				crt = "3";
				btNao.setEnabled(false);
				btSim.setEnabled(true);
			}
		});
		
		findViewById(R.id.cfop_utilizados).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every click, so the checklist is requeried each time it
				// opens.
				dialog = new Dialog(EmissorCadastroActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_list);
				
				TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_mensagem);
				dialogMessage.setText(R.string.selecione_cfop);
				
				list = (ListView) dialog.findViewById(R.id.dialog_list);
				list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				
				// The checklist uses the listarCfop(false) query, whose rows carry the
				// IND_SELECIONADO column that getView reads.
				cfopUtilizadosAdapter = new CfopCursorAdapter(EmissorCadastroActivity.this, R.layout.item_cfop, VendasDB.listarCfop(false), new String[] { "CODIGO_DESCRICAO" }, new int[] { R.id.text1 }, 0);
				list.setAdapter(cfopUtilizadosAdapter);
				
				View btnOk = dialog.findViewById(R.id.dialog_btn_positive);
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (oneClick()) {
							dialog.dismiss();
						}
					}
				});
				// When the dialog closes, the checklist cursor is released and the default-CFOP
				// spinner is rebuilt, so newly selected CFOPs show there.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						cfopUtilizadosAdapter.changeCursor(null);
						updateCfopPadrao();
					}
				});
				dialog.show();
			}
		});
		
		// The default-CFOP spinner uses the listarCfop(true) query; updateCfopPadrao then restores
		// the saved default.
		cfopPadraoAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner, VendasDB.listarCfop(true), new String[] { "CODIGO_DESCRICAO" }, new int[] { R.id.text1 }, 0);
		cfopPadraoSpinner = (Spinner) findViewById(R.id.cfop_padrao_spinner);
		cfopPadraoSpinner.setAdapter(cfopPadraoAdapter);
		updateCfopPadrao();
		cfopPadraoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Cursor c = (Cursor) adapterView.getItemAtPosition(position);
				// Stored as the row's _id string; updateCfopPadrao later matches rows against this
				// same string.
				ConfiguracoesDB.salvar("cfop.padrao", c.getString(c.getColumnIndex("_id")));
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// With nothing selected, the saved default becomes an empty string.
				ConfiguracoesDB.salvar("cfop.padrao", "");
			}
		});
		cfopPadraoSpinner.setOnTouchListener(clickHideKeyboardTouch);
		
		// Starts with no cursor; the state listener loads the cities of each selected state.
		cidadeAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner, null, new String[] { "C_NOME" }, new int[] { R.id.text1 }, 0);
		cidadeSpinner = (Spinner) findViewById(R.id.cidade_spinner);
		cidadeSpinner.setAdapter(cidadeAdapter);
		
		SimpleCursorAdapter ufAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner, EnderecosDB.listarUf(null, 0), new String[] { "NOME" }, new int[] { R.id.text1 }, 0);
		ufSpinner = (Spinner) findViewById(R.id.uf_spinner);
		ufSpinner.setAdapter(ufAdapter);
		ufSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Cursor c = (Cursor) adapterView.getItemAtPosition(position);
				// changeCursor closes the previous city cursor. The list starts at position 0
				// before the stored city is searched for.
				cidadeAdapter.changeCursor(EnderecosDB.listarCidadePorUf(c.getInt(c.getColumnIndex("_id"))));
				// novo UF, nova lista de cidades: seleciona manualmente a primeira posição
				cidadeSpinner.setSelection(0);
				
				uf = c.getString(c.getColumnIndex("UF"));

				// Hiding the field keeps its text, and onClickSalvar saves that text for any
				// state; only its validation is limited to BA.
				if ("BA".equals(uf)){
					edtCnpjAutorizadoXml.setVisibility(View.VISIBLE);
					tvCnpjAutorizadoXml.setVisibility(View.VISIBLE);
				} else {
					edtCnpjAutorizadoXml.setVisibility(View.GONE);
					tvCnpjAutorizadoXml.setVisibility(View.GONE);
				}
				
				// depois de setar o 0, verifica se é a mesma da cidade original e seta o novo valor
				for (int i=0; i<cidadeSpinner.getCount(); i++) {
					c = (Cursor) cidadeSpinner.getItemAtPosition(i);
					if (c.getString(c.getColumnIndex("C_NOME")).equals(cidade)) {
						cidadeSpinner.setSelection(i);
						break;
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) { }
		});
		
		cidadeSpinner.setOnTouchListener(clickHideKeyboardTouch);
		ufSpinner.setOnTouchListener(clickHideKeyboardTouch);
		

		findViewById(R.id.salvar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick()) {
					onClickSalvar();
				}
			}
		});
		
		findViewById(R.id.btn_search_cep).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick()) {
					onClickSearchCep();
				}
			}
		});
	}
	
	private void popularCampos() {
		// Only the first row of the cursor is read.
		Cursor c = EmissoresDB.obter(Util.idEmpresa);
		
		if (c.moveToFirst()) {
			nomeEd = (EditText) findViewById(R.id.nome_edit);
			nomeEd.setText(c.getString(c.getColumnIndex("RAZAO_SOCIAL")));
			
			nomeFantasiaEd = (EditText) findViewById(R.id.fantasia_edit);
			nomeFantasiaEd.setText(c.getString(c.getColumnIndex("NOME_FANTASIA")));
			
			cnpjCpfEd.setText(c.getString( c.getColumnIndex("CNPJCPF")));
			
			inscrEstadualEd = (EditText) findViewById(R.id.inscricao_estadual_edit);
			inscrEstadualEd.setText(c.getString(c.getColumnIndex("INSCR_ESTADUAL")));
			
			// Uses performClick so crt and the button states are set together; any other stored
			// value leaves crt null and forces a choice before saving.
			String crtSalvo = c.getString(c.getColumnIndex("CRT"));
			if ("1".equals(crtSalvo)) {
				btSim.performClick();
			} else if ("3".equals(crtSalvo)) {
				btNao.performClick();
			}
			
			logradouroEd = (EditText) findViewById(R.id.logradouro_edit);
			logradouroEd.setText(c.getString(c.getColumnIndex("LOGRADOURO")));
			
			numeroEd = (EditText) findViewById(R.id.numero_edit);
			numeroEd.setText(c.getString(c.getColumnIndex("NUMERO")));
			
			complementoEd = (EditText) findViewById(R.id.complemento_edit);
			complementoEd.setText(c.getString(c.getColumnIndex("COMPLEMENTO")));
			
			bairroEd = (EditText) findViewById(R.id.bairro_edit);
			bairroEd.setText(c.getString(c.getColumnIndex("BAIRRO")));
			
			cepEd = (EditText) findViewById(R.id.cep_edit);
			cepEd.setText(c.getString(c.getColumnIndex("CEP")));
			
			telefoneEd = (EditText) findViewById(R.id.telefone_edit);
			telefoneEd.setText(c.getString(c.getColumnIndex("FONE")));
			
			// cidade is set before the state is selected, so the state listener can reselect this
			// city once it reloads the list.
			cidade = c.getString(c.getColumnIndex("C_NOME"));
			String ufSalvo = c.getString(c.getColumnIndex("UF"));
			Cursor ufCursor;
			// States are matched by their UF code; selecting one fires the listener that loads
			// that state's cities.
			for (int i=0; i<ufSpinner.getCount(); i++) {
				ufCursor = (Cursor) ufSpinner.getItemAtPosition(i);
				if (ufCursor.getString(ufCursor.getColumnIndex("UF")).equals(ufSalvo)) {
					ufSpinner.setSelection(i);
					break;
				}
			}
			
			edtCnpjAutorizadoXml.setText(c.getString(c.getColumnIndex("CNPJ_AUTORIZADO_XML")));
		}
		
		c.close();

		rsCont = (TextView) findViewById(R.id.rsCont);
		nfCont = (TextView) findViewById(R.id.nfCont);

		// Names over 60 characters show a counter, e.g. 65 characters shows "65/60".
		if (nomeEd.length() > 60) {
			rsCont.setText(String.valueOf(nomeEd.length())+"/60");
			rsCont.setVisibility(View.VISIBLE);
		}

		if (nomeFantasiaEd.length() > 60){
			nfCont.setText(String.valueOf(nomeFantasiaEd.length())+"/60");
			nfCont.setVisibility(View.VISIBLE);
		}

		// Both names over the limit get one combined message instead of two.
		if (nomeEd.length() > 60 && nomeFantasiaEd.length() > 60){
			toastLong(R.string.emissor_erro_length_rz_nf);
		} else if (nomeEd.length() > 60){
			toastLong(R.string.emissor_erro_length_rz);
		} else if (nomeFantasiaEd.length() > 60){
			toastLong(R.string.emissor_erro_length_nf);
		}

		TextWatcher rsTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// The counter stays visible while the length is over 60, e.g. typing the 61st
				// character shows "61/60", and hides once it drops back to 60 while the field is
				// visible.
				if (nomeEd.length() > 60 || View.GONE == nomeEd.getVisibility()){
					rsCont.setText(String.valueOf(nomeEd.length())+"/60");
					rsCont.setVisibility(View.VISIBLE);
				} else {
					rsCont.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		};

		TextWatcher nfTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (nomeFantasiaEd.length() > 60 || View.GONE == nomeFantasiaEd.getVisibility()){
					nfCont.setText(String.valueOf(nomeFantasiaEd.length())+"/60");
					nfCont.setVisibility(View.VISIBLE);
				} else {
					nfCont.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		};

		// The watchers are attached after the fields were filled, so loading does not fire them;
		// the initial counter state was set above.
		nomeEd.addTextChangedListener(rsTextWatcher);
		nomeFantasiaEd.addTextChangedListener(nfTextWatcher);
	}
	
	/**
	 * Rows are checkboxes whose state comes from IND_SELECIONADO; toggling one saves the change
	 * and requeries the list.
	 */
	private class CfopCursorAdapter extends SimpleCursorAdapter {
		CfopCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = (Cursor) getItem(position);
			boolean itemCheckado = cursor.getInt(cursor.getColumnIndex("IND_SELECIONADO")) == 1;
			// The checked state is set on the ListView from the database each time a row is bound,
			// so recycled rows do not keep a stale check.
			list.setItemChecked(position, itemCheckado);
			View view = super.getView(position, convertView == null ? null : convertView, parent);
			CheckBox checkBox = ((CheckBox) view);
			// A new listener is attached on every bind and replaces any one left on a recycled
			// view.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String text = buttonView.getText().toString();
					// The code is the text before the first '-', e.g. "1234-Descricao" gives
					// "1234".
					String codigoCfop = text.substring(0, text.indexOf("-"));
					VendasDB.selecionarCfop(codigoCfop, isChecked);
					// Requerying refreshes IND_SELECIONADO for later binds; changeCursor closes
					// the old cursor.
					cfopUtilizadosAdapter.changeCursor(VendasDB.listarCfop(false));
				}
			});
			return view;
		}
	}
	
	/**
	 * The saved id is read before the requery. The spinner is reset to position 0, then moved to
	 * the row whose _id matches; with no match it stays at 0.
	 */
	private void updateCfopPadrao() {
		String cfopId = ConfiguracoesDB.obter("cfop.padrao");
		cfopPadraoAdapter.changeCursor(VendasDB.listarCfop(true));
		cfopPadraoSpinner.setSelection(0);
		for (int i=0; i<cfopPadraoSpinner.getCount(); i++) {
			Cursor c = (Cursor) cfopPadraoSpinner.getItemAtPosition(i);
			if (c.getString(c.getColumnIndex("_id")).equals(cfopId)) {
				cfopPadraoSpinner.setSelection(i);
				break;
			}
		}
	}
	
	private void onClickSalvar() {
		// Names are trimmed before the 60-character check, so trailing spaces do not count toward
		// the limit.
		String nome = nomeEd.getText().toString().trim();
		String nomeFantasia = nomeFantasiaEd.getText().toString().trim();
		String cnpjCpf = CnpjCpfMask.unmask(cnpjCpfEd.getText().toString());
		String inscrEstadual = inscrEstadualEd.getText().toString();
		String logradouro = logradouroEd.getText().toString().trim();
		String numero = numeroEd.getText().toString();
		String complemento = complementoEd.getText().toString().trim();
		String bairro = bairroEd.getText().toString().trim();
		String cep = cepEd.getText().toString();
		String telefone = telefoneEd.getText().toString().trim();
		String cnpjAutorizadoXml = CnpjCpfMask.unmask(edtCnpjAutorizadoXml.getText().toString().trim());

		// Required fields. Nome fantasia, complemento and telefone are optional, and a null crt
		// means no regime was chosen.
		if (null == crt || nome.isEmpty() || cnpjCpf.isEmpty() || inscrEstadual.isEmpty() || logradouro.isEmpty() || numero.isEmpty() || bairro.isEmpty() || cep.isEmpty()) {
			toastLong(R.string.preencha_campos);
			return;
		}

		// The issuer's number must pass Util.checkCNPJ; a CPF-length value is handled only as that
		// method decides.
		if (!Util.checkCNPJ(cnpjCpf)) {
			toastLong(R.string.cnpj_digitos);
			return;
		}

		if (nome.length() > 60 && nomeFantasia.length() > 60){
			toastLong(R.string.emissor_erro_length_rz_nf);
			return;
		} else if (nome.length() > 60){
			toastLong(R.string.emissor_erro_length_rz);
			return;
		} else if (nomeFantasia.length() > 60){
			toastLong(R.string.emissor_erro_length_nf);
			return;
		}

		// The authorized CNPJ is checked only when the state is BA and the field is not empty;
		// focus moves to it so it can be corrected.
		if ("BA".equals(uf) && !cnpjAutorizadoXml.isEmpty() && !Util.checkCNPJ(cnpjAutorizadoXml)){
			toastLong(R.string.cnpj_autorizado_digitos);
			edtCnpjAutorizadoXml.requestFocus();
			return;
		}

		// An empty nome fantasia is saved as a copy of the razão social.
		if (nomeFantasia.isEmpty()) {
			nomeFantasia = nome;
		}
		// Empty optional fields are stored as null rather than as empty strings.
		if (complemento.isEmpty()) {
			complemento = null;
		}
		if (telefone.isEmpty()) {
			telefone = null;
		}

		// The city id comes from the current spinner row; the state is implied by that city.
		Cursor c = (Cursor) cidadeSpinner.getItemAtPosition(cidadeSpinner.getSelectedItemPosition());
		int cidadeId = c.getInt(c.getColumnIndex("_id"));
		// Writes the form back to the emitter row; the literal and null arguments are passed
		// unchanged on every save.
		EmissoresDB.atualizar(Util.idEmpresa, nome, nomeFantasia, cnpjCpf, inscrEstadual, null, null, "2000-01-01", "2000-01-01", null, null, crt, 0.65f, 3f, logradouro, numero, complemento, cep, bairro, telefone, null, null, cidadeId, null, null, null, cnpjAutorizadoXml);
		// ID_UF is read back from the saved row rather than taken from the state spinner, then the
		// taxes are refreshed with a flag that is true only for regime "1".
		Cursor d = EmissoresDB.obter(Util.idEmpresa);
		d.moveToFirst();
		int idUf = d.getInt(d.getColumnIndex("ID_UF"));
		d.close();
		EmissoresDB.atualizarImpostos(Util.idEmpresa, idUf, crt.equals("1"));
		
		toastLong(R.string.emissor_atualizado);
		
		// Reports RESULT_OK to the caller, then closes the screen through the back action.
		setResult(RESULT_OK);
		onBackPressed();
	}
	
	/**
	 * Sets the labels of the required fields from HTML string resources.
	 */
	private void atualizarTexto() {
		((TextView) findViewById(R.id.nome)).setText(Util.fromHtml(getString(R.string.razao_social_red)));
		((TextView) findViewById(R.id.cnpjcpf)).setText(Util.fromHtml(getString(R.string.cnpj_red)));
		((TextView) findViewById(R.id.inscricao_estadual)).setText(Util.fromHtml(getString(R.string.inscricao_estadual_red)));
		((TextView) findViewById(R.id.logradouro)).setText(Util.fromHtml(getString(R.string.logradouro_red)));
		((TextView) findViewById(R.id.numero)).setText(Util.fromHtml(getString(R.string.numero_red)));
		((TextView) findViewById(R.id.bairro)).setText(Util.fromHtml(getString(R.string.bairro_red)));
		((TextView) findViewById(R.id.cep)).setText(Util.fromHtml(getString(R.string.cep_red)));
	}
	
	@Override
	protected void onDestroy() {
		if (dialog != null) {
			// The dismiss listener is removed first so dismissing during destruction does not
			// requery the default-CFOP spinner.
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
		if (cfopUtilizadosAdapter != null) {
			cfopUtilizadosAdapter.changeCursor(null);
		}
		// Passing null closes each adapter's current cursor.
		cfopPadraoAdapter.changeCursor(null);
		cidadeAdapter.changeCursor(null);
		((SimpleCursorAdapter) ufSpinner.getAdapter()).changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Last lookup started; a new lookup is refused while this one has not finished.
	 */
	private SearchCepTask searchCepTask;

	private void onClickSearchCep() {
		String cep = ((EditText) findViewById(R.id.cep_edit)).getText().toString().trim();
		// The CEP must be exactly 8 characters after trimming, e.g. "12345678". A lookup still
		// running gives the same invalid-CEP message.
		if (cep == null || cep.length() != 8 || (searchCepTask != null && !searchCepTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
			toastLong(getResources().getString(R.string.cep_invalido));
			return;
		}
		// The thread-pool executor runs the lookup alongside other AsyncTasks instead of queuing
		// it behind them.
		searchCepTask = new SearchCepTask(this, cep);
		//noinspection deprecation
		searchCepTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Static class holding only a weak reference, so a lookup in progress does not keep a closed
	 * screen alive.
	 */
	private static class SearchCepTask extends AsyncTask<Void, Void, EnderecoWeb.Endereco> {
		private final WeakReference<EmissorCadastroActivity> weakReference;
		private final String cep;

		SearchCepTask(final EmissorCadastroActivity activity, final String cep) {
			weakReference = new WeakReference<>(activity);
			this.cep = cep;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			EmissorCadastroActivity activity = weakReference.get();
			activity.hideKeyboard();
			// Shows a waiting indicator that onPostExecute closes with encerrarAguardar.
			activity.exibirAguardar(R.string.consultando_cep_aguarde);
		}

		@Override
		protected EnderecoWeb.Endereco doInBackground(Void... params) {
			// Runs on a background thread; a null result or a set erro field is treated as not
			// found.
			return EnderecoWeb.getEndereco(cep);
		}

		@Override
		protected void onPostExecute(EnderecoWeb.Endereco endereco) {
			super.onPostExecute(endereco);
			EmissorCadastroActivity activity = weakReference.get();
			// The screen was collected while the lookup ran, so there is nothing to update.
			if (activity == null) {
				return;
			}
			if (endereco == null || endereco.erro != null) {
				activity.toastLong(activity.getResources().getString(R.string.cep_nao_localizado));
			} else {
				if (endereco.logradouro != null) {
					((EditText) activity.findViewById(R.id.logradouro_edit)).setText(endereco.logradouro);
				}
				if (endereco.bairro != null) {
					((EditText) activity.findViewById(R.id.bairro_edit)).setText(endereco.bairro);
				}
				// Only a non-empty city name replaces cidade, which the city reselection then
				// uses.
				if (endereco.localidade != null && endereco.localidade.length() > 0) {
					activity.cidade = endereco.localidade;
				}
				if (endereco.uf != null && endereco.uf.length() > 0) {
					// For a different state, selecting it fires the state listener, which reloads
					// cities and picks cidade. For the same state that listener would not fire, so
					// the city is matched here directly and reselected only if it is not already
					// selected.
					for (int i = 0; i < activity.ufSpinner.getCount(); ++i) {
						Cursor cursor = (Cursor) activity.ufSpinner.getItemAtPosition(i);
						if (cursor.getString(cursor.getColumnIndex("UF")).equals(endereco.uf)) {
							if (activity.ufSpinner.getSelectedItemPosition() == i) {
								for (int z = 0; z < activity.cidadeSpinner.getCount(); ++z) {
									Cursor cursorCidade = (Cursor) activity.cidadeSpinner.getItemAtPosition(z);
									if (cursorCidade.getString(cursorCidade.getColumnIndex("C_NOME")).equals(activity.cidade)
											&& activity.cidadeSpinner.getSelectedItemPosition() != z) {
										activity.cidadeSpinner.setSelection(z);
										break;
									}
								}
							} else {
								activity.ufSpinner.setSelection(i);
							}
							break;
						}
					}

				}
				// Shown whenever the lookup succeeded, even if only some of the fields were
				// filled.
				activity.toastLong(activity.getResources().getString(R.string.endereco_atualizado));
			}
			// Runs on success and on not-found alike, so the waiting indicator is always closed.
			activity.encerrarAguardar();
		}
	}
}
