/*
 * Drives the app's screens under Robolectric, starting from the main screen. launch resolves the
 * package's launcher intent and builds that activity through setup. The button test clicks each
 * main-screen entry, opening the sidebar when it is hidden, and checks the screen it starts and
 * the extras it gets. The every-screen test seeds one of each record a screen reads, builds an
 * intent per screen with its callers' extras, and adds every other manifest activity with no
 * extras. It then starts them all and collects the failures, so one run reports each screen that
 * breaks.
 */
package br.com.melsatix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.melsatix.AppTest;
import br.com.melsatix.R;
import br.com.melsatix.db.ChavesPixDB;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.MovimentosDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.*;
import br.com.melsatix.util.Util;
import br.com.quaneren.posmp_api.pagamento.TransacaoPagar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Home: the launcher opens the main screen, its buttons and sidebar lead to their screens, every screen opens. */
public class HomeScreensTest extends AppTest {

    /**
     * Takes the launch intent from the package manager instead of naming a class, so the test
     * follows whatever the manifest marks as launcher. asSubclass throws ClassCastException if
     * that activity is not a MainActivity, and setup takes it through create, start and resume.
     */
    private static MainActivity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(MainActivity.class), launcher).setup().get();
    }

    @Test
    public void launcherShowsMainScreen() throws Exception {
        MainActivity main = launch();
        assertTrue(text(main, R.id.mail).startsWith("1.01.28"));
        assertTrue(main.findViewById(R.id.btn_venda).isShown());
        assertFalse("no licence: simple payment off", main.findViewById(R.id.btn_pagar).isEnabled());
        assertFalse("no pre-sale to continue", main.findViewById(R.id.continuar).isEnabled());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        // Pairs of view id and the screen class it must start. fiscal and caixa both open
        // MenuActivity and are told apart below by the MENU_NAME extra.
        Object[][] map = {
                {R.id.fiscal, MenuActivity.class}, {R.id.caixa, MenuActivity.class},
                {R.id.produtos, ProdutosActivity.class}, {R.id.clientes, ClientesActivity.class},
                {R.id.notas, NotasActivity.class}, {R.id.orcamentos, OrcamentosActivity.class},
                {R.id.suporte, WebViewActivity.class}, {R.id.btn_relatorio, VendasActivity.class},
                {R.id.chavesPix, ChavesPixActivity.class}, {R.id.continuar, VendaActivity.class}};
        launch();
        int venda = VendasDB.cadastrar(Util.idEmpresa, -1, "PRE"); // a pre-sale enables "continuar"
        // A second main screen is built after the insert so that it starts with the pre-sale
        // present; the first one was built before the pre-sale existed.
        MainActivity main = launch();
        for (Object[] entry : map) {
            // titlebar_menu is clicked only when the sidebar is not visible, so each entry starts
            // from an open sidebar whatever the previous iteration left.
            if (main.findViewById(R.id.sidebar).getVisibility() != View.VISIBLE)
                click(main, R.id.titlebar_menu);
            click(main, (Integer) entry[0]);
            // Support shows a dialog first; its chat entry is what starts WebViewActivity.
            if ((Integer) entry[0] == R.id.suporte)
                ShadowDialog.getLatestDialog().findViewById(R.id.layoutChat).performClick();
            Activity screen = follow(main, (Class<? extends Activity>) entry[1]);
            assertFalse(screen.isFinishing());
            // fiscal expects MENU_NAME 1 and the other menu entry, caixa, expects 2; 0 means the
            // extra was absent.
            if (screen instanceof MenuActivity)
                assertEquals(entry[0].equals(R.id.fiscal) ? 1 : 2, screen.getIntent().getIntExtra(MenuActivity.MENU_NAME, 0));
            // The continuar entry must hand the sale screen the pre-sale's id from above.
            if (screen instanceof VendaActivity)
                assertEquals(venda, screen.getIntent().getIntExtra("ID_VENDA", 0));
        }
        click(main, R.id.btn_venda); // no products yet: the first-run emitter dialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.cnpj_edit));
    }

    /**
     * Builds an explicit intent from alternating key/value pairs. For example, with(X, "ID_VENDA",
     * 5, "TOTAL_VENDA", "10,00") gives an int extra 5 and a String extra. Keys must be Strings and
     * the count even, or a ClassCastException or ArrayIndexOutOfBoundsException follows. The last
     * branch casts unchecked, so a value of any other type must be Serializable.
     */
    private static Intent with(Class<?> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            String k = (String) extras[i];
            Object v = extras[i + 1];
            // Each value is cast before putExtra so that the overload of its own type is chosen,
            // storing an int, float or boolean extra rather than a Serializable one.
            if (v instanceof Integer) intent.putExtra(k, (int) v);
            else if (v instanceof Float) intent.putExtra(k, (float) v);
            else if (v instanceof Boolean) intent.putExtra(k, (boolean) v);
            else if (v instanceof String) intent.putExtra(k, (String) v);
            else if (v instanceof Parcelable) intent.putExtra(k, (Parcelable) v);
            else intent.putExtra(k, (Serializable) v);
        }
        return intent;
    }

    @Test
    public void everyScreenOpensWithItsCallersExtras() throws Exception {
        launch();
        // The returned product id feeds the sale item and ProdutoCadastroActivity's idProduto
        // extra.
        int produto = ProdutosDB.cadastrar("1", "7891000100103", "Cafe", 10f, 1, "09012100", null,
                0, 0, 0, 0, 0, "102", "49", "49", "0", null, null, 0, 5);
        int venda = VendasDB.cadastrar(Util.idEmpresa, -1, "PRE");
        VendasDB.VendaItem item = new VendasDB.VendaItem();
        item.idProduto = produto;
        item.qtde = 1;
        item.precoUnitario = item.valorTotal = 10;
        VendasDB.adicionarItem(venda, item);
        int nota = NotasFiscaisDB.gerar(venda, "NFCE", "1"); // as Venda.autoriza does
        NotasFiscaisDB.popularNFe(nota, "NFCE");
        Cursor n = NotasFiscaisDB.listar(null, null, null, null, 0, 0); // NotasActivity's list
        // This test makes only this one note, so the first row of the list is the note generated
        // above; its columns become NotaActivity's extras.
        n.moveToFirst();
        Object[] note = {"idNotaFiscal", nota, "chaveAcesso", n.getString(n.getColumnIndex("CHAVE_ACESSO")),
                "numero", n.getString(n.getColumnIndex("NUMERO")), "serie", n.getString(n.getColumnIndex("SERIE")),
                "status", n.getString(n.getColumnIndex("CD_STATUS_VENDA")), "indCancelada", 0};
        n.close();
        int chave = ChavesPixDB.cadastrar("Loja", "loja@example.com");
        // Opens a cash movement so that MovimentosDB.listar at the MovimentoActivity entry has an
        // element for get(0).
        MovimentosDB.abrir(Util.idEmpresa, 0, null);
        int cliente = ClientesDB.cadastrar("Maria", "11144477735", "F", "ATV", null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null); // as ClienteCnpjCpfActivity does
        // sale carries the sale id and its total as text. pay adds the balance as a float and
        // three flags, all false, for the payment and customer screens.
        Object[] sale = {"ID_VENDA", venda, "TOTAL_VENDA", "10,00"};
        Object[] pay = {"ID_VENDA", venda, "TOTAL_VENDA", "10,00", "SALDO_VENDA", 10f, "EMISSAO_SAT", false,
                "EMISSAO_NFE", false, "NOTA_INDISPONIVEL", false};
        List<Intent> table = new ArrayList<>();
        table.add(with(MenuActivity.class, MenuActivity.MENU_NAME, MenuActivity.MENU_FISCAL));
        table.add(with(MenuActivity.class, MenuActivity.MENU_NAME, MenuActivity.MENU_CAIXA));
        table.add(with(MenuActivity.class, MenuActivity.MENU_NAME, MenuActivity.MENU_SAT));
        table.add(with(ConfiguracaoActivity.class, "br.com.melsatix.ATIVACAO_SAT", true, "br.com.melsatix.CERTIFICADO", true,
                "br.com.melsatix.EMPRESA", true, "br.com.melsatix.CSC", true, "br.com.melsatix.PRODUTOS", true));
        table.add(with(ProdutosActivity.class, "ATIVACAO", true));
        table.add(with(VendaActivity.class, "ID_VENDA", venda));
        table.add(with(VendaActivity.class, "ORCAMENTO", true));
        table.add(with(DocActivity.class, sale));
        table.add(with(PagtoActivity.class, sale));
        for (Class<?> c : new Class<?>[]{PagtoDinActivity.class, PagtoChqActivity.class, PagtoCarOutrosActivity.class,
                PagtoPixActivity.class, PagtoMarketplace.class, EstornoActivity.class, ClienteActivity.class,
                ClienteEstrangeiroActivity.class})
            table.add(with(c, pay));
        // with returns the Intent, so these entries chain one extra of their own onto the pay
        // extras.
        table.add(with(PagtoCarActivity.class, pay).putExtra("nameAppPagto", Util.NAME_VERO));
        table.add(with(EstornoActivity.class, pay).putExtra("ESTORNO_NOTA_CANCELADA", true));
        table.add(with(ClienteCnpjCpfActivity.class, pay).putExtra("br.com.melsatix.cliente", 1));
        table.add(with(QrCodePixActivity.class, "ID_CHAVE", "" + chave, "VENDA_PAGTO", "10,00", "VENDA_SALDO", "10,00",
                "PAGTO_SIMPLES", false, "ID_VENDA", venda, "TOTAL_VENDA", "10,00"));
        for (Class<?> c : new Class<?>[]{ProcessoActivity.class, FimActivity.class, NotaIndisponivelActivity.class, OrcamentoActivity.class})
            table.add(with(c, sale));
        table.add(with(NotaActivity.class, note));
        table.add(with(ModelosActivity.class, "modelo", RuntimeEnvironment.getApplication().getString(R.string.txt_nfce)));
        table.add(with(MovimentoActivity.class, "br.com.melsatix.MOVIMENTO", MovimentosDB.listar(Util.idEmpresa, null, null).get(0)));
        table.add(with(CadastroChavePixActivity.class, "idChave", chave));
        table.add(with(ClienteCadastroActivity.class, "idCliente", cliente));
        table.add(with(BanrisulFluxoActivity.class, BanrisulFluxoActivity.PAGE, BanrisulFluxoActivity.PAGE_Q1));
        table.add(with(WebViewActivity.class, "URL_EXTRA", "https://www.portal.example/Home/Web", "CLOSE_ON_TOKEN", true));
        table.add(with(ProdutoCadastroActivity.class, "idProduto", produto));

        List<String> failures = new ArrayList<>();
        // ProdutoActivity is named up front though it has no table entry, so the manifest sweep
        // does not start it without an item; it is opened through the sale screen at the end.
        List<String> named = new ArrayList<>(Arrays.asList(ProdutoActivity.class.getName()));
        for (Intent intent : table)
            named.add(intent.getComponent().getClassName());
        // Every manifest activity not already named gets a bare intent with no extras, so a screen
        // without an entry is still started.
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            if (!named.contains(info.name))
                table.add(new Intent().setClassName(RuntimeEnvironment.getApplication(), info.name));
        for (Intent intent : table) {
            try {
                Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                // idle runs the work the screen posted during setup, so a screen that finishes
                // from a posted task is caught by the isFinishing check.
                idle();
                // with no payment app on this terminal the payment screen cancels and closes
                boolean semAppDePagamento = screen instanceof TransacaoPagar;
                // A TransacaoPagar screen must finish and any other screen must stay open; a
                // mismatch is recorded along with which way it went.
                if (screen.isFinishing() != semAppDePagamento)
                    failures.add(intent.getComponent().getShortClassName() + (semAppDePagamento ? " stayed open" : " finished"));
            } catch (Throwable e) {
                // Any Throwable, errors included, is recorded against its screen so the remaining
                // screens still run.
                failures.add(intent.getComponent().getShortClassName() + ": " + e);
            }
        }
        // the sale screen's item leads to the item editor with the item it holds
        VendaActivity vendaScreen = start(VendaActivity.class, with(VendaActivity.class, "ID_VENDA", venda));
        // The first row of the sale's product list is the one item added above.
        click(((ListView) vendaScreen.findViewById(R.id.list_produtos)).getChildAt(0));
        assertFalse(follow(vendaScreen, ProdutoActivity.class).isFinishing());
        // Comparing with an empty list makes a failure print every recorded entry at once.
        assertEquals(new ArrayList<String>(), failures);
    }
}
