package br.com.melsatix.jobs;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import br.com.melsatix.AppTest;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.AlertMessageFragment;
import br.com.melsatix.gui.DocActivity;
import br.com.melsatix.gui.EmissorWeb;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.ProdutosActivity;
import br.com.melsatix.gui.WebViewActivity;
import br.com.melsatix.util.Util;
import standin.CardAppActivity;
import standin.ProdutosBackup;
import standin.VendorApis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen (alert pages, background tasks), licence refusal and its effects, support. */
public class HomeTest extends AppTest {

    @Before
    public void standIns() throws Exception {
        StandIns.start(RuntimeEnvironment.getApplication());
    }

    /** The alert page of this type on the main screen. */
    static View alerta(MainActivity main, int tipo) {
        // Returns the view of the first fragment whose TYPE argument equals tipo, or null when no
        // page has that type; EmissionTest uses it to reach the contingency page.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt(AlertMessageFragment.TYPE) == tipo) return f.getView();
        return null;
    }

    /** The texts of the alert pager's pages, page by page as the user swipes. */
    private static List<String> pages(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.div3);
        List<String> texts = new ArrayList<>();
        // Yields an empty list while the pager is hidden. Each page is made current and the looper
        // idled so that its fragment is added with a view. instantiateItem then hands back that
        // existing fragment, whose message text is read.
        for (int i = 0; pager.getVisibility() == View.VISIBLE && i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            texts.add(((TextView) page.getView().findViewById(R.id.alert_message_text)).getText().toString());
        }
        return texts;
    }

    /**
     * Formats millis as yyyy-MM-dd HH:mm:ss in UTC whatever the default zone, so 0 gives
     * 1970-01-01 00:00:00; used for the certificate's validity bounds.
     */
    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A note as an emission leaves it (Venda.autoriza). */
    static int nota() {
        // Returns the new note's id, which the contingency update below uses as ID_NOTA_FISCAL;
        // each call also adds its own sale with status FIM.
        return NotasFiscaisDB.gerar(VendasDB.cadastrar(Util.idEmpresa, -1, "FIM"), "NFCE", "1");
    }

    @Test
    public void alertPagesFollowTheirConditions() {
        // With nothing set up, the card page is the only page.
        assertEquals(Arrays.asList(string(R.string.alert_cartao_text)), pages(start(MainActivity.class)));

        // Offline, a note in contingency, a card app installed, the certificate ending in 10 days, 15 notes this month.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        // Gives one note a contingency date, which shows as the count 1 in front of the
        // contingency title.
        NotasFiscaisDB.db.execSQL("UPDATE NOTAS_FISCAIS SET DT_CONTINGENCIA=? WHERE ID_NOTA_FISCAL=?",
                new Object[]{Util.dataPadrao(new Date()), nota()});
        // The note above plus 14 more makes 15 this month.
        for (int i = 0; i < 14; i++) nota();
        CardPaymentTest.instala("br.com.quaneren.veromobile", CardAppActivity.class, string(R.string.app_pagar_vero), null);
        long now = System.currentTimeMillis();
        // 86_400_000 ms is one day, so the certificate is valid from a day ago until ten days from
        // now.
        int cert = EmissoresDB.adicionarCertificado(Util.idEmpresa, utc(now - 86_400_000L), utc(now + 10 * 86_400_000L), null);
        EmissoresDB.referenciarCertificado(cert, "emissor.pfx", "123456");

        MainActivity main = start(MainActivity.class);
        // Four pages in this order for these conditions; with a card app installed the card page
        // is no longer among them.
        assertEquals(Arrays.asList(string(R.string.alert_connection_text), "1" + string(R.string.alert_contingencia_title),
                string(R.string.alert_notas_limite_title), string(R.string.alert_certificado_text)), pages(main));
        // The indicator holds one child per page.
        assertEquals(4, ((LinearLayout) main.findViewById(R.id.pager_indicator)).getChildCount());
        assertFalse(main.findViewById(R.id.btn_venda).isEnabled());

        for (int i = 0; i < 6; i++) nota();                 // over 20: the limit page
        // A new main screen is started so the count is read again; only this page's presence is
        // checked, not the order.
        assertTrue(pages(start(MainActivity.class)).contains(string(R.string.alert_notas_text)));
    }

    @Test
    public void productsSyncAndStockUpload() {
        String cnpj = "45997418000153";
        ProdutosBackup.product(cnpj, 1, "0101", "7890000001011", "CAFE 500G", "15,90", "09012100", "", "30");
        start(MainActivity.class);                          // fresh install
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "MERCADO UM", cnpj); // as the first-run dialog saves it
        config("webview", "token-home");                    // the portal's token (WebViewActivity)

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup(); // next start
        waitFor(() -> ProdutosDB.contar() == 1);             // ProdutosTask
        assertEquals(30f, ProdutosDB.obterQtdeEstoque("0101"), 0);
        ProdutosDB.alterarQtdeEstoque("0101", 28);           // two sold (FimActivity.updateItensVendidos)
        config("licen.activated", "true");                  // the stock upload runs on a licensed device only
        home.pause().resume();                              // UpdateEstoqueTask
        waitFor(() -> "28".equals(ProdutosBackup.catalogues.get(cnpj).get(1).upd.get("QtdeEstoque").getAsString()));
        // After the upload, the local QTDE_ESTOQUE_ANTERIOR column must also reach 28; the cursor
        // is closed inside each poll.
        waitFor(() -> {
            Cursor c = ProdutosDB.listar(null);
            c.moveToFirst();
            float baseline = c.getFloat(c.getColumnIndex("QTDE_ESTOQUE_ANTERIOR"));
            c.close();
            return baseline == 28;
        });
    }

    @Test
    public void emitterActivationUpdateAndOwnerPassword() throws Exception {
        String cnpj = "27865757000102";
        // A controller is kept so that the test can pause and resume the same main screen to set
        // its tasks off.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "MERCADO DOIS", cnpj);
        home.pause();                                       // EmissorGetTask: the vendor does not know this emitter yet
        waitFor(() -> "false".equals(ConfiguracoesDB.obter("emis.activated")));

        config("cod.ativacao", "12345678");                 // set up: the SAT is activated
        // Opening the document screen with a sale id and a total sets off the emitter insert, now
        // that an activation code is stored.
        start(DocActivity.class, new Intent().putExtra("ID_VENDA", 1).putExtra("TOTAL_VENDA", "10,00"));
        waitFor(() -> "true".equals(ConfiguracoesDB.obter("emis.activated")));  // EmissorInsertTask
        assertEquals("MERCADO DOIS", VendorApis.emitters.get(cnpj).get("RazaoSocial").getAsString());

        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "MERCADO DOIS LTDA", cnpj);
        config("webview", "token-home");
        config("backup.lastexec", "2000-01-0110:00:00");    // a backup is due: BackupTask with EmissorUpdateTask
        config("backup.waitwindows", "2");
        home.resume();
        waitFor(() -> "MERCADO DOIS LTDA".equals(VendorApis.emitters.get(cnpj).get("RazaoSocial").getAsString()));
        synchronized (VendorApis.class) {
            VendorApis.emitters.get(cnpj).remove("Crt");   // the vendor's record lacks a field: nothing is applied
        }
        // With Crt absent, getInfos reports false.
        assertFalse(EmissorWeb.getInfos(main, cnpj));

        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        // The portal's password is the uppercase hex SHA-1 of "4321", and the app must store that
        // same string under password.owner.
        String owner = Util.bin2hex(sha1.digest("4321".getBytes())).toUpperCase();
        VendorApis.ownerPasswords.put(cnpj, owner);          // the owner sets a password on the portal
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        click(main, R.id.titlebar_menu);
        click(main, R.id.fiscal);                           // EmissorPasswordTask
        waitFor(() -> owner.equals(ConfiguracoesDB.obter("password.owner")));

        shadowOf(main).getNextStartedActivity();            // (the fiscal menu it opened)
        click(main, R.id.produtos);                         // the products now ask for the owner's password
        // "1234" is refused with a toast, and "4321", whose hash the portal holds, then opens the
        // products screen.
        reply(R.id.dialogEdtSenha, "1234", R.id.dialog_btn_positive);
        assertEquals("Senha incorreta.", ShadowToast.getTextOfLatestToast());
        reply(R.id.dialogEdtSenha, "4321", R.id.dialog_btn_positive);
        follow(main, ProdutosActivity.class);
    }

    @Test
    public void licenceServerRefuses() {
        String cnpj = "61585865000151";
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "MERCADO QUATRO", cnpj);
        config("licen.activated", "true");                  // licensed before: the check runs again each start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home.pause().resume();                              // LicencaTask
        // The refusal must both clear the flag and turn off the simple-payment button on the open
        // screen.
        waitFor(() -> "false".equals(ConfiguracoesDB.obter("licen.activated")) && !main.findViewById(R.id.btn_pagar).isEnabled());
        // The last-check time is reset to an empty string.
        assertEquals("", ConfiguracoesDB.obter("licen.lastcheck"));
        // The two matches may come from different entries: a device registered for this CNPJ with
        // model SMARTP, and a request carrying the CNPJ as cnpjcpf. |= keeps a match once found.
        boolean registered = false, asked = false;
        synchronized (VendorApis.class) {
            for (Map<String, String> d : VendorApis.devices) {
                registered |= cnpj.equals(d.get("cnpj")) && "SMARTP".equals(d.get("cdModeloDispositivo"));
                asked |= cnpj.equals(d.get("cnpjcpf"));
            }
        }
        assertTrue(registered && asked);

        config("cod.ativacao", "12345678");                 // even with the SAT ready, no document can be emitted
        DocActivity doc = start(DocActivity.class, new Intent().putExtra("ID_VENDA", 1).putExtra("TOTAL_VENDA", "10,00"));
        // All three document buttons stay off after the refusal.
        for (int id : new int[]{R.id.doc_btn_nfce, R.id.doc_btn_nfe, R.id.doc_btn_cfe})
            assertFalse(doc.findViewById(id).isEnabled());
        View banner = doc.findViewById(R.id.div4);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(string(R.string.a_assinatura), ((TextView) banner.findViewById(R.id.alert_message_text)).getText().toString());
        // The banner's button opens the portal page in WebViewActivity.
        click(banner.findViewById(R.id.alert_message_button));
        assertEquals("https://www.portal.example/Home/Web", follow(doc, WebViewActivity.class).getIntent().getStringExtra("URL_EXTRA"));
    }

    @Test
    public void poyntBillingAnswersUnpaid() {
        // Reports the device as a Poynt, and binding to the store's billing component returns a
        // plain Binder.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "POYNT");
        // The terminal's services: the stand-in binders of the Poynt SDK (billing answers no subscription).
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.poynt.store", "PoyntInAppBillingService"), new Binder());
        start(MainActivity.class);
        config("licen.activated", "true");                  // subscribed before
        // The flag is set between two starts, so the second start begins subscribed and the
        // billing answer must clear the flag.
        MainActivity main = start(MainActivity.class);
        waitFor(() -> "false".equals(ConfiguracoesDB.obter("licen.activated")));
        assertFalse(main.findViewById(R.id.btn_pagar).isEnabled());

        DocActivity doc = start(DocActivity.class, new Intent().putExtra("ID_VENDA", 1).putExtra("TOTAL_VENDA", "10,00"));
        assertFalse(doc.findViewById(R.id.doc_btn_nfce).isEnabled());
        View banner = doc.findViewById(R.id.div4);
        assertEquals(string(R.string.a_assinatura_poynt), ((TextView) banner.findViewById(R.id.alert_message_text)).getText().toString());
        click(banner.findViewById(R.id.alert_message_button)); // the store offers nothing to buy
        // No activity is started.
        assertEquals(null, shadowOf(doc).getNextStartedActivity());
    }

    @Test
    public void supportOpensChatOrWhatsApp() {
        MainActivity main = start(MainActivity.class);
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "MERCADO", "11222333000181");
        click(main, R.id.titlebar_menu);
        click(main, R.id.suporte);
        // The WhatsApp entry starts an ACTION_VIEW for the support number.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutWhatsapp).performClick();
        Intent whatsapp = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=" + string(R.string.numero_whatsapp), whatsapp.getDataString());

        click(main, R.id.suporte);
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutChat).performClick();
        WebViewActivity chat = follow(main, WebViewActivity.class);
        // The chat URL's v parameter is the app name followed by the emitter's CNPJ.
        String url = "http://chat.suporte.example/chat.php?v=" + string(R.string.app_name) + "11222333000181&ptl=pt-br";
        assertEquals(url, shadowOf((android.webkit.WebView) chat.findViewById(R.id.webview)).getLastLoadedUrl());

        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Cielo Lio"); // on a terminal the chat opens at once
        main = start(MainActivity.class);
        click(main, R.id.suporte);
        // On that model, v becomes "Lio" and the WebView opens straight from the menu click, with
        // no dialog.
        assertEquals(url.replace("v=" + string(R.string.app_name), "v=Lio"),
                follow(main, WebViewActivity.class).getIntent().getStringExtra("URL_EXTRA"));
    }
}
