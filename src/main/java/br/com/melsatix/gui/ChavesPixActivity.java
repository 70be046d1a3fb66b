/*
 * Shows the stored Pix keys in a searchable list and opens the key registration screen to edit one
 * or create a new one. A cursor from ChavesPixDB.listar feeds the list through a
 * SimpleCursorAdapter. onActivityResult is the only refresh path: it runs when the registration
 * screen returns, and it is also called directly after each edit of the search field. Each refresh
 * swaps the adapter's cursor and rewrites the item count. onDestroy swaps in null so the last
 * cursor is released.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ChavesPixDB;

public class ChavesPixActivity extends ActivityDefault {

    private EditText pesquisa;
    private ListView list;
    private TextView itensTotal;
    /**
     * Id of the last tapped row; it is only sent to the registration screen as the idChave extra.
     */
    private int idChave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chaves_pix);
        setListeners();
    }

    /**
     * Seta os listeners da activity
     */
    private void setListeners() {
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        pesquisa = (EditText) findViewById(R.id.pesquisa);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            @Override
            public void afterTextChanged(final Editable s) {
                // Reuses the result handler as a refresh, so every keystroke re-runs the query
                // with the current text; the zero codes and null intent are not read there.
                onActivityResult(0, 0, null);
            }
        };
        pesquisa.addTextChangedListener(textWatcher);

        Cursor cursor = ChavesPixDB.listar(null);
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list));
        // The DESCRICAO column fills itemTxtDescricao in each row; the cursor must also carry an
        // _id column, which CursorAdapter needs and the click handler reads.
        list.setAdapter(new SimpleCursorAdapter(this, R.layout.item_chave_pix, cursor, new String[]{"DESCRICAO"}, new int[]{R.id.itemTxtDescricao}, 0));
        list.setOnItemClickListener((adapterView, view, position, l) -> {
            // The adapter item is the cursor already moved to the tapped row, so the id read next
            // belongs to that row.
            Cursor c = (Cursor)adapterView.getItemAtPosition(position);
            idChave = c.getInt( c.getColumnIndex("_id"));
            Intent intent = new Intent(ChavesPixActivity.this, CadastroChavePixActivity.class);
            intent.putExtra("idChave", idChave);
            startActivityForResult(intent, 1);
        });

        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // receives item clicks after the keyboard is hidden.
                return false;
            }
        });

        // Counts the rows of the first, unfiltered cursor; later counts are set in
        // onActivityResult.
        String totalStr = cursor.getCount() + "";
        itensTotal = (TextView) findViewById(R.id.itens_total);
        itensTotal.setText(totalStr);

        findViewById(R.id.btnNova).setOnClickListener((view) -> {
            if(oneClick()){
                // No idChave extra is sent here, unlike the row click, so the registration screen
                // opens without a key.
                Intent intent = new Intent(ChavesPixActivity.this, CadastroChavePixActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
    }

    /**
     * Ignores the request code, result code and data, so every returning screen and every search
     * change reloads the list; an empty search passes null instead of the text, e.g. typing ab
     * queries listar("ab") and clearing the field queries listar(null).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String pesquisaStr = pesquisa.getText().toString();
        Cursor cursor;
        if (pesquisaStr.equals(""))
            cursor = ChavesPixDB.listar(null);
        else
            cursor = ChavesPixDB.listar(pesquisaStr);
        ((SimpleCursorAdapter) list.getAdapter()).changeCursor(cursor);
        String totalStr = cursor.getCount() + "";
        itensTotal.setText(totalStr);
    }

    /**
     * Swapping in null makes the adapter close its current cursor before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        ((SimpleCursorAdapter) list.getAdapter()).changeCursor(null);
        super.onDestroy();
    }

}
