/*
 * Builds the document-type chooser that sends a sale on to the payment screen as NFC-e, NF-e, SAT
 * CF-e or payment-only. Each onResume re-reads the emitter, certificate, products and
 * configuration tables into five flags, and each flag is true when its prerequisite is missing.
 * Those flags enable the buttons and show a "configure" alert that passes them on to
 * ConfiguracaoActivity. A missing license then disables every button and shows a subscription
 * alert. That alert opens a billing flow on Poynt terminals and a web page elsewhere. The sale id
 * and total this activity received are forwarded to PagtoActivity.
 */
package br.com.melsatix.gui;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.util.Util;

import java.lang.ref.WeakReference;

public class DocActivity extends ActivityDefault {
    public static final String EMISSAO_NFE = "EMISSAO_NFE";
    public static final String EMISSAO_SAT = "EMISSAO_SAT";

    /**
     * Missing-prerequisite flags, recomputed on every onResume and sent as extras by the configure
     * button. False means the prerequisite is satisfied.
     */
    private boolean certificado;
    private boolean empresa = false;
    private boolean csc = false;
    private boolean produtos;
    private boolean ativacaoSat;

    /**
     * Matched in onActivityResult to recognise the billing flow's result.
     */
    private static final int BUY_INTENT_REQUEST_CODE = 123;

