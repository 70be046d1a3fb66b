/*
 * Android screen for creating, editing and deleting a product record. On creation it fills three
 * spinners from database lookups and sets up incremental searches on the code and description
 * fields, whose matches show in dropdown lists. It then loads the product passed as the
 * "idProduto" extra, if there is one. Loading by id or picking a search result runs
 * popularCampos(Cursor), which fills every field and stores the product _id as the tag of the
 * remove button, the state that deletion later reads. Saving converts empty numeric fields to zero
 * and checks the required fields and the NCM length, then updates the product whose code matches
 * or inserts a new one, and finally stores the favourite flag.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.ProdutosDB;

/**
 * Each row's columns go into the form fields, and the form is written back through ProdutosDB; the
 * helpers oneClick, toastLong, clickBack and requestFocusHideKeyboard come from ActivityDefault.
 */
public class ProdutoCadastroActivity extends ActivityDefault {

    /**
     * Dropdown under the code field; its adapter starts with no cursor and receives one query
     * cursor after another from the code watcher.
     */
    private ListView listCodigo;
    /**
     * Dropdown under the description field, fed the same way by the description watcher.
     */
    private ListView listDescricao;
    private SimpleCursorAdapter adapterCodigo;
    private SimpleCursorAdapter adapterDescricao;
    /**
     * Its tag holds the Integer _id that deletion uses; it stays disabled until a product is
     * loaded or a search finds exactly one.
     */
    private View btnRemover;
    /**
     * Kept as a field so the dialog's own button listeners can dismiss it.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_produto_cadastro);

        // Must run before popularCampos, which needs btnRemover, both adapters and filled spinners
        // to find the stored unit, CST and origin.
        setListeners();

        // The default 0 is never used, because the extra is read only when it is present.
        if (getIntent().hasExtra("idProduto")) {
            int idProduto = getIntent().getIntExtra("idProduto", 0);
            popularCampos(idProduto);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // changeCursor(null) inside hideList closes any search cursor still held, so returning to
        // the screen starts with both lists collapsed.
        hideList(adapterDescricao, listDescricao);
        hideList(adapterCodigo, listCodigo);
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        OnTouchListener touchHideKeyboard = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                requestFocusHideKeyboard(v);
                // Returning false lets the spinner still handle the touch and open its dropdown.
                return false;
            }
        };

        // Impede que o container pai intercepte o toque, permitindo rolar a lista
        OnTouchListener touchDisallowIntercept = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves scrolling and item clicks to the list itself.
                return false;
            }
        };

        Spinner unidadeSpinner = (Spinner) findViewById(R.id.unidade_spinner);
        ArrayAdapter<String> unidadeAdapter = new ArrayAdapter<>(ProdutoCadastroActivity.this, R.layout.item_spinner);
        unidadeSpinner.setAdapter(unidadeAdapter);
        // Unit entries are the bare DESCRICAO text, and onClickSalvar turns the selected text back
        // into an id with obterUnidadePorDescricao, so this text is the key for the unit.
        Cursor cursorUnidades = ProdutosDB.listarUnidades();
        while (cursorUnidades.moveToNext()) {
            unidadeAdapter.add(cursorUnidades.getString(cursorUnidades.getColumnIndex("DESCRICAO")));
        }
        cursorUnidades.close();

        Spinner cstSpinner = (Spinner) findViewById(R.id.cst_spinner);
        ArrayAdapter<String> cstAdapter = new ArrayAdapter<>(ProdutoCadastroActivity.this, R.layout.item_spinner);
        cstSpinner.setAdapter(cstAdapter);
        Cursor cursorSituacoes = NotasFiscaisDB.listarSituacoesTributarias();
        while (cursorSituacoes.moveToNext()) {
            // Entries are "code - description", for example "10 - abc"; popularCampos and
            // onClickSalvar cut at the hyphen to get back "10".
            cstAdapter.add(cursorSituacoes.getString(cursorSituacoes.getColumnIndex("CD_SITUACAO")) + " - " + cursorSituacoes.getString(cursorSituacoes.getColumnIndex("DESCRICAO")));
        }
        cursorSituacoes.close();

        Spinner origemSpinner = (Spinner) findViewById(R.id.origem_spinner);
        ArrayAdapter<String> origemAdapter = new ArrayAdapter<>(ProdutoCadastroActivity.this, R.layout.item_spinner);
        origemSpinner.setAdapter(origemAdapter);
        Cursor cursorOrigens = NotasFiscaisDB.listarOrigens();
        while (cursorOrigens.moveToNext()) {
            origemAdapter.add(cursorOrigens.getString(cursorOrigens.getColumnIndex("CD_ORIGEM")) + " - " + cursorOrigens.getString(cursorOrigens.getColumnIndex("DESCRICAO")));
        }
        cursorOrigens.close();

        unidadeSpinner.setOnTouchListener(touchHideKeyboard);
        cstSpinner.setOnTouchListener(touchHideKeyboard);
        origemSpinner.setOnTouchListener(touchHideKeyboard);

        listCodigo = (ListView) findViewById(R.id.list_codigo);
        listCodigo.setOnTouchListener(touchDisallowIntercept);
        // SimpleCursorAdapter needs an _id column in the cursors it gets and shows only DESCRICAO
        // in text1; flag 0 turns off automatic requery.
        adapterCodigo = new SimpleCursorAdapter(this, R.layout.item_pesquisa, null, new String[]{"DESCRICAO"}, new int[]{R.id.text1}, 0);
        listCodigo.setAdapter(adapterCodigo);
        // Not focusable, so a tap on the list does not pull focus from the edit field, whose
        // focus-loss listener would hide the list.
        listCodigo.setFocusable(false);
        listCodigo.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On a cursor adapter the item is the adapter's cursor moved to that row, which
                // popularCampos reads directly.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                popularCampos(cursor);
            }
        });

        EditText codigoEdit = (EditText) findViewById(R.id.codigo_interno_edit);
        codigoEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus closes the dropdown and releases its cursor.
                if (!hasFocus) {
                    hideList(adapterCodigo, listCodigo);
                }
            }
        });
        codigoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    hideList(adapterCodigo, listCodigo);
                } else {
                    // Each edit runs a new query; when rows come back the cursor is handed to the
                    // adapter, and changeCursor closes the one it held before.
                    Cursor cursor = ProdutosDB.pesquisarPorCodigo(s.toString());
                    int count = cursor.getCount();
                    if (count > 0) {
                        // With exactly one match the remove button is armed with that _id. With
                        // several matches the button keeps its previous state and tag; for
                        // example, typing "1" that matches three products leaves any earlier tag
                        // in place.
                        if (count == 1) {
                            btnRemover.setEnabled(true);
                            cursor.moveToFirst();
                            btnRemover.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
                        }

                        listCodigo.setVisibility(View.VISIBLE);
                        adapterCodigo.changeCursor(cursor);
                        // Scrolls the refreshed list back to its first row.
                        listCodigo.setSelectionAfterHeaderView();
                    } else {
                        // No rows means no adapter owns this cursor, so it is closed here and
                        // removal is turned off.
                        cursor.close();
                        btnRemover.setEnabled(false);
                        hideList(adapterCodigo, listCodigo);
                    }
                }
            }
        });

        // Mirrors the code search, but it queries by description and feeds the second list.
        listDescricao = (ListView) findViewById(R.id.list_descricao);
        listDescricao.setOnTouchListener(touchDisallowIntercept);
        adapterDescricao = new SimpleCursorAdapter(this, R.layout.item_pesquisa, null, new String[]{"DESCRICAO"}, new int[]{R.id.text1}, 0);
        listDescricao.setAdapter(adapterDescricao);
        listDescricao.setFocusable(false);
        listDescricao.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                popularCampos(cursor);
            }
        });

        EditText descricaoEdit = (EditText) findViewById(R.id.descricao_edit);
        descricaoEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideList(adapterDescricao, listDescricao);
                }
            }
        });
        descricaoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    hideList(adapterDescricao, listDescricao);
                } else {
                    // Same ownership rule as the code watcher: the adapter takes the cursor when
                    // it has rows, and an empty one is closed here.
                    Cursor cursor = ProdutosDB.pesquisarPorDescricao(s.toString());
                    int count = cursor.getCount();
                    if (count > 0) {
                        // A single match arms the remove button here too, so the button can be
                        // armed by either search field.
                        if (count == 1) {
                            btnRemover.setEnabled(true);
                            cursor.moveToFirst();
                            btnRemover.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
                        }

                        listDescricao.setVisibility(View.VISIBLE);
                        adapterDescricao.changeCursor(cursor);
                        listDescricao.setSelectionAfterHeaderView();
                    } else {
                        cursor.close();
                        btnRemover.setEnabled(false);
                        hideList(adapterDescricao, listDescricao);
                    }
                }
            }
        });

        // Assigned after both watchers are attached; they reach btnRemover only when the text
        // changes, not while the listeners are being set up.
        btnRemover = findViewById(R.id.btn_remover);
        btnRemover.setEnabled(false);
        btnRemover.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Confirmation and removal run only when oneClick() allows it, as with the other
                // buttons on this screen.
                if (oneClick()) {
                    onClickRemover(v);
                }
            }
        });

        findViewById(R.id.btn_salvar).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (oneClick()) {
                    onClickSalvar();
                }
            }
        });
    }

    /**
     * A null cursor empties the adapter and closes the old cursor; GONE also frees the space the
     * list took.
     */
    private void hideList(CursorAdapter adapter, ListView list) {
        adapter.changeCursor(null);
        list.setVisibility(View.GONE);
    }

