/*
 * Links a customer of person type 'E' to an existing sale, then moves the sale on to the next
 * screen. As the user types, ClientesDB is searched by name or by document number, and matches
 * appear in a list; tapping a match fills the field. Continue looks up the typed document and
 * registers a new customer if none is found. It then updates the sale through VendasDB and opens
 * either the unavailable-note screen or the processing screen. The sale id and total come in as
 * intent extras and are passed on unchanged.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import br.com.melsatix.R;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.VendasDB;

public class ClienteEstrangeiroActivity extends ActivityDefault {

	private EditText clienteValor;
	private ListView listCliente;
	private SimpleCursorAdapter adapterCliente;
	private SimpleCursorAdapter adapterClienteNome;
	private View continuar;
	/**
	 * Both are read from the launching intent; with no extras, idVenda stays 0 and total stays
	 * null.
	 */
	private int idVenda;
	private String total;

	/**
	 * Passed to every ClientesDB call here, so searches, lookups and new registrations all use
	 * this person type.
	 */
	private char tipoPessoa = 'E';

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cliente_estrangeiro);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			idVenda = extras.getInt("ID_VENDA");
			total = extras.getString("TOTAL_VENDA");
		}

		setListeners();
	}

	private void setListeners() {
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);

		clienteValor = (EditText) findViewById(R.id.cliente_valor);
		listCliente = (ListView) findViewById(R.id.cliente_list);
		// Two adapters share one row layout; one binds the CNPJCPF column and the other binds
		// NOME. The list swaps between them depending on the search mode, and both start with no
		// cursor.
		adapterCliente = new SimpleCursorAdapter(this, R.layout.item_pesquisa, null, new String[] { "CNPJCPF" }, new int[] { R.id.text1 }, 0);
		adapterClienteNome = new SimpleCursorAdapter(this, R.layout.item_pesquisa, null, new String[] { "NOME" }, new int[] { R.id.text1 }, 0);
		listCliente.setAdapter(adapterCliente);
		listCliente.setFocusable(false);
		listCliente.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				Cursor cursor = (Cursor) listView.getItemAtPosition(position);
				// Always writes the document number, even when the name adapter is showing.
				// setText runs the TextWatcher synchronously, which may show the list again, so
				// the following line hides it afterwards.
				clienteValor.setText(cursor.getString(cursor.getColumnIndex("CNPJCPF")));
				listCliente.setVisibility(View.GONE);
			}
		});

		continuar = findViewById(R.id.cliente_continuar);

		clienteValor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				clienteValor.removeTextChangedListener(this);
				int cursorPos = clienteValor.getSelectionStart();
				int tamOrig = clienteValor.getText().toString().length();
				String resultado = s.toString();
				int tamFinal = resultado.length();

				clienteValor.setSelection(cursorPos + tamFinal - tamOrig);
				clienteValor.addTextChangedListener(this);

				// Text with letters is searched by name, otherwise by document number
				if (resultado.matches(".*[a-zA-Z].*")) {
					Cursor cursor = ClientesDB.listar(resultado, false, tipoPessoa);
					// An empty cursor is closed at once. A non-empty one goes to changeCursor,
					// which closes the adapter's previous cursor.
					if (cursor.getCount() > 0) {
						adapterClienteNome.changeCursor(cursor);
						listCliente.setAdapter(adapterClienteNome);
						listCliente.setSelectionAfterHeaderView();
						listCliente.setVisibility(View.VISIBLE);
					} else {
						cursor.close();
						listCliente.setVisibility(View.GONE);
					}
					// Continue is enabled once the text passes 4 characters, e.g. "ABCDE". Only an
					// empty field disables it again, so trimming back to 3 characters leaves it
					// enabled.
					if (resultado.length() > 4) {
						continuar.setEnabled(true);
					}
				} else {

					if (!"".equals(resultado)) {
						Cursor cursor = ClientesDB.listarPorCnpjCpf(resultado, tipoPessoa);
						if (cursor.getCount() > 0) {
							adapterCliente.changeCursor(cursor);
							listCliente.setAdapter(adapterCliente);
							listCliente.setSelectionAfterHeaderView();
							listCliente.setVisibility(View.VISIBLE);
						} else {
							cursor.close();
							listCliente.setVisibility(View.GONE);
						}
						if (resultado.length() > 4) {
							continuar.setEnabled(true);
						}
					} else {
						listCliente.setVisibility(View.GONE);
						continuar.setEnabled(false);
					}
				}

			}
		});

		continuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continues only when oneClick() returns true.
				if (oneClick()) {
					onClickContinuar();
				}
			}
		});
	}

	private void onClickContinuar() {
		EditText idValor = (EditText) findViewById(R.id.cliente_valor);
		// Dots, slashes and hyphens are stripped, so "12.345/6-7" becomes "1234567" for both the
		// lookup and any registration.
		String valorCliente = idValor.getText().toString().replaceAll("[./-]", "");
		ClientesDB.Cliente cliente = ClientesDB.obterPeloCNPJCPF(valorCliente, tipoPessoa);
		int idCliente = 0;

		if (cliente != null) {
			idCliente = cliente.idCliente;
		} else {
			// With no match, registers a customer with an empty name, the stripped value as
			// document, the type as a string, status "ATV" and all other fields null. The returned
			// id is then linked to the sale.
			idCliente = ClientesDB.cadastrar("", valorCliente, "" + tipoPessoa, "ATV", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		}

		VendasDB.alterarCliente(idVenda, idCliente);

		boolean notaIndisponivel = getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false);
		Intent intent = new Intent(this, notaIndisponivel ? NotaIndisponivelActivity.class : ProcessoActivity.class);
		intent.putExtra("ID_VENDA", idVenda);
		intent.putExtra("TOTAL_VENDA", total);
		if (notaIndisponivel) {
			NotaIndisponivelActivity.resetValues();
			startActivity(intent);
		} else {
			// The status is set before the processing screen starts, and authorization runs after
			// startActivity. The emission flags default to false when absent.
			Venda.setStatus(Venda.PROCESSING);
			startActivity(intent);
			Venda.autorizar(idVenda, this.getBaseContext(), getIntent().getBooleanExtra("EMISSAO_SAT", false), getIntent().getBooleanExtra("EMISSAO_NFE", false));
		}
	}

}
