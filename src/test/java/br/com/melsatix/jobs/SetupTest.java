/*
 * Robolectric tests for the fiscal set-up screens: each test opens a screen and then checks what
 * it shows or what it writes to the configuration, emitter, model and note tables. The shared
 * helpers chain together. fiscal starts or reuses the main screen, taps the fiscal button, follows
 * to the menu and taps a list row by position, and the test then follows whatever activity that
 * row started. back plays a child screen returning RESULT_OK, so the parent refreshes from the
 * database. notaEmitida seeds a sale with one note, so the environment screen sees existing notes.
 */
package br.com.melsatix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.melsatix.AppTest;
import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The fiscal set-up screens behind Main > fiscal and the owner password. */
public class SetupTest extends AppTest {

    /** Hands the result of the screen started with {@code intent} back to {@code parent}. */
    static void back(Activity parent, Intent intent) {
        // No result data is passed, so the parent can only pick up changes by re-reading the
        // database, as the configuration test does after it edits EMPRESAS_EMISSORAS.
        shadowOf(parent).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
    }

    /** A sale with one item and its note, as the emission leaves them. */
    static void notaEmitida() {
        VendasDB.VendaItem item = new VendasDB.VendaItem();
        // The product is registered first because the item must point at an existing product id.
        item.idProduto = ProdutosDB.cadastrar("1", "", "Cafe", 5, 1, "09012100", null, 0, 0, 0, 0, 0, "00", null, null, "0", "00", "", 0, 0);
        item.qtde = 1;
        // With qtde 1, the unit price and the line total are both 5 (1 × 5).
        item.precoUnitario = item.valorTotal = 5;
        int venda = VendasDB.cadastrar(1, 0, "FIM");
        VendasDB.adicionarItem(venda, item);
        // This adds the row that ambienteHomologacaoEProducao counts in NOTAS_FISCAIS.
        NotasFiscaisDB.gerar(venda, "NFCE", "1");
    }

    /** Main > fiscal, then the item at {@code pos} of the fiscal menu. */
    static MenuActivity fiscal(int pos) {
        return fiscal(start(MainActivity.class), pos);
    }

    /**
     * This overload takes a main screen that is already started, so the caller can set
     * configuration before the menu opens.
     */
    static MenuActivity fiscal(MainActivity main, int pos) {
        click(main, R.id.fiscal);
        MenuActivity menu = follow(main, MenuActivity.class);
        // pos is the row index in the fiscal menu list; the tests use 1 for configuration, 4 for
        // taxes, 6 for CSC, 7 for models and 10 for environment.
        click(((ViewGroup) menu.findViewById(R.id.list)).getChildAt(pos));
        return menu;
    }

