package br.com.melsatix.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import br.com.melsatix.R;

/**
 * The Banrisul entry of the certificate screen: tells where the A1 ICP-Brasil certificate is
 * bought and opens Banrisul's page in WebViewActivity, under the same URL_EXTRA key the other
 * screens use.
 */
public class BanrisulActivity extends ActivityDefault {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_banrisul);
        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.onde_banrisul).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    Intent intent = new Intent(BanrisulActivity.this, WebViewActivity.class);
                    intent.putExtra("URL_EXTRA", getString(R.string.onde_banrisul_url));
                    startActivity(intent);
                }
            }
        });
    }
}