    /**
     * If no row has that id, the form is left as it is; the cursor is closed in both cases.
     */
    private void popularCampos(int idProduto) {
        Cursor cursor = ProdutosDB.obter(idProduto);
        if (cursor.moveToFirst()) {
            popularCampos(cursor);
        }
        cursor.close();
    }

    /**
     * Expects a cursor positioned on a product row with every column read below, including
     * UN_DESCRICAO, CST, CD_ORIGEM and QTDE_ESTOQUE_ANTERIOR, so the search queries' cursors must
     * carry these columns as well.
     */
    private void popularCampos(Cursor cursor) {
        String gtin = cursor.getString(cursor.getColumnIndex("GTIN"));
        String precoUnitario = cursor.getString(cursor.getColumnIndex("PRECO_UNITARIO"));
        String ncm = cursor.getString(cursor.getColumnIndex("NCM"));
        String taxaICMS = cursor.getString(cursor.getColumnIndex("TAXA_ICMS"));
        String taxaPIS = cursor.getString(cursor.getColumnIndex("TAXA_PIS"));
        String taxaCOFINS = cursor.getString(cursor.getColumnIndex("TAXA_COFINS"));
        String taxaIPI = cursor.getString(cursor.getColumnIndex("TAXA_IPI"));
        String taxaISSQN = cursor.getString(cursor.getColumnIndex("TAXA_ISSQN"));
        String exTipi = cursor.getString(cursor.getColumnIndex("EX_TIPI"));
        String tpServico = cursor.getString(cursor.getColumnIndex("TP_SERVICO"));
        String fcp = cursor.getString(cursor.getColumnIndex("FCP"));
        // The balance last entered, which the save adjusts by what moved since then.
        String qtdeEstoque = cursor.getString(cursor.getColumnIndex("QTDE_ESTOQUE_ANTERIOR"));

        ((EditText) findViewById(R.id.gtin_edit)).setText(gtin);
        ((EditText) findViewById(R.id.preco_unitario_edit)).setText(precoUnitario);
        ((EditText) findViewById(R.id.ncm_edit)).setText(ncm);
        ((EditText) findViewById(R.id.taxa_icms_edit)).setText(taxaICMS);
        ((EditText) findViewById(R.id.taxa_pis_edit)).setText(taxaPIS);
        ((EditText) findViewById(R.id.taxa_cofins_edit)).setText(taxaCOFINS);
        ((EditText) findViewById(R.id.taxa_ipi_edit)).setText(taxaIPI);
        ((EditText) findViewById(R.id.taxa_issqn_edit)).setText(taxaISSQN);
        ((EditText) findViewById(R.id.codigo_extipi_edit)).setText(exTipi);
        ((EditText) findViewById(R.id.tipo_servico_edit)).setText(tpServico);
        ((EditText) findViewById(R.id.edtFcp)).setText(fcp);
        ((EditText) findViewById(R.id.qtde_estoque_edt)).setText(qtdeEstoque);

        Spinner unidadeSpinner = (Spinner) findViewById(R.id.unidade_spinner);
        String unidade = cursor.getString(cursor.getColumnIndex("UN_DESCRICAO"));
        // Picks the unit whose text matches exactly; if none matches, the spinner keeps its
        // current selection.
        for (int i = 0; i < unidadeSpinner.getCount(); i++) {
            if (unidadeSpinner.getItemAtPosition(i).equals(unidade)) {
                unidadeSpinner.setSelection(i);
                break;
            }
        }

        Spinner cstSpinner = (Spinner) findViewById(R.id.cst_spinner);
        String cst = cursor.getString(cursor.getColumnIndex("CST"));
        for (int i = 0; i < cstSpinner.getCount(); i++) {
            String text = (String) cstSpinner.getItemAtPosition(i);
            // For "41 - abc", pos is 2 and the prefix compared is "41".
            int pos = text.indexOf(" -");
            if (text.substring(0, pos).equals(cst)) {
                cstSpinner.setSelection(i);
                break;
            }
        }

        Spinner origemSpinner = (Spinner) findViewById(R.id.origem_spinner);
        String origem = cursor.getString(cursor.getColumnIndex("CD_ORIGEM"));
        for (int i = 0; i < origemSpinner.getCount(); i++) {
            String text = (String) origemSpinner.getItemAtPosition(i);
            int pos = text.indexOf(" -");
            if (text.substring(0, pos).equals(origem)) {
                origemSpinner.setSelection(i);
                break;
            }
        }

        // Favourite state comes from a separate query: any row means the box is checked.
        Cursor cursorFav = ProdutosDB.obterFavorito(cursor.getInt(cursor.getColumnIndex("_id")));
        boolean favorito = cursorFav.getCount() > 0;
        cursorFav.close();
        ((CheckBox) findViewById(R.id.chk_favorito)).setChecked(favorito);

        // The code and description are read before being set, because setText on those two fields
        // fires their watchers, which can swap out and close the adapter cursor this row comes
        // from.
        int idProduto = cursor.getInt(cursor.getColumnIndex("_id"));
        String codigoInterno = cursor.getString(cursor.getColumnIndex("CD_PRODUTO"));
        String descricao = cursor.getString(cursor.getColumnIndex("DESCRICAO"));
        ((EditText) findViewById(R.id.codigo_interno_edit)).setText(codigoInterno);
        ((EditText) findViewById(R.id.descricao_edit)).setText(descricao);
        // Set after the setText calls, because those calls fire the watchers, which can leave a
        // different tag or disable the button.
        btnRemover.setTag(idProduto);
        btnRemover.setEnabled(true);

        // Closes the dropdowns that the setText calls above reopened with fresh queries.
        hideList(adapterCodigo, listCodigo);
        hideList(adapterDescricao, listDescricao);
    }

