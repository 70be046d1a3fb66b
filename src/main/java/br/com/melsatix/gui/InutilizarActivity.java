/*
 * Requests the voiding (inutilização) of a range of NF-e or NFC-e numbers. The form takes series,
 * first number, last number, justification and model. Its button is enabled once the three number
 * fields are filled and the justification has at least 15 characters. A click reads the company's
 * CNPJ and IBGE state code, builds a two-digit year and the model code, shows a wait message and
 * runs InutilizaNFeTask on the thread pool. In the background the task looks up the service
 * address and calls inutilizaNFe, which signs and sends the request. onPostExecute then closes the
 * wait message and shows the result text in a dialog.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.Util;

import jalraVio.nfe.NfeInutilizacao;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class InutilizarActivity extends ActivityDefault {

    private EditText numeroSerie, numeroInicial, numeroFinal, justificativa;
    private View inutilizarFaixa;
    /**
     * Holds the alert currently shown so its button can dismiss it.
     */
    private Dialog dialog;
    private Spinner spinnerModelo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inutilizar);

        setListeners();
        setSpinner();
        atualizarTexto();
    }

    private void setListeners(){
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnTouchListener(touchHideKeyboard);

        numeroSerie = findViewById(R.id.numero_serie);
        numeroInicial = findViewById(R.id.numero_inicial);
        numeroFinal = findViewById(R.id.numero_final);
        justificativa = findViewById(R.id.justificativa);
        inutilizarFaixa = findViewById(R.id.inutilizar_faixa);
        spinnerModelo = findViewById(R.id.spinnerModelo);

        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // NOP
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lengths count raw characters, spaces included, so 15 spaces satisfy the
                // justification rule.
                inutilizarFaixa.setEnabled(numeroSerie.getText().length() > 0
                        && numeroInicial.getText().length() > 0
                        && numeroFinal.getText().length() > 0
                        && justificativa.getText().length() >= 15);
            }
        };

        numeroSerie.addTextChangedListener(tw);
        numeroInicial.addTextChangedListener(tw);
        numeroFinal.addTextChangedListener(tw);
        justificativa.addTextChangedListener(tw);

        inutilizarFaixa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are known to be non-empty here, but text that does not fit an int
                // makes parseInt throw on the UI thread.
                if (oneClick())
                    onClickInutilizarFaixa(Integer.parseInt(numeroSerie.getText().toString()),
                            Integer.parseInt(numeroInicial.getText().toString()),
                            Integer.parseInt(numeroFinal.getText().toString()),
                            justificativa.getText().toString());
            }
        });
    }

    private void setSpinner() {
        // The label order matters because the click handler maps "NFCE" to model 65 and anything
        // else to 55.
        String[] modelos = {"NFCE", "NFE"};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, modelos);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerModelo.setAdapter(adapter);
    }

    private void atualizarTexto() {
        ((TextView) findViewById(R.id.serie)).setText(Util.fromHtml(getString(R.string.inutilizacao_serie_red)));
        ((TextView) findViewById(R.id.nNFIni)).setText(Util.fromHtml(getString(R.string.numero_inicial_red)));
        ((TextView) findViewById(R.id.nNFFin)).setText(Util.fromHtml(getString(R.string.numero_final_red)));
        ((TextView) findViewById(R.id.xJust)).setText(Util.fromHtml(getString(R.string.justificativa_red)));
        ((TextView) findViewById(R.id.modelo)).setText(Util.fromHtml(getString(R.string.modelo)));
    }

    private void onClickInutilizarFaixa(int serie, int numeroInicial, int numeroFinal, String justificativa) {
        Cursor cursor = EmissoresDB.obter(Util.idEmpresa);
        cursor.moveToFirst();
        String cnpj = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
        String cUF = cursor.getString(cursor.getColumnIndex("UF_CD_IBGE"));
        cursor.close();

        Calendar c = Calendar.getInstance();
        // The two-digit year of the request, e.g. a year ending in 7 gives "07".
        String ano = String.format(Locale.getDefault(),"%02d", c.get(Calendar.YEAR) % 100);

        exibirAguardar(R.string.inutilizando_aguarde);
        String mod = (spinnerModelo.getSelectedItem().toString().equals("NFCE")) ? "65" : "55";
        InutilizaNFeTask inutilizaNFeTask = new InutilizaNFeTask(this, cUF, ano, cnpj, mod, serie, numeroInicial, numeroFinal, justificativa);
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the serial executor.
        inutilizaNFeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the background thread and turns every outcome, including exceptions, into the
     * message shown to the user.
     */
    private String inutilizaNFe(NfeInutilizacao nfeInutilizacao) {
        Util.Certificado certificado;

        try {
            certificado = Util.loadCertificate(getBaseContext());
        } catch (Exception e) {
            return getResources().getString(R.string.erro_carregar_certificado);
        }

        String resultado;
        try {
            // The request is signed with the certificate's key before it is sent, using the
            // certificate's other two parts.
            nfeInutilizacao.assinar(certificado.getPk(), certificado.getCertificate());
            resultado = nfeInutilizacao.inutilizar(certificado.getKmf(), certificado.getTmf());
        } catch (Exception e) {
            return getResources().getString(R.string.erro_inutilizar_numero);
        }

        // Status "102" is the only result treated as success, and the message then includes the
        // protocol number.
        if ("102".equals(resultado)) {
            String protocolo = nfeInutilizacao.numeroProtocolo;
            return getResources().getString(R.string.numero_inutilizado) + protocolo;
        } else
            return getResources().getString(R.string.falha_inutilizar) + "[" + nfeInutilizacao.codigoStatus + "] " + nfeInutilizacao.motivoStatus;
    }

    /**
     * Each call builds a new Dialog and replaces the field.
     */
    private void showAlert(String s) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alerta);

        TextView tvMensagem = dialog.findViewById(R.id.dialog_mensagem);
        tvMensagem.setText(s);

        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick())
                    dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static class InutilizaNFeTask extends AsyncTask<Void, Void, String> {
        /**
         * A weak reference keeps a running task from holding the activity in memory. If the
         * activity is gone, get returns null and the call below throws a NullPointerException,
         * which is caught.
         */
        private final WeakReference<InutilizarActivity> weakReference;
        private String cUF;
        private String ano;
        private String cnpj;
        private String mod;
        private int serie;
        private int nNFIni;
        private int nNFFin;
        private String xJust;

        InutilizaNFeTask(InutilizarActivity activity, String cUF, String ano, String cnpj, String mod, int serie, int nNFIni, int nNFFin, String xJust) {
            weakReference = new WeakReference<>(activity);
            this.cUF = cUF;
            this.ano = ano;
            this.cnpj = cnpj;
            this.mod = mod;
            this.serie = serie;
            this.nNFIni = nNFIni;
            this.nNFFin = nNFFin;
            this.xJust = xJust;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                InutilizarActivity activity = weakReference.get();
                // The proxy is configured before any network call is made.
                ActivityDefault.setProxy();

                NfeInutilizacao nfeInutilizacao = new NfeInutilizacao(NotasFiscaisDB.tipoAmbiente, cUF, ano, cnpj, mod, serie, nNFIni, nNFFin, xJust);
                // The "INUT" service address is chosen by model, mapping 65 back to "NFCE".
                Cursor cursor = NotasFiscaisDB.obterEnderecoServico("INUT", (mod.equals("65")) ? "NFCE" : "NFE");
                try {
                    cursor.moveToFirst();
                    nfeInutilizacao.setSefazHost(cursor.getString(cursor.getColumnIndex("HOST")), cursor.getInt(cursor.getColumnIndex("PORTA")),
                            cursor.getString(cursor.getColumnIndex("CAMINHO")), cursor.getString(cursor.getColumnIndex("UF")), cursor.getString(cursor.getColumnIndex("CD_IBGE")));
                } finally {
                    // The cursor is closed even if reading the host data throws.
                    cursor.close();
                }
                return activity.inutilizaNFe(nfeInutilizacao);
            } catch (Exception e) {
                // Any failure's message becomes the dialog text.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread. If the activity was destroyed, the resulting exception is
            // swallowed and nothing is shown.
            try {
                InutilizarActivity activity = weakReference.get();
                activity.encerrarAguardar();
                activity.showAlert(s);
            } catch (Exception e) {
                // NOP
            }
        }
    }
}