    /**
     * Kept between resumes so a pending or running task is not started again.
     */
    private EmissorInsertTask taskEmissor;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doc);

        setListeners();
    }

    protected void onResume() {
        super.onResume();

        Cursor cursorEmissor = EmissoresDB.obter(Util.idEmpresa);
        Cursor cursor = EmissoresDB.obterCertificadoValido(Util.idEmpresa);
        // True when there is no emitter row or no valid certificate row. The certificate cursor is
        // closed at once, but the emitter cursor stays open because its columns are read below.
        certificado = !cursorEmissor.moveToFirst() || !cursor.moveToFirst();
        cursor.close();

        // Emitter columns are read only when a row exists. Otherwise empresa and csc keep their
        // previous values, which start as false.
        if (!certificado) {
            // An empty NOME_FANTASIA counts as missing company data.
            empresa = cursorEmissor.getString(cursorEmissor.getColumnIndex("NOME_FANTASIA")).equals("");
            csc = cursorEmissor.isNull(cursorEmissor.getColumnIndex("CSC_TOKEN"));

        }
        cursorEmissor.close();

        cursor = ProdutosDB.listar(null);
        // True when the product list is empty.
        produtos = !cursor.moveToFirst();
        cursor.close();

        ativacaoSat = ConfiguracoesDB.obter("cod.ativacao").equals("");

        // NFC-e, NF-e and payment-only all need the same four prerequisites. SAT depends only on
        // the activation code.
        findViewById(R.id.doc_btn_nfce).setEnabled(!certificado && !empresa && !csc && !produtos);
        findViewById(R.id.doc_btn_nfe).setEnabled(!certificado && !empresa && !csc && !produtos);
        findViewById(R.id.doc_btn_cfe).setEnabled(!ativacaoSat);
        findViewById(R.id.doc_btn_somente_pagar).setEnabled(!certificado && !empresa && !csc && !produtos);
        // Shown only in the Melsatix flavor, when nota.externa holds exactly that code, and when
        // all NF-e/NFC-e prerequisites are met.
        findViewById(R.id.doc_btn_somente_pagar).setVisibility(isFlavorMelsatix() && ConfiguracoesDB.obter("nota.externa").equals("CD1NTEHA") && !certificado && !empresa && !csc && !produtos ? View.VISIBLE : View.GONE);

        View div3 = findViewById(R.id.div3);

        // && binds tighter than ||, so the alert hides when all NF-e prerequisites are met or when
        // a SAT activation code exists. For example, with no certificate but an activation code
        // present, the alert is still hidden.
        if (!certificado && !empresa && !csc && !produtos || !ativacaoSat) {
            div3.setVisibility(View.GONE);

            // Matches only the literal "false". A missing setting never starts the task.
            if ("false".equals(ConfiguracoesDB.obter("emis.activated"))) {
                // A new task is created only if none exists yet or the last one has FINISHED.
                if (taskEmissor == null || taskEmissor.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    taskEmissor = new EmissorInsertTask(DocActivity.this);
                    taskEmissor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            div3.setVisibility(View.VISIBLE);
        }
        ((TextView) div3.findViewById(R.id.alert_message_title)).setText(R.string.emissao_indisponivel);
        ((TextView) div3.findViewById(R.id.alert_message_text)).setText(R.string.configure_emissao);
        TextView btn = div3.findViewById(R.id.alert_message_button);
        btn.setVisibility(View.VISIBLE);
        btn.setText(R.string.configurar);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DocActivity.this, ConfiguracaoActivity.class);
                intent.putExtra("br.com.melsatix.ATIVACAO_SAT", ativacaoSat);
                intent.putExtra("br.com.melsatix.CERTIFICADO", certificado);
                intent.putExtra("br.com.melsatix.EMPRESA", empresa);
                intent.putExtra("br.com.melsatix.CSC", csc);
                intent.putExtra("br.com.melsatix.PRODUTOS", produtos);
                startActivity(intent);
            }
        });

        div3 = findViewById(R.id.div4);

        // parseBoolean gives false for null or any text other than "true", ignoring case. In that
        // case the subscription alert shows and all four buttons are disabled. This block must run
        // after the enabling lines above so that it overrides them.
        if (Boolean.parseBoolean(ConfiguracoesDB.obter("licen.activated"))) {
            div3.setVisibility(View.GONE);
        } else {
            div3.setVisibility(View.VISIBLE);

            findViewById(R.id.doc_btn_nfce).setEnabled(false);
            findViewById(R.id.doc_btn_nfe).setEnabled(false);
            findViewById(R.id.doc_btn_cfe).setEnabled(false);
            findViewById(R.id.doc_btn_somente_pagar).setEnabled(false);
        }
        ((TextView)div3.findViewById(R.id.alert_message_title)).setText(R.string.assinatura_indisponivel);
        ((TextView)div3.findViewById(R.id.alert_message_text)).setText(isPoyntTerminal() ? R.string.a_assinatura_poynt : R.string.a_assinatura);
        btn = div3.findViewById(R.id.alert_message_button);
        btn.setVisibility(View.VISIBLE);
        btn.setText(isPoyntTerminal() ? R.string.assinar : R.string.acessar);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (oneClick()) {
                    if (isPoyntTerminal()) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("plan_id", "YOUR_PLAN_ID");
                            // Any exception in this block, including one from the billing service
                            // or from sending the intent, only shows the failure toast.
                            Bundle buyIntentBundle = MainActivity.billingService.getBillingIntent(getPackageName(), bundle);
                            if (buyIntentBundle != null && buyIntentBundle.containsKey("BUY_INTENT")) {
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                if (pendingIntent != null) {
                                    startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_INTENT_REQUEST_CODE, null, 0, 0, 0);
                                }
                            }
                        } catch (Exception e) {
                            toastLong(R.string.falha_assinar_poynt);
                        }
                    } else {
                        Intent intent = new Intent(DocActivity.this, WebViewActivity.class);
                        intent.putExtra("URL_EXTRA", "https://www.portal.example/Home/Web");
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Only a successful billing result is handled. It returns to MainActivity with CLEAR_TOP, and
     * any other request or result is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BUY_INTENT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                toastLong(R.string.sincronizando_assinatura);
                Intent it = new Intent(DocActivity.this, MainActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        }
    }

    /**
     * The back listener is on both title-bar views. Each document button acts only when oneClick()
     * returns true.
     */
    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.doc_btn_nfce).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (oneClick()) {
                    onClickNFCe();
                }
            }
        });

        findViewById(R.id.doc_btn_cfe).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (oneClick()) {
                    onClickCFe();
                }
            }
        });

        findViewById(R.id.doc_btn_nfe).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (oneClick()) {
                    onClickNFe();
                }
            }
        });

        findViewById(R.id.doc_btn_somente_pagar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (oneClick()) {
                    onClickSomentePagar();
                }
            }
        });

    }

    /**
     * NFC-e sends no extra. PagtoActivity tells the four document types apart only by which extra
     * is present.
     */
    private void onClickNFCe() {
        goNext(new Intent(this, PagtoActivity.class));
    }

    private void onClickCFe() {
        Intent intent = new Intent(this, PagtoActivity.class);
        intent.putExtra(EMISSAO_SAT, true);
        goNext(intent);
    }

    private void onClickNFe() {
        Intent intent = new Intent(this, PagtoActivity.class);
        intent.putExtra(EMISSAO_NFE, true);
        goNext(intent);
    }

    private void onClickSomentePagar() {
        Intent intent = new Intent(this, PagtoActivity.class);
        intent.putExtra("NOTA_INDISPONIVEL", true);
        goNext(intent);
    }

    /**
     * Copies ID_VENDA and TOTAL_VENDA from this activity's own launch intent. If a key is absent,
     * Bundle gives 0 for the int and null for the string. With no extras at all, neither key is
     * set.
     */
    private void goNext(Intent intent) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            intent.putExtra("ID_VENDA", bundle.getInt("ID_VENDA"));
            intent.putExtra("TOTAL_VENDA", bundle.getString("TOTAL_VENDA"));
        }
        startActivity(intent);
    }

    /**
     * Holds the activity only weakly so the background work does not keep it alive.
     */
    private static class EmissorInsertTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<DocActivity> weakReference;

        EmissorInsertTask(DocActivity context){
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            // Any exception, including a cleared weak reference, ends the task with false.
            try {
                DocActivity docActivity = weakReference.get();
                return EmissorWeb.insertInfos(docActivity.getBaseContext());
            } catch (Exception e) {
            }

            return false;
        }
    }
}