    @Test
    public void configuracaoPassoAPassoEFuncionalidades() {
        // Entered from the docs screen, a fresh configuration shows the certificate and SAT steps
        // and hides feature management.
        DocActivity doc = start(DocActivity.class);
        click(doc.findViewById(R.id.div3).findViewById(R.id.alert_message_button));
        ConfiguracaoActivity conf = follow(doc, ConfiguracaoActivity.class);
        assertTrue(conf.findViewById(R.id.certificado).isShown() && conf.findViewById(R.id.ativar_sat).isShown());
        assertFalse(conf.findViewById(R.id.txt_gerenciar_funcionalidades).isShown());

        // a valid certificate installed and the SAT activated leave the company and CSC steps
        EmissoresDB.referenciarCertificado(EmissoresDB.adicionarCertificado(1, "2020-01-01 00:00:00", "2099-01-01 00:00:00", null), "a1.pfx", "x");
        // config() stores this activation code, which the next assertion shows is enough for the
        // SAT step to count as done.
        config("cod.ativacao", "12345678");
        // The screen is opened again through fiscal menu row 1 so that it re-checks which steps
        // remain.
        conf = follow(fiscal(1), ConfiguracaoActivity.class);
        assertFalse(conf.findViewById(R.id.certificado).isShown() || conf.findViewById(R.id.ativar_sat).isShown());
        assertTrue(conf.findViewById(R.id.empresa).isShown() && conf.findViewById(R.id.csc).isShown());
        // Each code entered in the feature dialog must close the dialog; only the outcome of two
        // of the five codes is checked below.
        for (String code : new String[]{"CD2NTEDE", "CD3PDDHA", "CD1NTEHA", "CD4PDDDE", "CD9NTEHA"}) {
            click(conf, R.id.txt_gerenciar_funcionalidades);
            reply(R.id.dialogEdtFunction, code, R.id.dialog_btn_positive);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals("CD1NTEHA", ConfiguracoesDB.obter("nota.externa"));
        assertEquals("CD4PDDDE", ConfiguracoesDB.obter("btn.pedido"));

        click(conf, R.id.cadastrar_csc);
        EmissorCscActivity csc = follow(conf, EmissorCscActivity.class);
        type(csc, R.id.csc_id_edit, "1");
        type(csc, R.id.csc_token_edit, "TOKEN");
        click(csc, R.id.continuar);
        // csc's own starting intent is handed back as the request whose result the configuration
        // screen receives.
        back(conf, csc.getIntent());
        // With the CSC saved, only the company step is still shown.
        assertTrue(conf.findViewById(R.id.empresa).isShown() && !conf.findViewById(R.id.csc).isShown());
        click(conf, R.id.cadastrar_empresa);
        Intent empresa = shadowOf(conf).getNextStartedActivity();
        assertEquals(EmissorActivity.class.getName(), empresa.getComponent().getClassName());
        ConfiguracoesDB.db.execSQL("UPDATE EMPRESAS_EMISSORAS SET NOME_FANTASIA='Loja'"); // what EmissorActivity saves
        back(conf, empresa);
        // Once the company has a trade name, no step is left, so the screen shows the completion
        // toast and finishes.
        assertEquals(conf.getString(R.string.configuracao_concluida), ShadowToast.getTextOfLatestToast());
        assertTrue(conf.isFinishing());
    }

    @Test
    public void senhaDoDonoGuardaOMenuFiscal() {
        start(MainActivity.class);
        config("password.owner", "7138532CC76BB14550C865C740D12077B20E320D"); // SHA-1 of "1234"
        // Row 4, the taxes screen, first asks for the owner password when one is configured.
        MenuActivity menu = fiscal(4);
        reply(R.id.dialogEdtSenha, "4321", R.id.dialog_btn_positive);
        assertEquals("Senha incorreta.", ShadowToast.getTextOfLatestToast());
        // A wrong password only shows a toast and starts no activity.
        assertNull(shadowOf(menu).getNextStartedActivity());
        reply(R.id.dialogEdtSenha, "1234", R.id.dialog_btn_positive);
        follow(menu, ImpostosActivity.class);
    }

    @Test
    public void ambienteHomologacaoEProducao() {
        AmbienteActivity amb = follow(fiscal(10), AmbienteActivity.class);
        assertFalse(amb.findViewById(R.id.bt_sim).isEnabled());     // a fresh install emits in production
        // Choosing "no" and saving switches to homologation, stored as HOM, with the note
        // environment code "2".
        click(amb, R.id.bt_nao);
        click(amb, R.id.salvar);
        assertEquals("HOM", ConfiguracoesDB.obter("ambiente.tipo"));
        assertEquals("2", NotasFiscaisDB.tipoAmbiente);
        assertTrue(amb.isFinishing());

        notaEmitida();
        amb = follow(fiscal(10), AmbienteActivity.class);
        // After homologation is saved and a note exists, the screen opens with "no", the current
        // choice, disabled.
        assertFalse(amb.findViewById(R.id.bt_nao).isEnabled());
        click(amb, R.id.bt_sim);
        click(amb, R.id.salvar);
        // Switching to production asks for confirmation; confirming it removes the homologation
        // notes, so the count is 0.
        reply(0, null, R.id.dialog_btn_positive);
        assertEquals("PROD", ConfiguracoesDB.obter("ambiente.tipo"));
        assertEquals("1", NotasFiscaisDB.tipoAmbiente);
        assertEquals("0", value("SELECT COUNT(*) FROM NOTAS_FISCAIS"));

        notaEmitida();
        amb = follow(fiscal(10), AmbienteActivity.class);
        click(amb, R.id.bt_nao);
        click(amb, R.id.salvar);
        // With a production note present, going back to homologation is refused with the
        // alerta_ha_notas dialog, and PROD stays.
        assertEquals(amb.getString(R.string.alerta_ha_notas), dialogText());
        assertEquals("PROD", ConfiguracoesDB.obter("ambiente.tipo"));
    }

    @Test
    public void csc() {
        EmissorCscActivity csc = follow(fiscal(6), EmissorCscActivity.class);
        type(csc, R.id.csc_id_edit, "12");
        type(csc, R.id.csc_token_edit, "A1B2C3D4-TOKEN");
        click(csc, R.id.continuar);
        // The identifier "12" is stored left-padded with zeros to six digits.
        assertEquals("000012", value("SELECT CSC_IDENTIFICADOR FROM EMPRESAS_EMISSORAS WHERE ID_EMPRESA=1"));
        assertEquals("A1B2C3D4-TOKEN", value("SELECT CSC_TOKEN FROM EMPRESAS_EMISSORAS WHERE ID_EMPRESA=1"));
    }

    @Test
    public void impostos() {
        ImpostosActivity imp = follow(fiscal(4), ImpostosActivity.class);
        type(imp, R.id.ed_municipais, "2");
        type(imp, R.id.ed_estaduais, ".5");
        type(imp, R.id.ed_federais, "13.5");
        type(imp, R.id.ed_fonte, "IBPT");
        click(imp, R.id.continuar);
        // Rates are kept as numbers, so "2" reads back as 2.0 and ".5" as 0.5.
        assertEquals("2.0|0.5|13.5|IBPT", value("SELECT ALIQUOTA_IMP_MUNICIPAIS||'|'||ALIQUOTA_IMP_ESTADUAIS||'|'||"
                + "ALIQUOTA_IMP_FEDERAIS||'|'||ALIQUOTA_IMP_FONTE FROM EMPRESAS_EMISSORAS WHERE ID_EMPRESA=1"));
    }

    /** The rates the emitter's state gives: without Simples Nacional, 7.75 points above the Simples rate in every state. */
    @Test
    public void impostosEstaduaisDeCadaUf() {
        String sql = "SELECT ALIQUOTA_IMP_ESTADUAIS FROM EMPRESAS_EMISSORAS WHERE ID_EMPRESA=1";
        // UF codes 1 to 27 each cover one state or federal unit.
        for (int uf = 1; uf <= 27; uf++) {
            EmissoresDB.atualizarImpostos(1, uf, true);
            float simples = Float.parseFloat(value(sql));
            EmissoresDB.atualizarImpostos(1, uf, false);
            // For example, a Simples rate of 12.0 must become 19.75; the 0.001 tolerance absorbs
            // float rounding.
            assertEquals("uf " + uf, simples + 7.75f, Float.parseFloat(value(sql)), 0.001f);
        }
    }

    @Test
    public void modeloSerieEProximoNumero() {
        ModelosMenuActivity menu = follow(fiscal(7), ModelosMenuActivity.class);
        click(menu, R.id.menu_nfce);
        ModelosActivity mod = follow(menu, ModelosActivity.class);
        // A new NFC-e model starts at series "1".
        assertEquals("1", text(mod, R.id.serie_edit));
        type(mod, R.id.serie_edit, "3");
        type(mod, R.id.proximo_numero_edit, "150");
        click(mod, R.id.btn_salvar);
        assertEquals("3|150", value("SELECT SERIE||'|'||PROXIMO_NUMERO FROM MODELOS_NOTAS_FISCAIS WHERE CD_MODELO='NFCE'"));
        // Saving the NFC-e model leaves the NF-e row at its defaults.
        assertEquals("1|1", value("SELECT SERIE||'|'||PROXIMO_NUMERO FROM MODELOS_NOTAS_FISCAIS WHERE CD_MODELO='NFE'"));
    }
}
