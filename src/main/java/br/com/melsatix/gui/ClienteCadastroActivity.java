/*
 * Edits a client record: onCreate wires the form's listeners and adapters, then, if an "idCliente"
 * extra is present, loads that row through ClientesDB and fills every field and spinner. The state
 * spinner drives the city spinner: choosing a state reloads the city cursor and then selects the
 * city whose name is in the shared `cidade` field, which both record loading and CEP lookup set.
 * Saving checks name length, required fields and CPF/CNPJ check digits before writing the row and
 * its city. Removing deletes the row, or marks its status "INT" if deletion throws. CEP lookup
 * runs in a SearchCepTask off the UI thread and writes the address it finds back into the form.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.util.CnpjCpfMask;
import br.com.melsatix.util.Util;

import java.lang.ref.WeakReference;

public class ClienteCadastroActivity extends ActivityDefault {

    /**
     * Id of the client being edited. It stays 0 when no "idCliente" extra was passed, and that
     * value is still what save and remove hand to ClientesDB.
     */
    private int idCliente;
    /**
     * City name to select once the state spinner's listener loads that state's cities. It is
     * matched against the "C_NOME" column and set from the loaded record or from a CEP lookup.
     */
    private String cidade;
    /**
     * Kept as a field so the dialog's own button listeners can dismiss it.
     */
    private Dialog dialog;
    /**
     * Assigned only in popularCampos, so it stays null when the screen opens without a client id.
     */
    EditText nomeCliente;
    TextView nomeCont;
    /**
     * Last CEP lookup started; onClickSearchCep checks its status so only one lookup runs at a
     * time.
     */
    private SearchCepTask searchCepTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente_cadastro);
        // Adapters must be in place before popularCampos, because it selects spinner items by
        // scanning the adapters' contents.
        setListeners();
        if (getIntent().hasExtra("idCliente")) {
            idCliente = getIntent().getIntExtra("idCliente", 0);
            popularCampos(idCliente);
        }
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        // Shared by the three spinners: it moves focus and hides the keyboard, then returns false
        // so the spinner still handles the touch and opens its list.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                requestFocusHideKeyboard(v);
                return false;
            }
        };

        final TextView cnpjCpf = (TextView) findViewById(R.id.cnpjcpf);
        final TextView nomeLabel = (TextView) findViewById(R.id.nome);
        final EditText cnpjCpfEdit = (EditText) findViewById(R.id.cnpjcpf_edit);
        // Both masks target the same EditText; the type spinner keeps exactly one of them attached
        // at a time.
        final TextWatcher cpfWatcher = new CnpjCpfMask("###.###.###-##", cnpjCpfEdit);
        final TextWatcher cnpjWatcher = new CnpjCpfMask("##.###.###/####-##", cnpjCpfEdit);

        // Item order is fisica then juridica, but every later check compares the item text, not
        // its position.
        ArrayAdapter<String> tipoAdapter = new ArrayAdapter<>(this, R.layout.item_spinner);
        tipoAdapter.add(getResources().getString(R.string.fisica));
        tipoAdapter.add(getResources().getString(R.string.juridica));
        final Spinner tipoSpinner = (Spinner) findViewById(R.id.tipo_spinner);
        tipoSpinner.setAdapter(tipoAdapter);
        tipoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String string = (String) parent.getItemAtPosition(position);
                if (string.equals(getResources().getString(R.string.fisica))) {
                    cnpjCpf.setText(Util.fromHtml(getString(R.string.cpf_cliente_red)));
                    // The other mask is removed first so the two never format the text together;
                    // setting the same text again then runs the newly attached mask over the
                    // current value, reformatting it in the new pattern.
                    cnpjCpfEdit.removeTextChangedListener(cnpjWatcher);
                    cnpjCpfEdit.addTextChangedListener(cpfWatcher);
                    cnpjCpfEdit.setText(cnpjCpfEdit.getText().toString());
                }
                else {
                    cnpjCpf.setText(Util.fromHtml(getString(R.string.cnpj_cliente_red)));
                    cnpjCpfEdit.removeTextChangedListener(cpfWatcher);
                    cnpjCpfEdit.addTextChangedListener(cnpjWatcher);
                    cnpjCpfEdit.setText(cnpjCpfEdit.getText().toString());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Starts with no cursor; the state spinner's listener supplies the city cursor when a
        // state is selected.
        final SimpleCursorAdapter cidadeAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner, null,
                new String[]{"C_NOME"}, new int[]{R.id.text1}, 0);
        final Spinner cidadeSpinner = (Spinner) findViewById(R.id.cidade_spinner);
        cidadeSpinner.setAdapter(cidadeAdapter);

        // State rows expose "NOME" for display, while "UF" and "_id" are read by the lookups
        // below.
        SimpleCursorAdapter ufAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner,
                EnderecosDB.listarUf(null, 0), new String[] {"NOME"}, new int[] {R.id.text1}, 0);
        Spinner ufSpinner = (Spinner) findViewById(R.id.uf_spinner);
        ufSpinner.setAdapter(ufAdapter);
        ufSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item is the state cursor positioned at the chosen row; its "_id" is the key
                // for the city query, and changeCursor closes the previous city cursor.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                cidadeAdapter.changeCursor(EnderecosDB.listarCidadePorUf(c.getInt(c.getColumnIndex("_id"))));
                // Defaults to the first city, then moves to the one named by `cidade` if found;
                // when `cidade` is null or matches nothing, the first city stays selected.
                cidadeSpinner.setSelection(0);
                for (int i = 0; i < cidadeSpinner.getCount(); i++) {
                    c = (Cursor) cidadeSpinner.getItemAtPosition(i);
                    if(c.getString(c.getColumnIndex("C_NOME")).equals(cidade)) {
                        cidadeSpinner.setSelection(i);
                        break;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        tipoSpinner.setOnTouchListener(touchListener);
        cidadeSpinner.setOnTouchListener(touchListener);
        ufSpinner.setOnTouchListener(touchListener);

        findViewById(R.id.btn_remover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three buttons acts only when oneClick() returns true.
                if(oneClick())
                    onClickRemover();
            }
        });
        findViewById(R.id.btn_salvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(oneClick())
                    onClickSalvar();
            }
        });
        findViewById(R.id.btn_search_cep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(oneClick()) {
                    onClickSearchCep();
                }
            }
        });
        nomeLabel.setText(Util.fromHtml(getString(R.string.nome_cliente_red)));

    }

    private void popularCampos(int id) {
        // Fills the form only if a row exists and closes the cursor either way, so an unknown id
        // leaves the form empty.
        Cursor c = ClientesDB.obter(id);
        if (c.moveToFirst()) {
            popularCampos(c);
        }
        c.close();
    }

    /**
     * Reads every column from the cursor's current row, so the caller must have already moved it
     * onto a row.
     */
    private void popularCampos(Cursor c) {
        nomeCliente = (EditText) findViewById(R.id.nome_edit);
        nomeCliente.setText(c.getString(c.getColumnIndex("C_NOME")));
        ((EditText) findViewById(R.id.cnpjcpf_edit)).setText(c.getString(c.getColumnIndex("CNPJCPF")));
        ((EditText) findViewById(R.id.inscricao_estadual_edit)).setText(c.getString(c.getColumnIndex("INSCR_ESTADUAL")));
        ((EditText) findViewById(R.id.logradouro_edit)).setText(c.getString(c.getColumnIndex("LOGRADOURO")));
        ((EditText) findViewById(R.id.numero_edit)).setText(c.getString(c.getColumnIndex("NUMERO")));
        ((EditText) findViewById(R.id.complemento_edit)).setText(c.getString(c.getColumnIndex("COMPLEMENTO")));
        ((EditText) findViewById(R.id.bairro_edit)).setText(c.getString(c.getColumnIndex("BAIRRO")));
        ((EditText) findViewById(R.id.cep_edit)).setText(c.getString(c.getColumnIndex("CEP")));
        ((EditText) findViewById(R.id.telefone_edit)).setText(c.getString(c.getColumnIndex("FONE1")));
        ((EditText) findViewById(R.id.celular_edit)).setText(c.getString(c.getColumnIndex("CELULAR")));
        ((EditText) findViewById(R.id.contato_edit)).setText(c.getString(c.getColumnIndex("CONTATO")));
        ((EditText) findViewById(R.id.email_edit)).setText(c.getString(c.getColumnIndex("EMAIL")));

        Spinner spinner = (Spinner) findViewById(R.id.tipo_spinner);
        // "F" maps to the fisica label and any other value maps to juridica; the loop then selects
        // the item with that text.
        String tipo = c.getString(c.getColumnIndex("TIPO_PESSOA")).equals("F") ?
                getResources().getString(R.string.fisica) : getResources().getString(R.string.juridica);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(tipo)) {
                spinner.setSelection(i);
                break;
            }
        }

        // Selecting a state fires the state listener, which reloads the cities and picks the one
        // named by `cidade`.
        spinner = (Spinner) findViewById(R.id.uf_spinner);
        String uf = c.getString(c.getColumnIndex("UF"));
        for (int i = 0; i < spinner.getCount(); i++) {
            Cursor clt = (Cursor) spinner.getItemAtPosition(i);
            if (clt.getString(clt.getColumnIndex("UF")).equals(uf)) {
                spinner.setSelection(i);
                break;
            }
        }

        // Stored for the state listener, which reads it when it runs to choose the matching city.
        cidade = c.getString(c.getColumnIndex("CI_NOME"));

        nomeCont = (TextView) findViewById(R.id.nomeCont);
        // Shows the counter and a warning when the loaded name is too long. For example, a
        // 72-character name shows "72/60", and onClickSalvar rejects any name over 60.
        if(nomeCliente.length() > 60){
            nomeCont.setText(nomeCliente.length() + "/60");
            nomeCont.setVisibility(View.VISIBLE);
            toastLong(R.string.cliente_erro_length);
        }

        // After each edit, the counter is hidden when the name is 60 characters or fewer and the
        // field is not GONE; otherwise it shows the current length over 60. For example, trimming
        // a name from 61 to 60 characters hides it.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charsequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if( nomeCliente.length() <= 60 && View.GONE != nomeCliente.getVisibility()){
                    nomeCont.setVisibility(View.GONE);
                }else{
                    nomeCont.setText(nomeCliente.length() + "/60");
                    nomeCont.setVisibility(View.VISIBLE);
                }
            }
        };
        nomeCliente.addTextChangedListener(watcher);

    }

    private void onClickRemover() {
        // A new untitled dialog with the shared dialog layout is built on every tap; its message
        // and buttons are looked up after show().
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.show();
        ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(getResources().getString(R.string.remover_cliente));
        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(oneClick())
                    dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(oneClick()){
                    try {
                        // Whether the delete succeeds or the status is changed to "INT" instead,
                        // the same "excluded" toast is shown and the screen closes.
                        ClientesDB.excluir(idCliente);
                    }
                    catch (Exception e) {
                        // Se a exclusão falhar, apenas muda a situação do cliente para "INT"
                        ClientesDB.atualizar(idCliente, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null, null, null, null,
                        null, null, null, "INT", false);
                    }
                    toastLong(R.string.cliente_excluido);
                    dialog.dismiss();
                    finish();
                }
            }
        });
    }

    private void onClickSalvar() {
        String nome = ((EditText) findViewById(R.id.nome_edit)).getText().toString();
        // The length check runs before anything else is read; an empty name then becomes null and
        // is caught by the required-field check below.
        if (nome.length() > 60) {
            toastLong(R.string.cliente_erro_length);
            return;
        }else if (nome.equals(""))
            nome = null;
        // The mask characters are stripped, so the required-field check and the check-digit
        // validation see digits only.
        String cnpjCpf = CnpjCpfMask.unmask(((EditText) findViewById(R.id.cnpjcpf_edit)).getText().toString());
        String insc_estadual = ((EditText) findViewById(R.id.inscricao_estadual_edit)).getText().toString().trim();
        // Optional fields are trimmed, and an empty result becomes null, so blank input is stored
        // as null rather than as an empty string.
        insc_estadual = insc_estadual.equals("") ? null : insc_estadual;
        String logradouro = ((EditText) findViewById(R.id.logradouro_edit)).getText().toString().trim();
        logradouro = logradouro.equals("") ? null : logradouro;
        String numero = ((EditText) findViewById(R.id.numero_edit)).getText().toString().trim();
        numero = numero.equals("") ? null : numero;
        String complemento = ((EditText) findViewById(R.id.complemento_edit)).getText().toString().trim();
        complemento = complemento.equals("") ? null : complemento;
        String bairro = ((EditText) findViewById(R.id.bairro_edit)).getText().toString().trim();
        bairro = bairro.equals("") ? null : bairro;
        String cep = ((EditText) findViewById(R.id.cep_edit)).getText().toString().trim();
        cep = cep.equals("") ? null : cep;
        String tel1 = ((EditText) findViewById(R.id.telefone_edit)).getText().toString().trim();
        tel1 = tel1.equals("") ? null : tel1;
        String celular = ((EditText) findViewById(R.id.celular_edit)).getText().toString().trim();
        celular = celular.equals("") ? null : celular;
        String contato = ((EditText) findViewById(R.id.contato_edit)).getText().toString().trim();
        contato = contato.equals("") ? null : contato;
        String email = ((EditText) findViewById(R.id.email_edit)).getText().toString().trim();
        email = email.equals("") ? null : email;

        Spinner spinner =  (Spinner) findViewById(R.id.tipo_spinner);
        String tipo = (String) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
        // Maps the label back to the stored code, the reverse of what popularCampos does.
        tipo = tipo.equals(getResources().getString(R.string.fisica)) ? "F" : "J";

        spinner =  (Spinner) findViewById(R.id.cidade_spinner);
        // The city id comes from the cursor row of the selected city item.
        Cursor c = (Cursor) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
        int idCidade = c.getInt(c.getColumnIndex("_id"));

        // Name and CPF/CNPJ are required; the check digits are then verified with the CPF or CNPJ
        // rule that matches the chosen type.
        if (nome == null || cnpjCpf.isEmpty()) {
            toastLong(R.string.preencha_campos);
            return;
        }
        if (tipo.equals("F") && !Util.checkCPF(cnpjCpf)) {
            toastLong(R.string.cpf_digitos);
            return;
        }
        if (tipo.equals("J") && !Util.checkCNPJ(cnpjCpf)) {
            toastLong(R.string.cnpj_digitos);
            return;
        }
        try {
            // Writes this form's fields with status "ATV", passing null in the positions the form
            // has no field for; the city is then written by a separate call.
            ClientesDB.atualizar(idCliente, nome, null, email, cnpjCpf, null, null, null, null,
                insc_estadual, null, tipo, logradouro, numero, complemento, cep, bairro, tel1,
                null, celular, contato, "ATV", true);
            ClientesDB.atualizarCidade(idCliente, idCidade);
            toastLong(R.string.cliente_atualizado);
            onBackPressed();
        }
        catch (SQLiteException e) {
            // Only SQLiteException is caught here; when it occurs, the success toast and the back
            // navigation are both skipped.
            toastLong(R.string.cliente_falha);
        }
    }

    private void onClickSearchCep() {
        // The trimmed CEP must be exactly 8 characters, for example "12345678"; any other length
        // shows the invalid-CEP toast.
        final String cep = ((EditText) findViewById(R.id.cep_edit)).getText().toString().trim();
        // A new lookup also needs the previous task to be absent or FINISHED; while one is pending
        // or running, the same invalid-CEP toast appears.
        if (cep != null && cep.length() == 8 &&
                (searchCepTask == null || searchCepTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            searchCepTask = new SearchCepTask(this, cep);
            // Runs on the thread pool executor rather than AsyncTask's default serial executor.
            searchCepTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
            toastLong(getResources().getString(R.string.cep_invalido));
    }

    /**
     * The task is static and holds only a weak reference, so a running lookup does not keep a
     * closed activity alive.
     */
    private static class SearchCepTask extends AsyncTask<Void, Void, EnderecoWeb.Endereco> {

        private final WeakReference<ClienteCadastroActivity> weakReference;
        private final String cep;

        SearchCepTask(ClienteCadastroActivity activity, String cep) {
            this.weakReference = new WeakReference<>(activity);
            this.cep = cep;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ClienteCadastroActivity activity = weakReference.get();
            activity.hideKeyboard();
            // Shows the wait indicator before the network call; onPostExecute closes it.
            activity.exibirAguardar(R.string.consultando_cep_aguarde);
        }

        @Override
        protected EnderecoWeb.Endereco doInBackground(Void... params) {
            // Runs on a background thread and only returns the result; all UI work happens in
            // onPostExecute.
            return EnderecoWeb.getEndereco(cep);
        }

        @Override
        protected void onPostExecute(EnderecoWeb.Endereco endereco) {
            super.onPostExecute(endereco);
            ClienteCadastroActivity activity = weakReference.get();
            // If the activity has already been collected, the result is dropped.
            if (activity == null)
                return;
            Spinner spinner;
            // The lookup counts as found only when a result came back and its erro field is null;
            // anything else shows the not-found toast.
            if (endereco != null && endereco.erro == null) {
                if (endereco.logradouro != null) {
                    EditText logradouro = (EditText) activity.findViewById(R.id.logradouro_edit);
                    logradouro.setText(endereco.logradouro);
                }
                if (endereco.bairro != null) {
                    EditText bairro = (EditText) activity.findViewById(R.id.bairro_edit);
                    bairro.setText(endereco.bairro);
                }
                if (endereco.localidade != null && endereco.localidade.length() > 0)
                    activity.cidade = endereco.localidade;
                if (endereco.uf != null && endereco.uf.length() > 0) {
                    spinner = (Spinner) activity.findViewById(R.id.uf_spinner);
                    for (int i = 0; i < spinner.getCount(); i++) {
                        Cursor c = (Cursor) spinner.getItemAtPosition(i);
                        if (c.getString(c.getColumnIndex("UF")).equals(endereco.uf)) {
                            // Selecting a different state fires the state listener, which reloads
                            // the cities and matches `cidade`.
                            if (spinner.getSelectedItemPosition() != i) {
                                spinner.setSelection(i);
                            }
                            else {
                                // UF já selecionada: o listener não dispara, então seleciona a cidade aqui
                                spinner = (Spinner) activity.findViewById(R.id.cidade_spinner);
                                // Selects the matching city only if it is not already the selected
                                // item.
                                for (int j = 0; j < spinner.getCount(); j++) {
                                    c = (Cursor) spinner.getItemAtPosition(j);
                                    if (c.getString(c.getColumnIndex("C_NOME")).equals(activity.cidade) &&
                                            spinner.getSelectedItemPosition() != j) {
                                        spinner.setSelection(j);
                                        break;
                                    }
                                }
                            }
                            // Stops after the first state whose "UF" matches.
                            break;
                        }
                    }
                }
                activity.toastLong(activity.getResources().getString(R.string.endereco_atualizado));
            }
            else {
                activity.toastLong(activity.getResources().getString(R.string.cep_nao_localizado));
            }
            // Closes the wait indicator on both the found and not-found paths.
            activity.encerrarAguardar();
        }
    }
}
