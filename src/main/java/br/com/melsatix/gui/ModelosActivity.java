/*
 * Lets the user edit the series and next number of one fiscal document model, whose label arrives
 * as the "modelo" extra. setListeners wires navigation, loads the stored values from
 * NotasFiscaisDB into the fields, enables saving only for complete, changed input and writes the
 * new values back before returning RESULT_OK.
 */
package br.com.melsatix.gui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.NotasFiscaisDB;

public class ModelosActivity extends ActivityDefault {

	/**
	 * Null when no extras were passed; the title text is then left unchanged.
	 */
	private String modelo;
	/**
	 * Values as loaded from the database. The watcher compares the fields against them to detect a
	 * change.
	 */
	private String serie;
	private String proximoNumero;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modelos);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			modelo = extras.getString("modelo");
		}
		setListeners();
	}

	private void setListeners() {
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2).setOnTouchListener(touchHideKeyboard);
		if (modelo != null) ((TextView)findViewById(R.id.titlebar_title)).setText(modelo);
		final EditText editSerie = (EditText)findViewById(R.id.serie_edit);
		final EditText editProximoNumero = (EditText)findViewById(R.id.proximo_numero_edit);
		final View salvar = findViewById(R.id.btn_salvar);
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String serie = editSerie.getText().toString();
				String proximoNumero = editProximoNumero.getText().toString();
				salvar.setEnabled(serie.trim().length() > 0 && proximoNumero.trim().length() > 0 &&
					(!serie.equals(ModelosActivity.this.serie) || 
					!proximoNumero.equals(ModelosActivity.this.proximoNumero)));
			}
		};
		// The watcher is attached before the fields are filled, so the setText calls run it.
		// Because serie and proximoNumero are assigned just before, the loaded values leave the
		// button disabled.
		editSerie.addTextChangedListener(watcher);
		editProximoNumero.addTextChangedListener(watcher);
		Cursor cursor = NotasFiscaisDB.obterModelo(modelo);
		if (cursor.moveToFirst()) {
			serie = cursor.getString(cursor.getColumnIndex("SERIE"));
			proximoNumero = cursor.getString(cursor.getColumnIndex("PROXIMO_NUMERO"));
			editSerie.setText(serie);
			editProximoNumero.setText(proximoNumero);
			// The model code is stored under las.edi.mod only when a row is found.
			ConfiguracoesDB.salvar("las.edi.mod", cursor.getString(cursor.getColumnIndex("CD_MODELO")));
		}
		cursor.close();
		salvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String serie = editSerie.getText().toString();
				String proximoNumero = editProximoNumero.getText().toString();
				// Both fields must hold integers, since Integer.parseInt throws
				// NumberFormatException on other text.
				NotasFiscaisDB.atualizarSerieModelo(modelo, Integer.parseInt(serie), Integer.parseInt(proximoNumero));
				toastLong(R.string.modelo_atualizado);
				// RESULT_OK makes ModelosMenuActivity close as well, so the user returns past the
				// menu.
				setResult(RESULT_OK);
				onBackPressed();
			}
		});
	}
	
}
