/*
 * Shows the stored clients in a searchable list backed by a database cursor, and lets the user
 * open, add or sync clients. Each edit of the search box calls onActivityResult, which runs
 * atualizarLista to query again, swap the adapter's cursor and update the count label; returning
 * from any started activity refreshes the list the same way. The add dialog accepts a CPF or CNPJ
 * of digits only and starts ConsultaTask, which looks the number up in the taxpayer registry off
 * the UI thread, inserts or updates the client and reports the result. The sync button starts
 * SincronizarClientesTask, which downloads clients through ClientesWeb. Both tasks reach the
 * activity through a weak reference and close the wait message shown before they start.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.util.Util;

import jalraVio.nfe.NfeCadastroContribuinte;

import java.lang.ref.WeakReference;

public class ClientesActivity extends ActivityDefault {

    private EditText pesquisa;
    private ListView list;
    private TextView itensTotal;
    private Dialog dialog;
    /**
     * Kept between taps so that a second sync is not started while one is still pending or
     * running.
     */
    private SincronizarClientesTask sincronizarClientesTask;
    /**
     * Id of the last tapped row, sent to the client form.
     */
    private int idCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clientes);

        // Only the tablet landscape layout has this side panel, which shows a fixed version string
        // above the link and contact text from resources.
        if (getResources().getBoolean(R.bool.isTabletLand)) {
            String version = "1.01.28";
            String email = getString(R.string.app_link) + "\n" + getString(R.string.app_mail_atendimento);
            TextView mail = (TextView) findViewById(R.id.mail);
            mail.setText(version + "\n" + email);
        }

        // Called after setContentView, because every findViewById in it needs the inflated layout.
        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        pesquisa = (EditText) findViewById(R.id.pesquisa);
        TextWatcher pesquisaChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // onActivityResult serves as the single refresh entry point, so every edit,
                // including clearing the box, runs the query again with the current text.
                onActivityResult(0, 0, null);
            }
        };

        pesquisa.addTextChangedListener(pesquisaChange);

        // The first query has no filter, and the same cursor feeds both the adapter and the count
        // label below.
        Cursor ar = ClientesDB.listar(null, true);
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list));
        // Shows the CNPJCPF and NOME columns in two text views per row. With flag 0 the adapter
        // does not requery by itself, so refreshes go through changeCursor in atualizarLista.
        list.setAdapter(new SimpleCursorAdapter(
                this,
                R.layout.item_cliente,
                ar,
                new String[]{"CNPJCPF", "NOME"},
                new int[]{R.id.item_text1, R.id.item_text2},
                0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is the cursor moved to the tapped row, so reading its _id
                // column gives that row's client id.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                Intent itCliente = new Intent(ClientesActivity.this, ClienteCadastroActivity.class);
                int columnIndex = c.getColumnIndex("_id");
                idCliente = c.getInt(columnIndex);
                itCliente.putExtra("idCliente", idCliente);
                // Whatever the request code, onActivityResult refreshes the list on return, so
                // changes made in the form appear at once.
                startActivityForResult(itCliente, 1);
            }

        });
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();

                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // receives clicks after the keyboard is hidden.
                return false;
            }
        });

        String itens = "" + ar.getCount();
        itensTotal = (TextView) findViewById(R.id.itens_total);
        itensTotal.setText(itens);

        findViewById(R.id.btn_novo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = new Dialog(ClientesActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog);
                dialog.show();
                TextView dialog_mensagem = (TextView) dialog.findViewById(R.id.dialog_mensagem);
                dialog_mensagem.setText(R.string.informe_cliente);
                dialog.findViewById(R.id.dialog_edit).setVisibility(View.VISIBLE);
                final EditText valor = (EditText) dialog.findViewById(R.id.dialog_edit_desc);
                valor.setHint(R.string.cnpj_cpf);
                valor.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Digits only, at most 14 of them: enough for an 11-digit CPF or a 14-digit CNPJ.
                valor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});

                TextView btnNegative = (TextView) dialog.findViewById(R.id.dialog_btn_negative);
                btnNegative.setText(R.string.cancelar);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (oneClick()) dialog.dismiss();
                    }
                });

                TextView positive = (TextView) dialog.findViewById(R.id.dialog_btn_ok);
                positive.setText(R.string.ok);
                positive.setBackgroundResource(R.drawable.button_green);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!oneClick()) return;

                        String cnpjCpf = valor.getText().toString();
                        // CPF is checked first and sent with type 'F', and CNPJ with 'J'. If
                        // neither check passes, the dialog stays open and a message is shown.
                        if (Util.checkCPF(cnpjCpf)) {
                            onClickConsultar(cnpjCpf, 'F');
                            requestFocusHideKeyboard(v);
                            dialog.dismiss();
                        } else if (Util.checkCNPJ(cnpjCpf)) {
                            onClickConsultar(cnpjCpf, 'J');
                            requestFocusHideKeyboard(v);
                            dialog.dismiss();
                        } else
                            toastLong(R.string.cliente_deve_possuir);
                    }
                });
            }
        });

        // Phones use the title bar menu to go back. Tablet landscape gets side navigation buttons,
        // and each one starts its target with no transition animation and finishes this activity.
        if (!getResources().getBoolean(R.bool.isTabletLand))
            findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        else {
            findViewById(R.id.inicio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!oneClick()) return;

                    startActivity(new Intent(ClientesActivity.this, MainActivity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

            findViewById(R.id.fiscal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!oneClick()) return;

                    Intent intent = new Intent(ClientesActivity.this, MenuActivity.class);
                    // The MENU extra picks which menu MenuActivity opens: 1 here and 2 for the
                    // cash button below.
                    intent.putExtra("br.com.melsatix.MENU", 1);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

            findViewById(R.id.caixa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!oneClick()) return;

                    Intent intent = new Intent(ClientesActivity.this, MenuActivity.class);
                    intent.putExtra("br.com.melsatix.MENU", 2);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

            findViewById(R.id.produtos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!oneClick()) return;

                    startActivity(new Intent(ClientesActivity.this, ProdutosActivity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

            findViewById(R.id.clientes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!oneClick()) return;

                    // Starts a new copy of this activity and finishes the current one, which
                    // rebuilds the list and clears the search.
                    startActivity(new Intent(ClientesActivity.this, ClientesActivity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

            findViewById(R.id.notas).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!oneClick()) return;

                    startActivity(new Intent(ClientesActivity.this, NotasActivity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

            findViewById(R.id.orcamentos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!oneClick()) return;

                    startActivity(new Intent(ClientesActivity.this, OrcamentosActivity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

            findViewById(R.id.suporte).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!oneClick()) return;

                    // Used when the current company has no issuer row; otherwise it is replaced by
                    // the issuer's CNPJCPF.
                    String cnpj = "000";
                    Cursor ar = EmissoresDB.obter(Util.idEmpresa);
                    if (ar.moveToFirst()) cnpj = ar.getString(ar.getColumnIndex("CNPJCPF"));
                    ar.close();
                    String url = "http://chat.vendor.example/chat.php?v=";
                    // The v parameter is the terminal type, or else the app name, followed
                    // directly by the CNPJ with no separator.
                    url += isPoyntTerminal() ? "Poynt" : isLioTerminal() ? "Lio" : getResources().getString(R.string.app_name);
                    url += cnpj;
                    url += "&ptl=pt-br";

                    Intent intent = new Intent(ClientesActivity.this, WebViewActivity.class);
                    intent.putExtra("URL_EXTRA", url);
                    startActivity(intent);
                }
            });
        }

        findViewById(R.id.titlebar_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // oneClick guards every handler here against repeated quick taps.
                if (oneClick()) sincronizaClientes();
            }
        });
    }

    private void onClickConsultar(String cnpjCpf, char tipoPessoa) {
        exibirAguardar(R.string.consultando_aguarde);
        // Runs on the thread pool, so the lookup does not wait behind other AsyncTasks on the
        // default serial executor.
        new ConsultaTask(this, cnpjCpf, tipoPessoa).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sincronizaClientes() {
        // An empty stored webview token means the user has not signed in yet. The sign-in page
        // opens with CLOSE_ON_TOKEN, and on return onActivityResult only refreshes the list, so
        // the user has to tap sync again.
        if ("".equals(ConfiguracoesDB.obter("webview"))) {
            toastLong(R.string.acesse_para_sincronizar_clientes);

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("URL_EXTRA", "https://www.nfce-service.example/Home/Web");
            intent.putExtra("CLOSE_ON_TOKEN", true);
            startActivityForResult(intent, 1);

            return;
        }

        // Taps are ignored while an earlier sync is pending or running. A new task is built only
        // when none exists or the last one finished, because an AsyncTask instance can run only
        // once.
        if (sincronizarClientesTask != null && !sincronizarClientesTask.getStatus().equals(AsyncTask.Status.FINISHED))
            return;
        else if (sincronizarClientesTask == null || sincronizarClientesTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            exibirAguardar(R.string.sincronizando_clientes);
            sincronizarClientesTask = new SincronizarClientesTask(this);
            sincronizarClientesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void atualizarLista() {
        Cursor ar;
        String s = pesquisa.getText().toString();
        // An empty search becomes a null filter, the same query as the first load.
        if (s.equals(""))
            ar = ClientesDB.listar(null, true);
        else
            ar = ClientesDB.listar(s, true);

        ((SimpleCursorAdapter) list.getAdapter()).changeCursor(ar);
        // changeCursor closes the previous cursor, and the label shows the row count of the new
        // one, so it follows the filter.
        String itens = "" + ar.getCount();
        itensTotal.setText(itens);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code, result and data are ignored: each return and each search edit simply query
        // the list again.
        atualizarLista();
    }

    /**
     * Downloads and merges the clients of the current company, identified by its issuer CNPJ or
     * CPF and the stored token. The result is true only if ClientesWeb reports full success.
     */
    private static class SincronizarClientesTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<ClientesActivity> weakReference;

        SincronizarClientesTask(ClientesActivity clientesActivity) {
            this.weakReference = new WeakReference<>(clientesActivity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ClientesActivity clientesActivity = weakReference.get();

                String cnpjCpf;
                Cursor ar = EmissoresDB.obter(Util.idEmpresa);
                try {
                    // If the company has no issuer row, moveToFirst fails and getString throws,
                    // which the outer catch turns into false.
                    ar.moveToFirst();
                    cnpjCpf = ar.getString(ar.getColumnIndex("CNPJCPF"));
                } finally {
                    ar.close();
                }
                // An empty issuer number skips the download and reports failure.
                return !cnpjCpf.equals("") ? ClientesWeb.execute(clientesActivity, cnpjCpf, ConfiguracoesDB.obter("webview")) : false;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sucesso) {
            super.onPostExecute(sucesso);

            // While the activity still exists, the wait message is closed, then either the list is
            // refreshed or a failure message is shown.
            ClientesActivity clientesActivity = weakReference.get();
            if (clientesActivity == null) return;

            clientesActivity.encerrarAguardar();

            if (sucesso) {
                clientesActivity.atualizarLista();
                clientesActivity.toastLong(clientesActivity.getResources().getString(R.string.clientes_sincronizados));
            } else
                clientesActivity.toastLong(clientesActivity.getResources().getString(R.string.falha_sincronizar_clientes));
        }
    }

    /**
     * Looks up one CPF or CNPJ in the registry, then inserts or updates the local client. It
     * returns the string resource id of the message to show, and it keeps the registry answer and
     * the client id for onPostExecute.
     */
    private static class ConsultaTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<ClientesActivity> weakReference;
        private String cnpjCpf;
        private char tipoPessoa;
        private int idCliente;
        private NfeCadastroContribuinte n;

        ConsultaTask(ClientesActivity clientesActivity, String cnpjCpf, char tipoPessoa) {
            this.weakReference = new WeakReference<>(clientesActivity);
            this.cnpjCpf = cnpjCpf;
            this.tipoPessoa = tipoPessoa;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                ClientesActivity clientesActivity = weakReference.get();

                n = Util.nfeConsultaCadastro(clientesActivity.getApplicationContext(), cnpjCpf);
                clientesActivity.encerrarAguardar();
                // A null status saves the client with only its number. adicionarCliente then
                // returns the invalid-number message.
                if (n.codigoStatus == null)
                    return adicionarCliente(n.codigoStatus);
                else if (n.codigoStatus.equals("111") && n.cnpjCPF != null) {
                    // Restores leading zeros the registry may drop: for 'J', "1234567000190" (13
                    // digits) becomes "01234567000190".
                    int tamanho = tipoPessoa == 'F' ? 11 : 14;
                    n.cnpjCPF = Util.padLeft(n.cnpjCPF, '0', tamanho);
                    // The lookup uses the typed number, while the stored record gets the padded
                    // number returned by the registry.
                    ClientesDB.Cliente c = ClientesDB.obterPeloCNPJCPF(cnpjCpf, tipoPessoa);
                    int resultado;
                    if (c == null) {
                        // se o cliente nao existir, adiciona no banco.
                        idCliente = ClientesDB.cadastrar(n.nome, n.cnpjCPF, tipoPessoa + "", "ATV", n.nomeFantasia, null, null, null, null, null, n.inscrEstadual, null, n.logradouro, n.numero, n.complemento, n.CEP, n.bairro, null, null, null, null);
                        resultado = R.string.cliente_adicionado;
                    } else {
                        idCliente = c.idCliente;
                        ClientesDB.atualizar(idCliente, n.nome, n.nomeFantasia, null, n.cnpjCPF, null, null, null, null, n.inscrEstadual, null, tipoPessoa + "", n.logradouro, n.numero, n.complemento, n.CEP, n.bairro, null, null, null, null, "ATV",false);
                        resultado = R.string.cliente_atualizado;
                    }
                    // The city is matched by the registry's IBGE municipality code. With no match,
                    // the city is left unchanged.
                    Cursor cursor = EnderecosDB.obterCidadePeloIBGE(n.codigoMunicipio);
                    if (cursor.moveToFirst()) {
                        ClientesDB.atualizarCidade(idCliente, cursor.getInt(cursor.getColumnIndex("ID_CIDADE")));
                    }
                    cursor.close();
                    return resultado;
                } else
                    return adicionarCliente(n.codigoStatus);
            } catch (Exception e) {
                // Any exception during the query or the database writes reports the client as
                // invalid. onPostExecute closes the wait message.
                return R.string.cliente_invalido;
            }
        }

        /**
         * Saves the typed number, type and status ATV with no registry data, updating the existing
         * client if there is one. The message depends on the status: null means an invalid number,
         * anything else means not found.
         */
        private int adicionarCliente(String codigoStatus) {
            ClientesDB.Cliente c = ClientesDB.obterPeloCNPJCPF(cnpjCpf, tipoPessoa);
            if (c == null)
                ClientesDB.cadastrar("", cnpjCpf, tipoPessoa + "", "ATV", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
            else
                ClientesDB.atualizar(c.idCliente, null, null, null, cnpjCpf, null, null, null, null, null, null, tipoPessoa + "", null, null, null, null, null, null, null, null, null, "ATV",false);
            if (codigoStatus == null)
                return R.string.cliente_invalido_add_num;
            return R.string.cliente_nao_encontrado_add_num;
        }

        @Override
        protected void onPostExecute(Integer codMsg) {
            try {
                ClientesActivity clientesActivity = weakReference.get();
                clientesActivity.encerrarAguardar();
                // When a client was added or updated and its name is longer than 60 characters,
                // for example 61, the form opens for editing and no toast is shown.
                if ((codMsg == R.string.cliente_adicionado || codMsg == R.string.cliente_atualizado) && n.nome.length() > 60) {
                    Intent itCliente = new Intent(clientesActivity, ClienteCadastroActivity.class);
                    itCliente.putExtra("idCliente", idCliente);
                    clientesActivity.startActivityForResult(itCliente, 1);
                } else {
                    clientesActivity.toastLong(codMsg);
                    // In every other case a toast shows the message and the list is queried again,
                    // so the new client appears.
                    clientesActivity.onActivityResult(0, 0, null);
                }
            } catch (Exception e) {
            }
        }
    }

}
