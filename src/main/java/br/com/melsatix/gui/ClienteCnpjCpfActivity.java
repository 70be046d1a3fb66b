/*
 * Runs the screen where a sale's customer is picked by CNPJ or CPF. It reads the sale id, total,
 * person kind and NFe flag from the intent. Each edit to the document field is reformatted and
 * validated, and matching stored customers are listed while the user types. "Consultar" starts
 * ConsultaTask, which queries the document remotely and inserts or updates the local customer.
 * "Continuar" links the customer to the sale and opens the next screen. The fields cnpjCPF,
 * tipoPessoa and idCidade carry state between the UI thread, the background task and the spinner
 * listeners.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Util;

import jalraVio.nfe.NfeCadastroContribuinte;

import java.lang.ref.WeakReference;

public class ClienteCnpjCpfActivity extends ActivityDefault {

	/**
	 * Extra key whose int value is CLIENTE_CNPJ or CLIENTE_CPF; onCreate treats any value other
	 * than CLIENTE_CNPJ as CPF.
	 */
	public static final String CLIENTE_NAME = "br.com.melsatix.cliente";
	
	/**
	 * Used both by ConsultaTask and by onClickContinuar when they open ClienteCadastroActivity, so
	 * onActivityResult reloads the name after either path.
	 */
	private static final int REQUEST_CODE = 55;

	public static final int CLIENTE_CNPJ = 0;
	public static final int CLIENTE_CPF = 1;

	private ListView listCliente;
	/**
	 * The two adapters share listCliente and are swapped in by the watchers: this one shows the
	 * CNPJCPF column for digit searches, adapterClienteNome shows NOME for letter searches.
	 */
	private SimpleCursorAdapter adapterCliente;
	private SimpleCursorAdapter adapterClienteNome;
	private EditText clienteValor;
	private EditText nomeCliente;
	private View consultar;
	private View continuar;
	private int idVenda;
	private String total;
	/**
	 * 'J' for CNPJ or 'F' for CPF; passed to every ClientesDB lookup and stored as the person kind
	 * on insert and update.
	 */
	private char tipoPessoa;
	/**
	 * Digits-only document copied here by onClickConsultar so ConsultaTask can read it from its
	 * background thread.
	 */
	private String cnpjCPF;
	private int cliente;
	private boolean nfe;
	private LinearLayout ltList;
	/**
	 * True while ltList is anchored below the name field; setLayoutParam uses it to skip
	 * reapplying the same anchor on every keystroke.
	 */
	private boolean lyParamEdtNomeCliente;
	/**
	 * Only created when nfe is true, in setListeners.
	 */
	private RelativeLayout.LayoutParams relativeParams;
	private Spinner spinnerUf;
	private Spinner spinnerCidade;
	/**
	 * City id as a string, set by popularCampos and read by the UF listener to reselect that city
	 * after the city list reloads.
	 */
	private String idCidade;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lyParamEdtNomeCliente = false;

		setContentView(R.layout.activity_cliente_cnpj_cpf);

		// Without extras, idVenda stays 0, cliente stays 0 (CLIENTE_CNPJ) and nfe stays false.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			idVenda = b.getInt("ID_VENDA");
			total = b.getString("TOTAL_VENDA");
			cliente = b.getInt(CLIENTE_NAME);
			nfe = b.getBoolean("EMISSAO_NFE", false);
		}

		if (cliente == CLIENTE_CNPJ) {
			tipoPessoa = 'J';
			((TextView) findViewById(R.id.tipo_cliente)).setText(getResources()
					.getString(R.string.cnpj));
		} else {
			((TextView) findViewById(R.id.tipo_cliente)).setText(getResources()
					.getString(R.string.cpf));
			tipoPessoa = 'F';
		}

		// setListeners must run first, because popularCampos walks spinnerUf items, and the UF
		// adapter is installed in setListeners. Passing false with Util.idEmpresa loads the
		// issuer's record to preselect its UF and city.
		setListeners();
		popularCampos(false, Util.idEmpresa);
	}

	/**
	 * Shared empty filter set, so setFilters with it leaves the editable with no input filters
	 * before the formatted text is written back.
	 */
	private static InputFilter[] inputFilters = new InputFilter[] {};

	private void setListeners() {
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listCliente.getVisibility() == View.VISIBLE) {
					listCliente.setVisibility(View.GONE);
				}
				hideKeyboard();
			}
		});

		clienteValor = (EditText) findViewById(R.id.cliente_valor);
		nomeCliente = (EditText) findViewById(R.id.edt_nome_cliente);
		ltList = (LinearLayout) findViewById(R.id.ltList);
		spinnerUf = (Spinner) findViewById(R.id.spinnerUf);
		spinnerCidade = (Spinner) findViewById(R.id.spinnerCidade);
		// NFe mode gives a numeric keyboard and shows an editable name field plus UF and city
		// spinners; otherwise the name is only shown in the nome_cliente label.
		if (nfe) {
			clienteValor.setInputType(InputType.TYPE_CLASS_NUMBER);
			((TextView) findViewById(R.id.nome_cliente)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtUf)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtCidade)).setVisibility(View.VISIBLE);
			nomeCliente.setVisibility(View.VISIBLE);
			spinnerUf.setVisibility(View.VISIBLE);
			spinnerCidade.setVisibility(View.VISIBLE);
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		listCliente = (ListView) findViewById(R.id.cliente_list);
		// Both adapters start without a cursor; later changeCursor calls close the cursor they
		// replace, so only cursors that are never handed over are closed by hand below.
		adapterCliente = new SimpleCursorAdapter(this,
				R.layout.item_pesquisa, null,
				new String[] { "CNPJCPF" }, new int[] { R.id.text1 }, 0);
		adapterClienteNome = new SimpleCursorAdapter(this,
				R.layout.item_pesquisa, null, new String[] { "NOME" },
				new int[] { R.id.text1 }, 0);
		listCliente.setAdapter(adapterCliente);
		listCliente.setFocusable(false);
		listCliente.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Setting the text runs afterTextChanged again, which formats, validates and fills
				// the name; popularCampos then preselects the chosen customer's UF and city.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				clienteValor.setText(cursor.getString(cursor
						.getColumnIndex("CNPJCPF")));
				popularCampos(true, cursor.getInt(cursor
						.getColumnIndex("_id")));
			}
		});
		consultar = findViewById(R.id.cliente_consultar);
		continuar = findViewById(R.id.cliente_continuar);
		clienteValor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (nfe) setLayoutParam(false);
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The watcher is detached while it rewrites the text, otherwise replace() would
				// call afterTextChanged again recursively.
				clienteValor.removeTextChangedListener(this);

				// importante guardar a posicao antes da formatacao
				int selectionStart = clienteValor.getSelectionStart();
				// The length before formatting lets the cursor keep its place: if formatting turns
				// 4 typed characters into 5 with the cursor at 4, it moves to 4 + (5 - 4) = 5.
				int max = clienteValor.getText().toString().length();
				boolean validCpfCnpj = false;

				// se for letra nao aplica a formatacao
				String text;
				// Any letter means a name search, so no formatting happens and validCpfCnpj stays
				// false, sending the flow to the listing branch below.
				if (editable.toString().matches(".*[a-zA-Z].*")) {
					text = editable.toString();
				} else if (cliente == CLIENTE_CNPJ) {
					text = Util.formatCnpj(editable.toString());
					validCpfCnpj = Util.checkCNPJ(text);
				} else {
					text = Util.formatCpf(editable.toString());
					validCpfCnpj = Util.checkCPF(text);
				}

				// remove os filtros antes de substituir o texto
				editable.setFilters(inputFilters);
				editable.replace(0, editable.length(), text);

				clienteValor.setSelection(selectionStart + (text.length() - max));
				clienteValor.addTextChangedListener(this);

				// filtra apenas os digitos
				String cnpjCPF = text.replaceAll("[\\D]", "");
				// A valid document hides the suggestions and enables the buttons; in NFe mode
				// "Continuar" also needs a name of at least 2 characters.
				if (validCpfCnpj) {
					ClientesDB.Cliente cli = ClientesDB.obterPeloCNPJCPF(cnpjCPF,
							tipoPessoa);

					// se tiver cadastrado o nome do cliente, exibir na tela
					if (cli == null || cli.nome == null || cli.nome.equals("")) {
						if (!nfe) setNomeCliente("");
					} else {
						setNomeCliente(cli.nome);
					}

					// habilita os botoes; no NFe o continuar depende do nome
					if (!nfe) {
						consultar.setEnabled(true);
						continuar.setEnabled(true);
					} else {
						consultar.setEnabled(true);
						if(nomeCliente.getText().toString().length()>1) continuar.setEnabled(true);
					}
					
					listCliente.setVisibility(View.GONE);
					
				} else {
		
					// Invalid or partial input: suggestions are listed by name when letters are
					// present, by digit prefix otherwise, and nothing is listed when no digits
					// remain.
					Cursor cursor;
					// procura pelo nome se letras forem digitadas
					if (text.matches(".*[a-zA-Z].*")) {
						cursor = ClientesDB.listar(text, false, tipoPessoa);
						if (cursor.getCount() > 0) {
							adapterClienteNome.changeCursor(cursor);
							listCliente.setAdapter(adapterClienteNome);
							listCliente.setSelectionAfterHeaderView();
							listCliente.setVisibility(View.VISIBLE);
						} else {
							cursor.close();
							listCliente.setVisibility(View.GONE);
						}
					} else {
						// senao procura pelo digitado se for diferente de
						// branco
						if (!("".equals(cnpjCPF))) {
							cursor = ClientesDB.listarPorCnpjCpf(cnpjCPF,
									tipoPessoa);
							if (cursor.getCount() > 0) {
								adapterCliente.changeCursor(cursor);
								listCliente.setAdapter(adapterCliente);
								listCliente.setSelectionAfterHeaderView();
								listCliente.setVisibility(View.VISIBLE);
							} else {
								cursor.close();
								listCliente.setVisibility(View.GONE);
							}
						} else {
							listCliente.setVisibility(View.GONE);
						}
					}

					// desativa o botao pois o cliente nao foi validado
					if (consultar.isEnabled() || continuar.isEnabled()) {
						consultar.setEnabled(false);
						continuar.setEnabled(false);
						if(!nfe) setNomeCliente("");
					}
				}
			}
		});

		nomeCliente.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Typing in the name field moves the suggestion list below that field.
				setLayoutParam(true);
			}

			@Override
			public void afterTextChanged(Editable editable) {
				nomeCliente.removeTextChangedListener(this);
				
				String text = editable.toString();
				boolean letras = false;
				
				if (editable.toString().matches(".*[a-zA-Z].*")) {
					letras = true;
				}
				
				if (letras) {
					String cnpjCPF = clienteValor.getText().toString().replaceAll("[\\D]", "");
					// The document digits are checked against both the CPF and the CNPJ rules,
					// whichever tipoPessoa is.
					boolean validCpfCnpj = Util.checkCPF(cnpjCPF) || Util.checkCNPJ(cnpjCPF);
					// With an invalid document or a name of 0 or 1 characters, "Continuar" is
					// disabled and the name is used as a search; otherwise both buttons are
					// enabled.
					if(!validCpfCnpj || text.length()<=1) {
						if(continuar.isEnabled()) {
							continuar.setEnabled(false);
						}
						Cursor cursor;
						if (!text.equals("") && text.matches(".*[a-zA-Z].*")) {
							cursor = ClientesDB.listar(text, false, tipoPessoa);
							if (cursor.getCount() > 0) {
								adapterClienteNome.changeCursor(cursor);
								listCliente.setAdapter(adapterClienteNome);
								listCliente.setSelectionAfterHeaderView();
								listCliente.setVisibility(View.VISIBLE);
							} else {
								cursor.close();
								listCliente.setVisibility(View.GONE);
							}
						} else {
							listCliente.setVisibility(View.GONE);
						}
					} else {
						listCliente.setVisibility(View.GONE);
						consultar.setEnabled(true);
						continuar.setEnabled(true);
					}
				} else {
					// A name without letters never enables "Continuar".
					if(continuar.isEnabled()) continuar.setEnabled(false);
					listCliente.setVisibility(View.GONE);
				}

				// remove os filtros antes de substituir o texto
				editable.setFilters(inputFilters);
				// Writes the same text back and puts the cursor at its end.
				editable.replace(0, editable.length(), text);
				
				nomeCliente.setSelection(text.length());
				nomeCliente.addTextChangedListener(this);
			}
		});

		consultar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick()) {
					onClickConsultar();
				}
			}
		});
		continuar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick()) {
					onClickContinuar();
				}
			}
		});

		// esconde o teclado ao tocar nos spinners
		OnTouchListener toqueListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				requestFocusHideKeyboard(v);
				return false;
			}
		};
		
		final SimpleCursorAdapter cidadeAdapter = new SimpleCursorAdapter(this,
				R.layout.item_spinner, null,
				new String[] { "C_NOME" }, new int[] { R.id.text1 }, 0);
		spinnerCidade.setAdapter(cidadeAdapter);
		
		// The UF list is loaded once; selecting a UF reloads spinnerCidade through cidadeAdapter.
		SimpleCursorAdapter ufAdapter = new SimpleCursorAdapter(this,
				R.layout.item_spinner, EnderecosDB.listarUf(null, 0),
				new String[] { "NOME" }, new int[] { R.id.text1 }, 0);
		spinnerUf.setAdapter(ufAdapter);
		spinnerUf.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// changeCursor closes the previous city cursor. The first city is selected unless
				// one matches idCidade, e.g. the issuer's or the picked customer's city.
				Cursor uf = (Cursor) parent.getItemAtPosition(position);
				Cursor cidades = EnderecosDB.listarCidadePorUf(uf.getInt(uf.getColumnIndex("_id")));
				cidadeAdapter.changeCursor(cidades);
				spinnerCidade.setSelection(0);
				for (int i = 0; i < spinnerCidade.getCount(); i++) {
					Cursor cursor = (Cursor) spinnerCidade.getItemAtPosition(i);
					String id_cidade = cursor.getString(cursor.getColumnIndex("_id"));
					if (idCidade.equals(id_cidade)) {
						spinnerCidade.setSelection(i);
						break;
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinnerUf.setOnTouchListener(toqueListener);
		spinnerCidade.setOnTouchListener(toqueListener);
	}

	// atualiza o label ou o edit text da tela conforme o parametro do nfe,
	// executando na thread de UI.
	private void setNomeCliente(final String nome) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (nfe) {
					nomeCliente.setText(nome);
				} else {
					((TextView) findViewById(R.id.nome_cliente)).setText(nome);
				}
			}
		});
	}

	/**
	 * Reads UF and ID_CIDADE from a customer (true) or issuer (false) record. If that UF is
	 * already selected, Android does not fire onItemSelected again, so the city is matched here
	 * directly; otherwise setSelection fires the UF listener, which reloads cities and matches
	 * idCidade.
	 */
	private void popularCampos(boolean cliente, int idRegistro) {
		Cursor cursor;
		if (cliente) {
			cursor = ClientesDB.obter(idRegistro);
		} else {
			cursor = EmissoresDB.obter(idRegistro);
		}
		if (cursor.moveToFirst()) {
			String uf = cursor.getString(cursor.getColumnIndex("UF"));
			idCidade = cursor.getString(cursor.getColumnIndex("ID_CIDADE"));
			for (int i = 0; i < spinnerUf.getCount(); i++) {
				Cursor cur = (Cursor) spinnerUf.getItemAtPosition(i);
				String label = cur.getString(cur.getColumnIndex("UF"));
				if (label.equals(uf)) {
					if(spinnerUf.getSelectedItemPosition() == i) {
						for (int j = 0; j < spinnerCidade.getCount(); j++) {
							Cursor cur1 = (Cursor) spinnerCidade.getItemAtPosition(j);
							String id_cidade = cur1.getString(cur1.getColumnIndex("_id"));
							if (idCidade.equals(id_cidade)) {
								spinnerCidade.setSelection(j);
								break;
							}
						}
					} else spinnerUf.setSelection(i);
					break;
				}
			}
		}
		cursor.close();
	}

	/**
	 * The digits are stored in the field before the task starts, and the task runs on the
	 * thread-pool executor so it does not queue behind other AsyncTasks.
	 */
	private void onClickConsultar() {
		exibirAguardar(R.string.consultando_aguarde);
		cnpjCPF = clienteValor.getText().toString().replaceAll("[\\D]", "");
		new ConsultaTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Holds the activity through a WeakReference so the running task does not keep it alive. It
	 * returns a string resource id for the message shown in onPostExecute.
	 */
	private static class ConsultaTask extends
			AsyncTask<Void, Void, Integer> {
		private final WeakReference<ClienteCnpjCpfActivity> weakReference;
		private NfeCadastroContribuinte contribuinte;
		private int idCliente;

		ConsultaTask(ClienteCnpjCpfActivity activity) {
			super();
			weakReference = new WeakReference<ClienteCnpjCpfActivity>(activity);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				ClienteCnpjCpfActivity activity = weakReference.get();
				contribuinte = Util.nfeConsultaCadastro(
						activity.getApplicationContext(), activity.cnpjCPF);
				activity.encerrarAguardar();
				if (contribuinte.codigoStatus == null) {
					return R.string.erro_consultar_cliente;
				} else if (contribuinte.codigoStatus.equals("111")
						&& contribuinte.cnpjCPF != null) {
					
					// The returned document is padded on the left with '0' to 14 digits for CNPJ
					// or 11 for CPF before it is stored.
					int tamanho = activity.cliente == CLIENTE_CNPJ ? 14 : 11;
					contribuinte.cnpjCPF = Util.padLeft(contribuinte.cnpjCPF,
							'0', tamanho);
					
					// The lookup uses the typed digits: a missing customer is inserted with status
					// "ATV" and the returned data, an existing one is updated with it.
					ClientesDB.Cliente cli = ClientesDB.obterPeloCNPJCPF(
							activity.cnpjCPF, activity.tipoPessoa);
					if (cli == null) {
						idCliente = ClientesDB.cadastrar(contribuinte.nome,
								contribuinte.cnpjCPF, ""
										+ activity.tipoPessoa,
								"ATV",
								contribuinte.nomeFantasia, null, null, null,
								null, null, contribuinte.inscrEstadual, null,
								contribuinte.logradouro, contribuinte.numero,
								contribuinte.complemento, contribuinte.CEP,
								contribuinte.bairro, null, null, null, null);
					} else {
						idCliente = cli.idCliente;
						ClientesDB.atualizar(idCliente, contribuinte.nome,
								contribuinte.nomeFantasia, null,
								contribuinte.cnpjCPF, null, null, null, null,
								contribuinte.inscrEstadual, null, "" + activity.tipoPessoa,
								contribuinte.logradouro, contribuinte.numero,
								contribuinte.complemento, contribuinte.CEP,
								contribuinte.bairro, null, null, null, null,
								"ATV", false);
					}
					// The municipality code returned by the query selects the local city; the
					// customer's city changes only when a matching row exists.
					Cursor cidade = EnderecosDB
							.obterCidadePeloIBGE(contribuinte.codigoMunicipio);
					if (cidade.getCount() > 0) {
						cidade.moveToFirst();
						ClientesDB.atualizarCidade(idCliente, cidade.getInt(cidade
								.getColumnIndex("ID_CIDADE")));
					}

					cidade.close();
					activity.setNomeCliente(contribuinte.nome);
					return R.string.cliente_encontrado;
				} else {
					return R.string.cliente_nao_encontrado;
				}
			} catch (Exception e) {
				return R.string.erro_consultar_cliente;
			}
		}

		@Override
		protected void onPostExecute(Integer mensagem) {
			try {
				ClienteCnpjCpfActivity activity = weakReference.get();
				activity.encerrarAguardar();
				// Names longer than 60 characters open the customer form, with REQUEST_CODE,
				// instead of showing a toast.
				if (mensagem == R.string.cliente_encontrado && contribuinte.nome.length() > 60) {
					Intent intent = new Intent(activity, ClienteCadastroActivity.class);
					intent.putExtra("idCliente", idCliente);
					activity.startActivityForResult(intent, REQUEST_CODE);
				} else {
					activity.toastLong(mensagem);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Finds or registers the customer from the typed digits and name, then attaches it to the sale
	 * and starts the next screen.
	 */
	private void onClickContinuar() {
		// filtra apenas os digitos
		String cnpjCPF = clienteValor.getText().toString().replaceAll("[\\D]", "");

		ClientesDB.Cliente cli = ClientesDB.obterPeloCNPJCPF(
				cnpjCPF, tipoPessoa);

		int idCliente = 0;
		String nome = ((TextView) findViewById(R.id.edt_nome_cliente)).getText().toString();

		if (cli == null) {
			// A new customer gets only name, document, person kind and "ATV"; all other columns
			// are null.
			idCliente = ClientesDB.cadastrar(nome, cnpjCPF,
					"" + tipoPessoa, "ATV",
					null, null, null, null, null, null,
					null, null, null, null, null, null, null,
					null, null, null, null);
		} else {
			idCliente = cli.idCliente;
		}
		// Names over 60 characters go to the full customer form instead; the sale is not linked
		// and no next screen opens here.
		if(nome.length()>60) {
			Intent intent = new Intent(this, ClienteCadastroActivity.class);
			intent.putExtra("idCliente", idCliente);
			startActivityForResult(intent, REQUEST_CODE);
			return;
		}
		// In NFe mode the city chosen in the spinner is saved on the customer before the sale is
		// linked.
		if (nfe && idCliente > 0) {
			Cursor cursor = (Cursor) spinnerCidade.getItemAtPosition(spinnerCidade.getSelectedItemPosition());
			int id_cidade = cursor.getInt(cursor.getColumnIndex("_id"));
			ClientesDB.atualizarCidade(idCliente, id_cidade);
		}

		VendasDB.alterarCliente(idVenda, idCliente);

		// abre a proxima activity
		Class<?> next;
		// The NOTA_INDISPONIVEL extra chooses the next screen; each path passes the sale id and
		// total.
		boolean notaInd = getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false);

		if (notaInd) {
			next = NotaIndisponivelActivity.class;
		} else {
			next = ProcessoActivity.class;
		}

		Intent startNextActivity = new Intent(this, next);
		startNextActivity.putExtra("ID_VENDA", idVenda);
		startNextActivity.putExtra("TOTAL_VENDA", total);
		
		if (notaInd) {
			NotaIndisponivelActivity.resetValues();
			startActivity(startNextActivity);
		} else {
			// The status is set before the next screen starts, and authorization starts after it,
			// using the SAT and NFe flags from this screen's intent.
			Venda.setStatus(Venda.PROCESSING);
			startActivity(startNextActivity);
			Venda.autorizar(idVenda, getBaseContext(),
					getIntent().getBooleanExtra("EMISSAO_SAT", false),
					getIntent().getBooleanExtra("EMISSAO_NFE", false));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the name from the database whatever the resultCode is. Only REQUEST_CODE is
		// handled here, which ConsultaTask also uses.
		if (requestCode == REQUEST_CODE) {
			ClientesDB.Cliente cliente = ClientesDB.obterPeloCNPJCPF(
					clienteValor.getText().toString().replaceAll("[\\D]", ""), tipoPessoa);
			if(nfe) {
				nomeCliente.setText(cliente.nome);
			} else {
				((TextView) findViewById(R.id.nome_cliente)).setText(cliente.nome);
			}
		}
	}

	/**
	 * Rules are stored per verb, so each addRule replaces the previous anchor for ALIGN_START,
	 * ALIGN_END and BELOW; true anchors ltList under the name field, false under the document
	 * field.
	 */
	private void setLayoutParam(boolean b) {
		if (b && !lyParamEdtNomeCliente) {
			relativeParams.addRule(RelativeLayout.ALIGN_START, R.id.edt_nome_cliente);
			relativeParams.addRule(RelativeLayout.ALIGN_END, R.id.edt_nome_cliente);
			relativeParams.addRule(RelativeLayout.BELOW, R.id.edt_nome_cliente);
			ltList.setLayoutParams(relativeParams);
			lyParamEdtNomeCliente = true;
		} else if (!b && lyParamEdtNomeCliente) {
			relativeParams.addRule(RelativeLayout.ALIGN_START, R.id.cliente_valor);
			relativeParams.addRule(RelativeLayout.ALIGN_END, R.id.cliente_valor);
			relativeParams.addRule(RelativeLayout.BELOW, R.id.cliente_valor);
			ltList.setLayoutParams(relativeParams);
			lyParamEdtNomeCliente = false;
		}
	}

}