    /**
     * view is the remove button, whose tag gives the product to delete; a new dialog is built for
     * each click.
     */
    private void onClickRemover(final View view) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.show();

        ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(getResources().getString(R.string.remover_produto));

        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.findViewById(R.id.dialog_btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    try {
                        // The tag holds the _id of the loaded product, or the one set by a search
                        // watcher when exactly one product matched.
                        ProdutosDB.excluir((Integer) view.getTag());
                        toastLong(R.string.produto_removido);
                        // Leaves the screen only after a successful delete; any exception shows
                        // the failure toast instead.
                        onBackPressed();
                    } catch (Exception e) {
                        toastLong(R.string.falha_remover_produto);
                    }

                    // Dismissed after success or failure, so the dialog never stays open after OK.
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * All fields are read and parsed before validation, and the save path chosen depends on
     * whether a product with this code already exists.
     */
    private void onClickSalvar() {
        String codigoInterno = ((EditText) findViewById(R.id.codigo_interno_edit)).getText().toString().trim();
        String gtin = ((EditText) findViewById(R.id.gtin_edit)).getText().toString();
        String descricao = ((EditText) findViewById(R.id.descricao_edit)).getText().toString().trim();
        String precoUnitario = ((EditText) findViewById(R.id.preco_unitario_edit)).getText().toString();
        precoUnitario = precoUnitario.isEmpty() ? "0" : precoUnitario;
        // The text must parse as a Java float, such as "12.50"; an empty field becomes 0 first.
        float fPrecoUnitario = Float.parseFloat(precoUnitario);

        Spinner unidadeSpinner = (Spinner) findViewById(R.id.unidade_spinner);
        // The selected unit text is mapped back to ID_UNIDADE_PRODUTO through the first matching
        // row.
        String unidade = (String) unidadeSpinner.getItemAtPosition(unidadeSpinner.getSelectedItemPosition());
        Cursor cursorUnidade = ProdutosDB.obterUnidadePorDescricao(unidade);
        cursorUnidade.moveToFirst();
        int idUnidade = cursorUnidade.getInt(cursorUnidade.getColumnIndex("ID_UNIDADE_PRODUTO"));
        cursorUnidade.close();

        String ncm = ((EditText) findViewById(R.id.ncm_edit)).getText().toString().trim();
        String taxaICMS = ((EditText) findViewById(R.id.taxa_icms_edit)).getText().toString();
        taxaICMS = taxaICMS.isEmpty() ? "0" : taxaICMS;
        float fTaxaICMS = Float.parseFloat(taxaICMS);
        String taxaPIS = ((EditText) findViewById(R.id.taxa_pis_edit)).getText().toString();
        taxaPIS = taxaPIS.isEmpty() ? "0" : taxaPIS;
        float fTaxaPIS = Float.parseFloat(taxaPIS);
        String taxaCOFINS = ((EditText) findViewById(R.id.taxa_cofins_edit)).getText().toString();
        taxaCOFINS = taxaCOFINS.isEmpty() ? "0" : taxaCOFINS;
        float fTaxaCOFINS = Float.parseFloat(taxaCOFINS);
        String taxaIPI = ((EditText) findViewById(R.id.taxa_ipi_edit)).getText().toString();
        taxaIPI = taxaIPI.isEmpty() ? "0" : taxaIPI;
        float fTaxaIPI = Float.parseFloat(taxaIPI);
        String taxaISSQN = ((EditText) findViewById(R.id.taxa_issqn_edit)).getText().toString();
        taxaISSQN = taxaISSQN.isEmpty() ? "0" : taxaISSQN;
        float fTaxaISSQN = Float.parseFloat(taxaISSQN);

        Spinner cstSpinner = (Spinner) findViewById(R.id.cst_spinner);
        String cst = (String) cstSpinner.getItemAtPosition(cstSpinner.getSelectedItemPosition());
        // "10 - abc" is cut to "10 " and trimmed to "10".
        cst = cst.substring(0, cst.indexOf("-")).trim();

        Spinner origemSpinner = (Spinner) findViewById(R.id.origem_spinner);
        String origem = (String) origemSpinner.getItemAtPosition(origemSpinner.getSelectedItemPosition());
        origem = origem.substring(0, origem.indexOf("-")).trim();

        String codExTipi = ((EditText) findViewById(R.id.codigo_extipi_edit)).getText().toString().trim();
        // An empty EX TIPI code is saved as "00".
        codExTipi = codExTipi.isEmpty() ? "00" : codExTipi;
        String tpServico = ((EditText) findViewById(R.id.tipo_servico_edit)).getText().toString().trim();

        String fcp = ((EditText) findViewById(R.id.edtFcp)).getText().toString();
        fcp = fcp.isEmpty() ? "0" : fcp;
        // FCP is parsed as an int, so "2" is accepted, while an empty field becomes 0.
        int nFcp = Integer.parseInt(fcp);

        // An empty field saves 0.
        String qtdeEstoque = ((EditText) findViewById(R.id.qtde_estoque_edt)).getText().toString();
        qtdeEstoque = qtdeEstoque.isEmpty() ? "0" : qtdeEstoque;
        float fQtdeEstoque = Float.parseFloat(qtdeEstoque);

        // Code, description and NCM are required; if any is empty, the preencha_campos message is
        // shown and nothing is written.
        if (!codigoInterno.isEmpty() && !descricao.isEmpty() && !ncm.isEmpty()) {
            // Only NCM lengths 8, 7 or 2 pass; a 6-character NCM shows ncm_deve_ter.
            if (ncm.length() == 8 || ncm.length() == 7 || ncm.length() == 2) {
                int idProduto = 0;
                // Existence is decided by the entered code; the first matching row's _id is used,
                // and 0 means insert.
                Cursor cursorExistente = ProdutosDB.obterPorGTINouCodigo(codigoInterno);
                if (cursorExistente.moveToFirst()) {
                    idProduto = cursorExistente.getInt(cursorExistente.getColumnIndex("_id"));
                }
                cursorExistente.close();

                if (idProduto != 0) {
                    try {
                        // The code is not passed because the row was found by it; the null
                        // arguments sit in fixed positions of the ProdutosDB signature.
                        ProdutosDB.atualizar(idProduto, gtin, descricao, fPrecoUnitario, idUnidade, ncm, null, fTaxaICMS, fTaxaPIS, fTaxaCOFINS, fTaxaIPI, fTaxaISSQN, cst, null, null, origem, codExTipi, tpServico, nFcp, fQtdeEstoque);
                        toastLong(R.string.produto_atualizado);
                        // onBackPressed returns and this method goes on, so the favourite step
                        // below still runs.
                        onBackPressed();
                    } catch (SQLiteException e) {
                        toastLong(R.string.falha_atualizar_produto);
                    }
                } else {
                    try {
                        // cadastrar returns the new _id, which the favourite step uses.
                        idProduto = ProdutosDB.cadastrar(codigoInterno, gtin, descricao, fPrecoUnitario, idUnidade, ncm, null, fTaxaICMS, fTaxaPIS, fTaxaCOFINS, fTaxaIPI, fTaxaISSQN, cst, null, null, origem, codExTipi, tpServico, nFcp, fQtdeEstoque);
                        toastLong(R.string.produto_cadastrado);
                        onBackPressed();
                    } catch (SQLiteException e) {
                        toastLong(R.string.falha_cadastrar_produto);
                    }
                }

                // Runs after either branch when an id is known, with the id found by the lookup or
                // the one returned by cadastrar.
                boolean isFavorito = ((CheckBox) findViewById(R.id.chk_favorito)).isChecked();
                // If the insert throws, idProduto stays 0 and the favourite is skipped; after a
                // failed update the id is known, so the favourite is still written.
                if (idProduto > 0) {
                    ProdutosDB.favoritar(idProduto, isFavorito);
                }

            } else {
                // Shown when the NCM has the wrong length; nothing is saved.
                toastLong(R.string.ncm_deve_ter);
            }

        } else {
            toastLong(R.string.preencha_campos);
        }
    }

}
