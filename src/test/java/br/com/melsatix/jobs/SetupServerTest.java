/*
 * Runs the set-up jobs that talk to the servers started by StandIns: the first-run emitter dialog
 * followed by the portal login and product sync, the portal page and its token, the emitter lookup
 * at SEFAZ or by hand with a postal-code search, and certificates from the hub or a certificate
 * authority. login replays what the page's script would do: it finishes the page and feeds meta
 * tags to the bridge object registered as metaLoader. The emissor helper reads emitter 1 and its
 * city in one SQL value, so each test checks many columns with a single assert. Toast text is how
 * most async steps report their end, and tests wait on it.
 */
package br.com.melsatix.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.gui.*;
import br.com.melsatix.util.Util;

import static br.com.melsatix.Fixtures.CNPJ;
import static br.com.melsatix.jobs.SetupTest.back;
import static br.com.melsatix.jobs.SetupTest.fiscal;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The set-up jobs that reach the stand-in servers: first run, portal token, emitter, certificates. */
public class SetupServerTest extends AppTest {

    @Before
    public void standIns() throws Exception {
        // The servers are started with the application context before each test, so the jobs below
        // can reach them.
        StandIns.start(RuntimeEnvironment.getApplication());
    }

    static String toast() {
        // Returns null while no toast has been shown, which is why the waits below check for null
        // first.
        return ShadowToast.getTextOfLatestToast();
    }

