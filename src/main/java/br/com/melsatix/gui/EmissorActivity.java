/*
 * Sets up the issuing company. The screen shows its CNPJ/CPF and lets the user pick the state, the
 * CFOPs in use, the default CFOP and the tax regime. Choosing the regime sets crt and enables the
 * consult button. A consult first stores a city of the chosen state, then runs ConsultaTask in the
 * background, which reads the registry for cnpjCpf and writes the result through EmissoresDB.
 * Afterwards the activity either finishes or opens EmissorCadastroActivity for manual completion,
 * and finishes when that returns RESULT_OK. CFOP checks are written to VendasDB as they change.
 * The default CFOP is kept in the cfop.padrao setting. onDestroy closes every adapter cursor and
 * any open dialog.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Util;

import jalraVio.nfe.NfeCadastroContribuinte;

import java.lang.ref.WeakReference;

public class EmissorActivity extends ActivityDefault {
    /**
     * The currently open dialog, whether CFOP list or alert. onDestroy dismisses it.
     */
    private Dialog dialog;
    private ListView list;
    /**
     * Read from the stored emitter in onCreate and used later by ConsultaTask for the registry
     * query. It stays null when no emitter row exists.
     */
    private String cnpjCpf;
    private SimpleCursorAdapter cfopPadraoAdapter;
    private Spinner cfopPadraoSpinner;
    /**
     * Tax regime chosen with the yes/no buttons: "1" for yes, "3" for no. ConsultaTask stores it
     * and passes whether it equals "1" to atualizarImpostos.
     */
    private String crt;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emissor);

        Cursor cursor = EmissoresDB.obter(Util.idEmpresa);
        String uf = null;
        if (cursor.moveToFirst()) {
            cnpjCpf = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
            uf = cursor.getString(cursor.getColumnIndex("UF"));
        }
        cursor.close();

        ((TextView) findViewById(R.id.cnpjcpf)).setText(Util.formatCnpj(cnpjCpf));

        // The spinner adapter owns this cursor. A separate listing below is only used to find the
        // position, so both calls must return rows in the same order.
        android.widget.SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_spinner, EnderecosDB.listarUf(null, 0), new String[]{"NOME"}, new int[]{R.id.text1}, 0);

        Spinner spinner = findViewById(R.id.uf_spinner);
        spinner.setAdapter(adapter);

        int i = 0;
        cursor = EnderecosDB.listarUf(null, 0);
        while (cursor.moveToNext()) {
            // When uf is null nothing matches and the spinner stays at position 0. If several rows
            // matched, the last one would win.
            if (cursor.getString(cursor.getColumnIndex("UF")).equals(uf)) {
                spinner.setSelection(i);
            }
            i++;
        }
        cursor.close();

        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.cfop_utilizados).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog = new Dialog(EmissorActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_list);
                TextView dialogMensagem = dialog.findViewById(R.id.dialog_mensagem);
                dialogMensagem.setText(R.string.selecione_cfop);
                list = dialog.findViewById(R.id.dialog_list);
                // The CfopCursorAdapter syncs the checked state from IND_SELECIONADO and writes it
                // back to VendasDB.
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                final CfopCursorAdapter cfopAdapter = new CfopCursorAdapter(EmissorActivity.this, R.layout.item_cfop, VendasDB.listarCfop(false), new String[]{"CODIGO_DESCRICAO"}, new int[]{R.id.text1}, 0);
                list.setAdapter(cfopAdapter);
                dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (oneClick()) {
                            dialog.dismiss();
                        }
                    }
                });
                // On any dismissal the default-CFOP spinner is reloaded so it reflects the changed
                // selection.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // changeCursor closes the dialog list's cursor.
                        cfopAdapter.changeCursor(null);
                        updateCfopPadrao();
                    }
                });
                dialog.show();
            }
        });

        // Fills the default-CFOP spinner from listarCfop(true). The CFOP dialog uses
        // listarCfop(false).
        cfopPadraoAdapter = new SimpleCursorAdapter(this, R.layout.item_spinner, VendasDB.listarCfop(true), new String[]{"CODIGO_DESCRICAO"}, new int[]{R.id.text1}, 0);

        cfopPadraoSpinner = findViewById(R.id.cfop_padrao_spinner);
        cfopPadraoSpinner.setAdapter(cfopPadraoAdapter);
        // Runs before the selection listener is attached.
        updateCfopPadrao();

        cfopPadraoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                // Saves the selected row's _id as the default. When nothing is selected, an empty
                // string is saved.
                ConfiguracoesDB.salvar("cfop.padrao", cursor.getString(cursor.getColumnIndex("_id")));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                ConfiguracoesDB.salvar("cfop.padrao", "");
            }
        });

        final View consultar = findViewById(R.id.emissor_consultar);
        consultar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (oneClick()) {
                    onClickConsultar();
                }
            }
        });

        final TextView btSim = findViewById(R.id.bt_sim);
        final TextView btNao = findViewById(R.id.bt_nao);
        btSim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                crt = "1";
                btSim.setEnabled(false);
                btNao.setEnabled(true);
                // The consult button becomes usable only after a regime is picked, so crt is set
                // before ConsultaTask reads it.
                consultar.setEnabled(true);
            }
        });
        btNao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                crt = "3";
                btNao.setEnabled(false);
                btSim.setEnabled(true);
                consultar.setEnabled(true);
            }
        });
    }

    /**
     * changeCursor swaps in a fresh listing and closes the old cursor. The loop selects the row
     * whose _id equals the stored default. If nothing matches, such as an empty or stale value,
     * position 0 stays selected.
     */
    private void updateCfopPadrao() {
        String cfop = ConfiguracoesDB.obter("cfop.padrao");
        cfopPadraoAdapter.changeCursor(VendasDB.listarCfop(true));
        cfopPadraoSpinner.setSelection(0);
        for (int i = 0; i < cfopPadraoSpinner.getCount(); i++) {
            Cursor item = (Cursor) cfopPadraoSpinner.getItemAtPosition(i);
            if (item.getString(item.getColumnIndex("_id")).equals(cfop)) {
                cfopPadraoSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Reads the selected state from the spinner's row cursor.
     */
    private void onClickConsultar() {
        Spinner spinner = findViewById(R.id.uf_spinner);
        Cursor ufCursor = (Cursor) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
        // For ES only an alert is shown, and no query or database write happens.
        if (ufCursor.getString(ufCursor.getColumnIndex("UF")).equals("ES")) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alerta);
            ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.uf_sem_nfce);
            dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (oneClick()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } else {
            // The first city listed for the chosen state becomes the emitter's city before the
            // query. If the state has no cities, the city is left unchanged.
            Cursor cursor = EnderecosDB.listarCidadePorUf(ufCursor.getInt(ufCursor.getColumnIndex("_id")));
            if (cursor.moveToFirst()) {
                EmissoresDB.atualizarCidade(Util.idEmpresa, cursor.getInt(cursor.getColumnIndex("_id")));
            }
            cursor.close();
            // The waiting indicator is closed by ConsultaTask.
            exibirAguardar(R.string.consultando_aguarde);
            new ConsultaTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Any RESULT_OK finishes this screen. EmissorCadastroActivity, started with request 1, is the
     * only activity launched for a result here.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The dismiss listener is cleared first so the dismissal does not reload the default-CFOP
     * spinner during teardown. Then the dialog list, default-CFOP and UF adapters are given null
     * cursors, which closes their cursors.
     */
    protected void onDestroy() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        if (list != null) {
            ((SimpleCursorAdapter) list.getAdapter()).changeCursor(null);
        }
        cfopPadraoAdapter.changeCursor(null);
        ((SimpleCursorAdapter) ((Spinner) findViewById(R.id.uf_spinner)).getAdapter()).changeCursor(null);
        super.onDestroy();
    }

    /**
     * The query and the database writes both run in doInBackground. onPostExecute only chooses
     * between a toast, finishing and opening the manual registration screen.
     */
    private static class ConsultaTask extends AsyncTask<Void, Void, Integer> {
        private NfeCadastroContribuinte contribuinte;
        private final WeakReference<EmissorActivity> weakReference;

        ConsultaTask(EmissorActivity emissorActivity){
            this.weakReference = new WeakReference<>(emissorActivity);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer msg;
            try {
                EmissorActivity emissorActivity = weakReference.get();
                // Queries the registry with the stored CNPJ/CPF. The waiting indicator is closed
                // right after, before the answer is interpreted.
                contribuinte = Util.nfeConsultaCadastro(emissorActivity.getApplicationContext(), emissorActivity.cnpjCpf);
                emissorActivity.encerrarAguardar();
                // The data is written only when the status is "111" and a CNPJ/CPF came back. Any
                // other status gives the not-found message.
                if (contribuinte.codigoStatus == null) {
                    msg = R.string.emissor_erro_consultar;
                } else if (contribuinte.codigoStatus.equals("111") && contribuinte.cnpjCPF != null) {
                    Cursor cursor = EnderecosDB.obterCidadePeloIBGE(contribuinte.codigoMunicipio);
                    // Falls back to city id 1 when the IBGE code has no match.
                    int idCidade = 1;
                    if (cursor.moveToFirst()) {
                        idCidade = cursor.getInt(cursor.getColumnIndex("ID_CIDADE"));
                    }
                    cursor.close();

                    // An empty or null trade name is replaced by the legal name before saving.
                    if (contribuinte.nomeFantasia == null || contribuinte.nomeFantasia.equals("")) {
                        contribuinte.nomeFantasia = contribuinte.nome;
                    }

                    // Writes the registry data together with the chosen crt. The address fields
                    // come from the response and the city comes from the IBGE lookup.
                    EmissoresDB.atualizar(
                            Util.idEmpresa,
                            contribuinte.nome,
                            contribuinte.nomeFantasia,
                            emissorActivity.cnpjCpf,
                            contribuinte.inscrEstadual,
                            null,
                            null,
                            "2000-01-01",
                            "2000-01-01",
                            null,
                            null,
                            emissorActivity.crt,
                            0.65F,
                            3.0F,
                            contribuinte.logradouro,
                            contribuinte.numero,
                            contribuinte.complemento,
                            contribuinte.CEP,
                            contribuinte.bairro,
                            null,
                            null,
                            null,
                            idCidade,
                            null,
                            null,
                            null,
                            null);

                    // Reads back ID_UF for the tax update. That update also receives whether crt
                    // is "1".
                    Cursor emissorCursor = EmissoresDB.obter(Util.idEmpresa);
                    emissorCursor.moveToFirst();
                    int idUf = emissorCursor.getInt(emissorCursor.getColumnIndex("ID_UF"));
                    emissorCursor.close();

                    EmissoresDB.atualizarImpostos(Util.idEmpresa, idUf, emissorActivity.crt.equals("1"));

                    // Any of these six fields being null or empty turns the result into a partial
                    // update. The data is saved either way.
                    if (contribuinte.nome == null || contribuinte.nome.equals("") ||
                            contribuinte.inscrEstadual == null || contribuinte.inscrEstadual.equals("") ||
                            contribuinte.logradouro == null || contribuinte.logradouro.equals("") ||
                            contribuinte.numero == null || contribuinte.numero.equals("") ||
                            contribuinte.CEP == null || contribuinte.CEP.equals("") ||
                            contribuinte.bairro == null || contribuinte.bairro.equals("")) {
                        msg = R.string.emissor_atualizado_parcialmente;
                    } else {
                        msg = R.string.emissor_atualizado;
                    }
                } else {
                    msg = R.string.emissor_nao_encontrado;
                }
            } catch (Exception e) {
                msg = R.string.emissor_erro_consultar;
                EmissorActivity emissorActivity = weakReference.get();
                if (emissorActivity != null) {
                    emissorActivity.encerrarAguardar();
                }
            }
            return msg;
        }

        protected void onPostExecute(Integer msg) {
            try {
                EmissorActivity emissorActivity = weakReference.get();
                // A full update where the legal or trade name is longer than 60 characters opens
                // the manual registration screen instead of showing the toast.
                if (msg == R.string.emissor_atualizado && (contribuinte.nome.length() > 60 || contribuinte.nomeFantasia.length() > 60)) {
                    emissorActivity.startActivityForResult(new Intent(emissorActivity, EmissorCadastroActivity.class), 1);
                } else {
                    emissorActivity.toastLong(msg);
                }
                // A full update finishes the screen. Every other result opens
                // EmissorCadastroActivity with request 1, and onActivityResult finishes this
                // activity when that returns RESULT_OK.
                if (msg == R.string.emissor_atualizado) {
                    emissorActivity.finish();
                } else {
                    emissorActivity.startActivityForResult(new Intent(emissorActivity, EmissorCadastroActivity.class), 1);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inner class, so it reaches the outer list to set checked states.
     */
    private class CfopCursorAdapter extends SimpleCursorAdapter {
        CfopCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Cursor cursor = (Cursor) getItem(position);
            // The checked state is set from IND_SELECIONADO, where 1 means checked, before the row
            // view is bound.
            list.setItemChecked(position, cursor.getInt(cursor.getColumnIndex("IND_SELECIONADO")) == 1);
            View v = super.getView(position, convertView == null ? null : convertView, parent);
            ((CheckBox) v).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String description = buttonView.getText().toString();
                    // Saves the text before the first "-" as the CFOP code. For example, a label
                    // "5102-Venda" stores "5102". A label without "-" gives an index of -1 and
                    // substring throws.
                    VendasDB.selecionarCfop(description.substring(0, description.indexOf("-")), isChecked);
                }
            });
            return v;
        }
    }
}
