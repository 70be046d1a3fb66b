/*
 * Lists certificate authorities to request a certificate from; the only entry wired here, soluti,
 * opens that authority's request page in WebViewActivity.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import br.com.melsatix.R;

public class CertificadorasActivity extends ActivityDefault {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_certificadoras);
        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.soluti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    Intent intent = new Intent(CertificadorasActivity.this, WebViewActivity.class);
                    // Passed under URL_EXTRA, the key every caller in these screens uses for
                    // WebViewActivity, and started without a result.
                    intent.putExtra("URL_EXTRA", "https://arsoluti.acsoluti.com.br/site/solicitarcertificado");
                    startActivity(intent);
                }
            }
        });
    }
}