    static ShadowWebView page(WebViewActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.webview));
    }

    /** The page finishes loading, and the script it is given hands each of its meta tags to the metaLoader bridge. */
    static void login(WebViewActivity web, String token) throws Exception {
        WebView view = web.findViewById(R.id.webview);
        // onPageFinished is called by hand with the last URL. The client answers by loading a
        // javascript: URL, which the next line inspects.
        page(web).getWebViewClient().onPageFinished(view, page(web).getLastLoadedUrl());
        assertTrue(page(web).getLastLoadedUrl().contains("window.metaLoader.saveMetaTag(metaTags[i].name, metaTags[i].content)"));
        Object bridge = page(web).getJavascriptInterface("metaLoader");
        // The bridge method is found by reflection and made accessible, since only its name and
        // parameter types are known here.
        Method save = bridge.getClass().getMethod("saveMetaTag", String.class, String.class);
        save.setAccessible(true);
        // The clock is moved one second forward before the tags are handed over.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A tag that is not the token goes first; only the "webview" tag after it carries the
        // token.
        save.invoke(bridge, "viewport", "width=device-width");
        save.invoke(bridge, "webview", token);
        idle();
    }

    static String emissor(String columns) {
        // The LEFT JOIN keeps emitter 1's row even with no city, in which case C.NOME is null.
        return value("SELECT " + columns + " FROM EMPRESAS_EMISSORAS E LEFT JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE WHERE ID_EMPRESA=1");
    }

    @Test
    public void primeiroUsoCadastraEmissorSincronizaEVende() throws Exception {
        MainActivity main = start(MainActivity.class);
        // With no emitter registered, the sale button opens the first-run dialog instead of the
        // sale.
        click(main, R.id.btn_venda);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.cnpj_edit)).setText(CNPJ);
        assertFalse(dialog.findViewById(R.id.dialog_btn_positive).isEnabled()); // no name
        ((TextView) dialog.findViewById(R.id.razao_social_edit)).setText("EMPRESA DEMONSTRACAO LTDA");
        ((TextView) dialog.findViewById(R.id.cnpj_edit)).setText("11222333000182");
        assertFalse(dialog.findViewById(R.id.dialog_btn_positive).isEnabled()); // wrong check digit
        ((TextView) dialog.findViewById(R.id.cnpj_edit)).setText(CNPJ);
        // Confirming saves the CNPJ and name into emitter 1 and then opens the products screen.
        click(dialog.findViewById(R.id.dialog_btn_positive));
        assertEquals(CNPJ + "|EMPRESA DEMONSTRACAO LTDA", emissor("CNPJCPF||'|'||RAZAO_SOCIAL"));

        ProdutosActivity produtos = follow(main, ProdutosActivity.class);
        // The products screen starts the portal login for its sync.
        WebViewActivity portal = follow(produtos, WebViewActivity.class);
        assertEquals("https://www.portal.example/Home/Web", page(portal).getLastLoadedUrl());
        login(portal, "token-demo");
        assertTrue(portal.isFinishing());
        // The login's result code is handed back with no data; the products screen then syncs and
        // finishes.
        shadowOf(produtos).receiveResult(portal.getIntent(), shadowOf(portal).getResultCode(), null);
        waitFor(produtos::isFinishing);
        // The portal's catalogue has three products, and product 0003 keeps its fields, with the
        // price rounded to 2 places.
        assertEquals("3", value("SELECT COUNT(*) FROM PRODUTOS"));
        assertEquals("ARROZ TIPO 1 5KG|24.9|10063021", value("SELECT DESCRICAO||'|'||ROUND(PRECO_UNITARIO,2)||'|'||NCM FROM PRODUTOS WHERE CD_PRODUTO='0003'"));
        // Once the sync ends, the sale screen is started.
        follow(produtos, VendaActivity.class);
    }

    @Test
    public void paginaDoChamadorAbreETokenFechaOLogin() throws Exception {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.clientes);
        ClientesActivity clientes = follow(main, ClientesActivity.class);
        click(clientes, R.id.titlebar_sync);
        // Each screen's request to the portal is captured here without starting it, so its
        // URL_EXTRA can be tested below.
        Intent restore = shadowOf(clientes).getNextStartedActivity();
        MenuActivity menu = fiscal(11);
        // The fiscal menu item asks for confirmation before starting the backup login.
        reply(0, null, R.id.dialog_btn_ok);
        Intent backup = shadowOf(menu).getNextStartedActivity();
        CertificadoActivity certificado = start(CertificadoActivity.class);
        click(certificado, R.id.cadastre_melsatix);
        Intent cadastro = shadowOf(certificado).getNextStartedActivity();
        for (Intent caller : new Intent[]{restore, backup, cadastro}) {
            // Each URL the app sends is loaded unchanged.
            assertEquals(caller.getStringExtra("URL_EXTRA"), page(start(WebViewActivity.class, caller)).getLastLoadedUrl());
        }
        WebViewActivity other = start(WebViewActivity.class, new Intent().putExtra("URL_EXTRA", "https://www.other.example/Home/Web"));
        // A URL from another host is not loaded at all, so the last loaded URL stays null.
        assertNull(page(other).getLastLoadedUrl());

        // The cadastro page keeps its token without closing; the backup login follows its links and closes on the token.
        WebViewActivity web = start(WebViewActivity.class, cadastro);
        login(web, "token-1");
        assertEquals("token-1", ConfiguracoesDB.obter("webview"));
        // The registration page stores its token and stays open.
        assertFalse(web.isFinishing());
        web = start(WebViewActivity.class, backup);
        WebView view = web.findViewById(R.id.webview);
        // false lets the WebView load the login link itself; true means the client takes over a
        // link from another host.
        assertFalse(page(web).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.nfce.example/Account/Login"));
        assertTrue(page(web).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.other.example/"));
        login(web, "token-2");
        assertEquals("token-2", ConfiguracoesDB.obter("webview"));
        // The backup login stores its token and closes.
        assertTrue(web.isFinishing());
    }

    @Test
    public void emissorConsultadoNaSefazComImpostosECfop() throws Exception {
        MainActivity main = start(MainActivity.class);
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "", CNPJ);   // as the first-run dialog leaves it
        Fixtures.certificado(main, CNPJ);                               // the CCAD query goes out with it
        ConfiguracaoActivity conf = follow(fiscal(1), ConfiguracaoActivity.class);
        click(conf, R.id.cadastrar_empresa);
        EmissorActivity emissor = follow(conf, EmissorActivity.class);
        // The consult button starts disabled; it is pressed only after the state and the yes
        // option are set.
        assertFalse(emissor.findViewById(R.id.emissor_consultar).isEnabled());

        click(emissor, R.id.cfop_utilizados);
        ListView cfops = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        ((CheckBox) cfops.getAdapter().getView(2, null, cfops)).setChecked(true);     // 5405
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
        select(emissor.findViewById(R.id.cfop_padrao_spinner), "_id", "5405");
        // Choosing the default CFOP stores it at once in config as cfop.padrao.
        assertEquals("5405", ConfiguracoesDB.obter("cfop.padrao"));

        select(emissor.findViewById(R.id.uf_spinner), "UF", "SP");
        click(emissor, R.id.bt_sim);
        click(emissor, R.id.emissor_consultar);
        // The SEFAZ lookup runs off the main thread; the screen finishing marks its end.
        waitFor(emissor::isFinishing);
        assertEquals(string(R.string.emissor_atualizado), toast());
        // Every address field and the CRT come from the lookup, and the city name comes through
        // the join.
        assertEquals("EMPRESA DEMONSTRACAO LTDA|DEMONSTRACAO|110042490114|AVENIDA PAULISTA|1000|01310100|BELA VISTA|1|São Paulo",
                emissor("RAZAO_SOCIAL||'|'||NOME_FANTASIA||'|'||INSCR_ESTADUAL||'|'||LOGRADOURO||'|'||NUMERO||'|'||CEP||'|'||BAIRRO||'|'||CRT||'|'||C.NOME"));
        assertEquals("SEBRAE|2.75", emissor("ALIQUOTA_IMP_FONTE||'|'||ALIQUOTA_IMP_FEDERAIS"));
    }

    @Test
    public void emissorNaoEncontradoCadastradoAMaoComCep() throws Exception {
        MainActivity main = start(MainActivity.class);
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "", CNPJ);
        Fixtures.certificado(main, CNPJ);
        EmissorActivity emissor = start(EmissorActivity.class);
        select(emissor.findViewById(R.id.uf_spinner), "UF", "RJ");   // the CNPJ is registered in SP
        click(emissor, R.id.bt_nao);
        click(emissor, R.id.emissor_consultar);
        // The lookup in the wrong state ends with the not-found toast, and the manual form is then
        // started.
        waitFor(() -> string(R.string.emissor_nao_encontrado).equals(toast()));
        EmissorCadastroActivity cad = follow(emissor, EmissorCadastroActivity.class);

        type(cad, R.id.cep_edit, "99999999");
        click(cad, R.id.btn_search_cep);
        // An unknown postal code gives its own toast and fills nothing.
        waitFor(() -> string(R.string.cep_nao_localizado).equals(toast()));
        type(cad, R.id.cep_edit, "20040002");
        click(cad, R.id.btn_search_cep);
        // A known code fills the street and district fields from the reply.
        waitFor(() -> string(R.string.endereco_atualizado).equals(toast()));
        assertEquals("Rua da Assembleia", text(cad, R.id.logradouro_edit));
        assertEquals("Centro", text(cad, R.id.bairro_edit));
        type(cad, R.id.nome_edit, "DISTRIBUIDORA MODELO LTDA");
        type(cad, R.id.numero_edit, "10");
        click(cad, R.id.bt_nao);
        click(cad, R.id.salvar);
        assertEquals(string(R.string.preencha_campos), toast());     // no state registration
        type(cad, R.id.inscricao_estadual_edit, "86123456");
        click(cad, R.id.salvar);
        assertEquals(string(R.string.emissor_atualizado), toast());
        // NOME_FANTASIA takes the typed name too, and with bt_nao pressed the stored CRT is 3.
        assertEquals("DISTRIBUIDORA MODELO LTDA|DISTRIBUIDORA MODELO LTDA|Rua da Assembleia|20040002|3|Rio de Janeiro",
                emissor("RAZAO_SOCIAL||'|'||NOME_FANTASIA||'|'||LOGRADOURO||'|'||CEP||'|'||CRT||'|'||C.NOME"));
        assertTrue(cad.isFinishing());
    }

    @Test
    public void certificadoBaixadoDoHubInstaladoEApagado() {
        CertificadosActivity certificados = follow(fiscal(3), CertificadosActivity.class);
        // No certificate is installed at the start.
        assertEquals(0, ((ListView) certificados.findViewById(R.id.list)).getCount());
        click(certificados, R.id.btn_novo);
        CertificadoActivity certificado = follow(certificados, CertificadoActivity.class);
        click(certificado, R.id.instale_melsatix);
        MelsatixActivity hub = follow(certificado, MelsatixActivity.class);
        type(hub, R.id.cnpj_edit, CNPJ);
        type(hub, R.id.codigo_acesso_edit, "DEMO-2024");
        type(hub, R.id.senha_edit, "654321");
        click(hub, R.id.continuar);
        // The hub download and the store load run off the main thread, so the test waits for the
        // first toast.
        waitFor(() -> toast() != null);
        // Android's PKCS12 store reports "wrong password" (erro_senha_certificado); the JDK's, under Robolectric, another text.
        assertTrue(toast(), Arrays.asList(string(R.string.erro_senha_certificado), string(R.string.erro_load_certificado)).contains(toast()));
        // A wrong password installs nothing.
        assertEquals("0", value("SELECT COUNT(*) FROM CERTIFICADOS_CNPJ"));

        type(hub, R.id.senha_edit, "123456");
        click(hub, R.id.continuar);
        waitFor(() -> toast().equals(string(R.string.certificado_instalado)));
        assertEquals(string(R.string.certificado_instalado), toast());
        // A correct password installs the certificate, closes the hub screen and sets emitter 1's
        // city.
        assertTrue(hub.isFinishing());
        assertEquals(CNPJ + "|São Paulo", emissor("CNPJCPF||'|'||C.NOME"));
        // Each download draws the next series of the CNPJ at the hub; every model takes it, numbering from 1.
        assertTrue(value("SELECT GROUP_CONCAT(DISTINCT SERIE||'|'||PROXIMO_NUMERO) FROM MODELOS_NOTAS_FISCAIS").matches("([2-9]|\\d\\d+)\\|1"));
        // The hub's intent goes back to the certificate screen, which closes, and then to the
        // list, which reloads.
        back(certificado, hub.getIntent());
        assertTrue(certificado.isFinishing());
        back(certificados, certificado.getIntent());
        ListView list = certificados.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        String arquivo = value("SELECT ARQUIVO FROM CERTIFICADOS_CNPJ");
        // The installed certificate is kept as a file in the app's private files, named in
        // ARQUIVO.
        assertTrue(certificados.getFileStreamPath(arquivo).exists());

        item(certificados.findViewById(R.id.list), 0);
        // Tapping the row asks for confirmation; the positive button deletes both the row and the
        // file.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
        assertEquals(string(R.string.certificado_apagado), toast());
        assertFalse(certificados.getFileStreamPath(arquivo).exists());
        assertEquals(0, list.getCount());
    }

    /** An issuer registered with a CPF installs its certificate: both documents are padded to 14 before comparing. */
    @Test
    public void certificadoDeCpfBaixadoDoHubInstalado() {
        String cpf = "52998224725";
        // The CPF account is added to the shared hub account map for this test only.
        standin.CertHub.accounts.put(cpf, new standin.CertHub.Account("DEMO-CPF", "123456", "FULANO DE TAL", "SP"));
        try {
            MainActivity main = start(MainActivity.class);
            EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "FULANO DE TAL", cpf);
            CertificadosActivity certificados = follow(fiscal(main, 3), CertificadosActivity.class);
            click(certificados, R.id.btn_novo);
            CertificadoActivity certificado = follow(certificados, CertificadoActivity.class);
            click(certificado, R.id.instale_melsatix);
            MelsatixActivity hub = follow(certificado, MelsatixActivity.class);
            type(hub, R.id.cnpj_edit, cpf);
            type(hub, R.id.codigo_acesso_edit, "DEMO-CPF");
            type(hub, R.id.senha_edit, "123456");
            click(hub, R.id.continuar);
            waitFor(() -> toast() != null);
            assertEquals(string(R.string.certificado_instalado), toast());
            // The emitter keeps the 11-digit CPF even though the comparison pads it to 14.
            assertEquals(cpf, emissor("CNPJCPF"));
            assertEquals("1", value("SELECT COUNT(*) FROM CERTIFICADOS_CNPJ"));
        } finally {
            // Removing the account in finally keeps the shared map as it was for the other tests.
            standin.CertHub.accounts.remove(cpf);
        }
    }

    @Test
    public void certificadoPedidoNaSoluti() throws Exception {
        start(MainActivity.class);
        SolutiActivity soluti = start(SolutiActivity.class);   // its entry on CertificadoActivity is hidden
        type(soluti, R.id.nome_usuario_edit, "1001");
        type(soluti, R.id.senha_edit, "senha1000");
        click(soluti, R.id.continuar);
        waitFor(() -> toast() != null);
        // A wrong password is rejected at authentication.
        assertEquals("Falha na autenticação da solicitação.", toast());
        type(soluti, R.id.senha_edit, "senha1001");
        click(soluti, R.id.continuar);
        Thread.sleep(30000);                                   // the Soluti client waits this long before fetching the certificate
        // The test waits until the toast is no longer the failure message from the first attempt.
        waitFor(() -> !toast().startsWith("Falha"));
        assertEquals(string(R.string.certificado_instalado), toast());
        assertTrue(soluti.isFinishing());
        // The downloaded file and the password are stored together, and emitter 1 gets the CNPJ.
        assertEquals("soluti.pfx|senha1001", value("SELECT ARQUIVO||'|'||SENHA FROM CERTIFICADOS_CNPJ"));
        assertEquals(CNPJ, emissor("CNPJCPF"));
        // The server keeps the PEM sent for request user 1001.
        assertNotNull(standin.Soluti.requests.get("1001").pem);
    }

    @Test
    public void paginasDasCertificadoras() {
        CertificadoActivity certificado = start(CertificadoActivity.class);
        // The section for this authority is hidden on the certificate screen.
        assertFalse(certificado.findViewById(R.id.ltSoluti).isShown());
        click(certificado, R.id.acesse_banrisul);
        BanrisulActivity banrisul = follow(certificado, BanrisulActivity.class);
        click(banrisul, R.id.onde_banrisul);
        // The bank screen's help button opens the URL from the onde_banrisul_url string.
        assertEquals(string(R.string.onde_banrisul_url), page(follow(banrisul, WebViewActivity.class)).getLastLoadedUrl());

        click(certificado, R.id.ajuda);
        // The help flow starts by asking what the company sells; each answer starts the next
        // question as a new screen.
        BanrisulFluxoActivity fluxo = follow(certificado, BanrisulFluxoActivity.class);
        assertEquals(string(R.string.sua_empresa_vende), text(fluxo, R.id.text));
        click(fluxo, R.id.button1);                                // only products
        BanrisulFluxoActivity q2 = follow(fluxo, BanrisulFluxoActivity.class);
        click(q2, R.id.button2);                                   // has an A1
        BanrisulFluxoActivity a3 = follow(q2, BanrisulFluxoActivity.class);
        click(a3, R.id.button1);
        // Answering this way opens the registration page.
        assertEquals("https://www.cadastro.example/Home/Web", page(follow(a3, WebViewActivity.class)).getLastLoadedUrl());
        click(a3, R.id.button2);                                   // cancel closes the whole flow
        back(q2, a3.getIntent());
        // Results are handed back up the chain, so each screen of the flow closes.
        back(fluxo, q2.getIntent());
        assertTrue(a3.isFinishing() && q2.isFinishing() && fluxo.isFinishing());

        // The certificate flag opens the configuration with the option to acquire a new
        // certificate.
        ConfiguracaoActivity conf = start(ConfiguracaoActivity.class, new Intent().putExtra("br.com.melsatix.CERTIFICADO", true));
        click(conf, R.id.adquirir_novo);
        CertificadorasActivity certificadoras = follow(conf, CertificadorasActivity.class);
        click(certificadoras, R.id.soluti);
        assertEquals("https://arsoluti.acsoluti.com.br/site/solicitarcertificado",
                page(follow(certificadoras, WebViewActivity.class)).getLastLoadedUrl());
    }
}
