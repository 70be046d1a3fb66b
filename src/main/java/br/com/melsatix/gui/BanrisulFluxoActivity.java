/*
 * Runs a short questionnaire in which every screen is another instance of this same activity,
 * chosen by the integer PAGE extra. onCreate fills a prompt and up to three buttons for that page.
 * Each button opens the next page, or a WebViewActivity with a URL, for a result, or it ends the
 * flow by finishing with RESULT_OK. Each page finishes with RESULT_OK when its child does, so one
 * ending button closes every page of the chain.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.melsatix.R;

public class BanrisulFluxoActivity extends ActivityDefault {

    /**
     * Extra key holding the page number. setButton(btn, texto, page) writes the same literal
     * "page", so the two must stay equal.
     */
    public static final String PAGE = "page";

    /**
     * Page ids, used as switch labels, so they must stay distinct. Q1 and Q2 branch three ways, A1
     * to A3 end the flow or open a web page, and O1 and O2 lead on to Q2.
     */
    public static final int PAGE_Q1 = 1;
    public static final int PAGE_Q2 = 2;
    public static final int PAGE_A1 = 3;
    public static final int PAGE_A2 = 4;
    public static final int PAGE_A3 = 5;
    public static final int PAGE_O1 = 6;
    public static final int PAGE_O2 = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banrisul_fluxo);

        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        // Without the extra, only the title bar works and the text and buttons keep their layout
        // state.
        if (!getIntent().hasExtra(PAGE)) {
            return;
        }

        TextView texto = findViewById(R.id.text);

        TextView btn1 = findViewById(R.id.button1);
        TextView btn2 = findViewById(R.id.button2);
        TextView btn3 = findViewById(R.id.button3);

        // An unknown value, or the default 0, matches no case and leaves the screen unfilled. A
        // button that a page does not set keeps its layout visibility and gets no listener.
        switch (getIntent().getIntExtra(PAGE, 0)) {
            case PAGE_Q1:
                texto.setText(R.string.sua_empresa_vende);
                setButton(btn1, R.string.somente_produtos, PAGE_Q2);
                setButton(btn2, R.string.somente_servicos, PAGE_A1);
                setButton(btn3, R.string.produtos_servicos, PAGE_O1);
                break;
            case PAGE_Q2:
                texto.setText(R.string.ja_possui_certificado);
                setButton(btn1, R.string.nao_u, PAGE_A2);
                setButton(btn2, R.string.sim_a1, PAGE_A3);
                setButton(btn3, R.string.sim_a3, PAGE_O2);
                break;
            case PAGE_A1:
                texto.setText(R.string.lamentamos_nfse);
                setButton(btn1, R.string.cancelar);
                break;
            case PAGE_A2: {
                texto.setText(R.string.ideal_icp_brasil);
                Bundle bundle = new Bundle();
                bundle.putString("URL_EXTRA", getString(R.string.onde_banrisul_url));
                setButton(btn1, R.string.onde_banrisul, WebViewActivity.class, bundle);
                setButton(btn3, R.string.cancelar);
                break;
            }
            case PAGE_A3: {
                texto.setText(R.string.certificado_a1);
                Bundle bundle = new Bundle();
                bundle.putString("URL_EXTRA", "https://www.cadastro.example/Home/Web");
                setButton(btn1, R.string.cadastre_melsatix, WebViewActivity.class, bundle);
                setButton(btn2, R.string.cancelar);
                break;
            }
            case PAGE_O1:
                texto.setText(R.string.sem_nfse_continuar);
                setButton(btn1, R.string.continuar, PAGE_Q2);
                setButton(btn2, R.string.cancelar);
                break;
            case PAGE_O2:
                texto.setText(R.string.a3_invalido);
                setButton(btn1, R.string.continuar, PAGE_Q2);
                setButton(btn2, R.string.cancelar);
                break;
        }
    }

    /**
     * Opens this activity again on the given page. For example, on Q1 the first button builds page
     * 2 and shows Q2.
     */
    private void setButton(TextView btn, int texto, int page) {
        Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        setButton(btn, texto, BanrisulFluxoActivity.class, bundle);
    }

    /**
     * Shows the button with its text. On a click that oneClick() allows, it starts target with the
     * extras for a result.
     */
    private void setButton(TextView btn, int texto, Class<?> target, Bundle extras) {
        btn.setVisibility(View.VISIBLE);
        btn.setText(texto);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    Intent intent = new Intent(BanrisulFluxoActivity.this, target);
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Ending button: it reports RESULT_OK to the page that started this one and then closes.
     */
    private void setButton(TextView btn, int texto) {
        btn.setVisibility(View.VISIBLE);
        btn.setText(texto);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Passes a child's RESULT_OK on and finishes. Any other result, such as backing out of a
     * child, keeps this page open so the user can choose again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

}
