/*
 * Edits the current company's CSC identifier and token. On setup it loads the stored pair from
 * EmissoresDB and keeps it as a baseline. One text watcher enables the continue button only when
 * both fields are non-blank and differ from that baseline. Continue saves the trimmed identifier
 * through Util.padLeft(id, '0', 6) together with the trimmed token, then leaves the screen.
 */
package br.com.melsatix.gui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.util.Util;

/**
 * The pair loaded from the database is held in cscId and cscToken so the watcher can tell an edit
 * from the stored state.
 */
public class EmissorCscActivity extends ActivityDefault {

	private EditText cscIdEdit;
	private EditText cscTokenEdit;

	/**
	 * Both stay null when the company has no emitter row, so any non-blank input then counts as a
	 * change.
	 */
	private String cscId;
	private String cscToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emissor_csc);
		// This must run after setContentView, because every findViewById call in setListeners
		// needs the inflated layout.
		setListeners();
	}

	private void setListeners() {
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2).setOnTouchListener(touchHideKeyboard);

		cscIdEdit = findViewById(R.id.csc_id_edit);
		cscTokenEdit = findViewById(R.id.csc_token_edit);

		View continuar = findViewById(R.id.continuar);

		TextWatcher textWatcher = new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {
				String id = cscIdEdit.getText().toString();
				String token = cscTokenEdit.getText().toString();
				// The blank check uses trimmed text, but the change check compares the raw text.
				// With a stored token "ABC", typing "ABC " enables the button, although the saved
				// value after trimming is unchanged.
				continuar.setEnabled(id.trim().length() > 0 && token.trim().length() > 0 && (!id.equals(cscId) || !token.equals(cscToken)));
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};

		// Both fields share one watcher, so an edit in either field re-evaluates the button from
		// the current text of both.
		cscIdEdit.addTextChangedListener(textWatcher);
		cscTokenEdit.addTextChangedListener(textWatcher);

		// Carrega o id e token da empresa atual
		Cursor cursor = EmissoresDB.obter(Util.idEmpresa);

		if (cursor.moveToFirst()) {
			cscId = cursor.getString(cursor.getColumnIndex("CSC_IDENTIFICADOR"));
			cscToken = cursor.getString(cursor.getColumnIndex("CSC_TOKEN"));

			// cscId and cscToken are assigned before setText, which fires the watcher. The loaded
			// values therefore compare as unchanged and the button is not enabled by loading
			// alone.
			cscIdEdit.setText(cscId);
			cscTokenEdit.setText(cscToken);
		}

		cursor.close();
		
		cscIdEdit.requestFocus();

		continuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The save runs only when oneClick() returns true.
				if (oneClick()) {
					onClickContinuar();
				}
			}
		});
	}

	private void onClickContinuar() {
		String id = cscIdEdit.getText().toString().trim();
		String token = cscTokenEdit.getText().toString().trim();

		// The same Util.idEmpresa used to load the pair selects the row to update.
		EmissoresDB.atualizarCSC(Util.idEmpresa, Util.padLeft(id, '0', 6), token);

		toastLong(R.string.csc_ok);
		// The toast is shown first and then the screen closes, returning to the previous one.
		onBackPressed();
	}

}
