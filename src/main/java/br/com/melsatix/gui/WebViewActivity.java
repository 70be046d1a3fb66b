package br.com.melsatix.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.util.GifView;

public class WebViewActivity extends ActivityDefault {
    /**
     * Intent extra holding the address to open; if it is absent or rejected, the WebView has no
     * page.
     */
    public static final String URL_EXTRA = "URL_EXTRA";
    /**
     * Boolean intent extra; when true, receiving the "webview" meta tag closes the activity as if
     * the finish button were pressed.
     */
    public static final String CLOSE_ON_TOKEN = "CLOSE_ON_TOKEN";
    private static final String[] DOMINIOS = {
            "www.shop.example",
            "www.partner.example",
            "www.facebook.com",
            "m.facebook.com",
            "accounts.google.com",
            "play.google.com",
            "www.smartsuppchat.com",
            "arsoluti.acsoluti.com.br",
            "www.banrisul.com.br",
            "www.mercadolivre.com",
            "auth.mercadopago.com.br",

            "web.shop.example",
            "chat.shop.example",
            "chat.suporte.example",
            "www.nfce.example",
            "www.portal.example",
            "www.nfce-service.example",
            "www.cadastro.example",
            "chat.support.example",
            "chat.vendor.example",
            "chat.support-desk.example",
            "chat.example",
            "www.mercadopago.com"
    };
    private WebView webView;
    private View titleBarSync;
    private View concluir;
    private GifView processando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        titleBarSync = findViewById(R.id.titlebar_sync);
        titleBarSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the current page only when oneClick() returns true.
                if (oneClick()) {
                    webView.reload();
                }
            }
        });

        concluir = findViewById(R.id.btn_concluir);
        concluir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    // Calls the parent's onBackPressed directly, skipping this class's override,
                    // so the activity closes even when the WebView still has history.
                    WebViewActivity.super.onBackPressed();
                }
            }
        });

        processando = (GifView) findViewById(R.id.gif_processando);
        // Spinner shown while a page loads; onPageStarted and onPageFinished swap it with the
        // reload button.
        processando.setAnimatedGif(R.drawable.load, GifView.TYPE.AS_IS);


        setProxy();

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Appends " melsatix" to the default user agent, so every request from this WebView
        // carries that marker.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " melsatix");

        webView.setWebViewClient(new DefaultWebViewClient());

        if (getIntent().hasExtra(URL_EXTRA)) {
            String url = getIntent().getStringExtra(URL_EXTRA);
            // A URL that is off the allowlist or not http/https is ignored without notice, leaving
            // the WebView blank.
            if (isUrlPermitida(url)) {
                webView.loadUrl(url);
            }
        }

        // Exposed to page script as window.metaLoader; the script injected in onPageFinished calls
        // saveMetaTag once per meta tag.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void saveMetaTag(String key, String value) {
                // Only the meta tag named "webview" is acted on; every other tag reaches this
                // method and is dropped.
                if ("webview".equals(key)) {
                    ConfiguracoesDB.salvar("webview", value);
                    if (getIntent().getBooleanExtra(CLOSE_ON_TOKEN, false)) {
                        // Bridge methods run on a WebView background thread rather than the UI
                        // thread, so the click that closes the activity is posted back to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                concluir.performClick();
                            }
                        });
                    }
                }
            }
        }, "metaLoader");
    }


    private static boolean isUrlPermitida(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        for (String dominio : DOMINIOS) {
            if (dominio.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    private class DefaultWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("www.shop.example/?code=")) {
                String status = url.replace("https://www.shop.example/?code=", "");
                resultStatus(status);
            } else if (url.contains("www.shop.example/?error=")) {
                resultStatus("erro");
            }

            // onlyurl stays empty unless the URL is allowed, so the method returns true, which
            // blocks the load, exactly when isUrlPermitida rejects the URL.
            String onlyurl = isUrlPermitida(url) ? url.replaceAll("https*://", "") : "";

            return !(isUrlPermitida(url) || onlyurl.startsWith("www.shop.example") ||
                    onlyurl.startsWith("www.partner.example") ||
                    onlyurl.startsWith("www.facebook.com") ||
                    onlyurl.startsWith("m.facebook.com") ||
                    onlyurl.startsWith("accounts.google.com") ||
                    onlyurl.startsWith("play.google.com") ||
                    onlyurl.startsWith("www.smartsuppchat.com") ||
                    onlyurl.startsWith("arsoluti.acsoluti.com.br") ||
                    onlyurl.startsWith("www.banrisul.com.br") ||
                    onlyurl.startsWith("www.mercadolivre.com") ||
                    onlyurl.startsWith("auth.mercadopago.com.br") ||

                    onlyurl.startsWith("web.shop.example") ||
                    onlyurl.startsWith("chat.shop.example") ||
                    onlyurl.startsWith("www.mercadopago.com")
            );
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Compares the WebView's current URL with the one starting to load. Only the move from
            // a partner product page to the exact product list URL closes the screen; any other
            // load shows the spinner and hides the reload button.
            String lasturl = view.getUrl();

            if (lasturl == null || lasturl.isEmpty() ||
                    !(
                            lasturl.startsWith("https://www.partner.example/Web/Product") && url.equals("https://www.partner.example/Web/ProductList")
                    )
                    ) {
                processando.setVisibility(View.VISIBLE);
                titleBarSync.setVisibility(View.INVISIBLE);
                super.onPageStarted(view, url, favicon);
            } else {
                // Fecha a webview ao voltar da tela de produto para a lista de produtos
                concluir.performClick();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            processando.setVisibility(View.GONE);
            // The reload button comes back only once loading ends.
            titleBarSync.setVisibility(View.VISIBLE);

            // Injected script walks every meta tag and hands its name and content to the
            // metaLoader bridge, so a page can pass a value to the app through a meta tag named
            // "webview".
            webView.loadUrl("javascript:" +
                    "var metaTags = document.getElementsByTagName('meta'); " +
                    "if (metaTags != null) " +
                    "for (i = 0; i < metaTags.length; i++) " +
                    "window.metaLoader.saveMetaTag(metaTags[i].name, metaTags[i].content); ");
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history; the activity closes only when no history is
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the code in the "code" extra with RESULT_OK and closes; error redirects pass the
     * literal "erro".
     */
    public void resultStatus(String code) {
        Intent intent = new Intent();
        intent.putExtra("code", code);
        setResult(RESULT_OK, intent);
        finish();
    }
}
