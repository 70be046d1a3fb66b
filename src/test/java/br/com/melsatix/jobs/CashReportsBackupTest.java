package br.com.melsatix.jobs;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.MovimentosDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.db.RelatoriosBackupsDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.ClienteActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.MenuActivity;
import br.com.melsatix.gui.MovimentoActivity;
import br.com.melsatix.gui.RelatorioActivity;
import br.com.melsatix.gui.VendasActivity;
import br.com.melsatix.gui.WebViewActivity;
import br.com.melsatix.util.Util;
import standin.ProdutosBackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cash register, sales chart, backup and the notes dispatch after a sale. */
public class CashReportsBackupTest extends AppTest {

    @Before
    public void standIns() throws Exception {
        StandIns.start(RuntimeEnvironment.getApplication());
    }

    /** A sale of product 1 authorised at {@code when}, paid as {@code payments} (type, value, ...), as a sale leaves it. */
    private static int venda(Date when, Object... payments) {
        float total = 0;
        // The values sit in the odd slots, so total is their sum; for example, (cash, 30f, card,
        // 20f) gives 50.
        for (int i = 1; i < payments.length; i += 2) total += (Float) payments[i];
        int venda = VendasDB.cadastrar(Util.idEmpresa, -1, "FIM");
        VendasDB.VendaItem item = new VendasDB.VendaItem();
        item.idProduto = 1;
        item.qtde = 1;
        // A single unit priced at the whole paid total keeps the item total equal to the payments.
        item.precoUnitario = item.valorTotal = total;
        VendasDB.adicionarItem(venda, item);
        for (int i = 0; i < payments.length; i += 2) PagamentosDB.pagar(venda, (String) payments[i], (Float) payments[i + 1]);
        int nota = NotasFiscaisDB.gerar(venda, "NFCE", "1");
        // Rewriting DT_EMISSAO moves the note to the requested day, which lets a lastMonth sale
        // fall outside the "today" filters.
        NotasFiscaisDB.db.execSQL("UPDATE NOTAS_FISCAIS SET DT_EMISSAO=? WHERE ID_NOTA_FISCAL=?", new Object[]{Util.dataPadrao(when), nota});
        // Recording a protocol with status 100, on the same date, leaves the note authorised.
        NotasFiscaisDB.registrarProtocolo(nota, "135240000000001", Util.dataPadrao(when), "100", "Autorizado o uso da NF-e");
        return venda;
    }

    static Date lastMonth() {
        // Calendar.add clamps the day of the month, so 31 March becomes the last day of February.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        return c.getTime();
    }

    /** Chooses a cash-menu entry that asks a value (the operator, an amount), types it and confirms. */
    private static void valor(LinearLayout menu, int entry, String digits) {
        click(menu.getChildAt(entry));
        // Amounts are typed as digits in cents, so "5000" means 50,00.
        reply(R.id.dialog_edit_desc, digits, R.id.dialog_btn_ok);
    }

    @Test
    public void cashRegisterReportSignedAndMailed() {
        MainActivity main = start(MainActivity.class);
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "MERCADO CAIXA", "11222333000181");
        Fixtures.produto(1, "101", "7891000100103", "Café torrado 500g", 15.90f, false);
        // A second register moved into last month gives the report a second row, which the today
        // filter later drops.
        int antigo = MovimentosDB.abrir(Util.idEmpresa, 0, null); // last month's register
        MovimentosDB.db.execSQL("UPDATE MOVIMENTOS SET DT_ABERTURA=?, DT_FECHAMENTO=? WHERE ID_MOVIMENTO=?",
                new Object[]{Util.dataPadrao(lastMonth()), Util.dataPadrao(lastMonth()), antigo});

        click(main, R.id.titlebar_menu);
        click(main, R.id.caixa);
        MenuActivity caixa = follow(main, MenuActivity.class);
        LinearLayout menu = caixa.findViewById(R.id.list);
        // Close, supply and withdrawal (entries 1 to 3) are disabled until a register has been
        // opened.
        assertFalse(menu.getChildAt(1).isEnabled() || menu.getChildAt(2).isEnabled() || menu.getChildAt(3).isEnabled());
        valor(menu, 0, "Ana");                              // open, by operator Ana
        assertEquals(string(R.string.em_aberto), text(caixa, R.id.situacao_text));
        valor(menu, 2, "5000");                             // supply 50,00
        assertEquals("50,00", text(caixa, R.id.saldo_text));
        // The sale is paid 30 in cash and 20 by card; only the cash part goes into the drawer
        // balance.
        venda(new Date(), PagamentosDB.DINHEIRO, 30f, PagamentosDB.CARTAO, 20f);
        // 90,00 is more than the 80,00 in the drawer (50 supply + 30 cash), so it is refused with
        // a toast and the dialog has to be dismissed by hand.
        valor(menu, 3, "9000");                             // more than the drawer holds
        assertEquals(string(R.string.saldo_insuficiente), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        valor(menu, 3, "2000");                             // withdrawal 20,00
        assertEquals("60,00", text(caixa, R.id.saldo_text)); // cash 30 + 50 - 20
        click(menu.getChildAt(1));                          // close
        // The close confirmation ends with the operator's name.
        assertTrue(dialogText().endsWith("Ana"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));
        assertEquals(string(R.string.encerrado), text(caixa, R.id.situacao_text));

        click(menu.getChildAt(4));                          // report
        RelatorioActivity relatorio = follow(caixa, RelatorioActivity.class);
        ListView list = relatorio.findViewById(R.id.list);
        // Both registers are listed before any date filter is applied.
        assertEquals(2, list.getCount());
        click(relatorio, R.id.data);
        click(relatorio, R.id.hoje);                        // today's registers
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ana", text(row, R.id.item_nota_chave));
        assertEquals(Util.formatMoney(80), text(row, R.id.item_nota_total)); // notes 50 + supply 50 - withdrawal 20
        item(list, 0);
        MovimentoActivity movimento = follow(relatorio, MovimentoActivity.class);
        // Totals by type: cash 30, card 20, no cheque or pix, supply 50, withdrawal 20, and 80
        // overall.
        assertEquals(Arrays.asList(Util.formatMoney(30), Util.formatMoney(20), Util.formatMoney(0), Util.formatMoney(0),
                        Util.formatMoney(50), Util.formatMoney(20), Util.formatMoney(80), "Ana"),
                Arrays.asList(text(movimento, R.id.total_dinheiro), text(movimento, R.id.total_cartao),
                        text(movimento, R.id.total_cheque), text(movimento, R.id.total_pix),
                        text(movimento, R.id.total_suprimento), text(movimento, R.id.total_sangria),
                        text(movimento, R.id.total_total), text(movimento, R.id.operador_text)));

        click(movimento, R.id.btn_enviar);                  // sign, then send
        // OK confirms the signature step; the address prompt comes next, and the share intent
        // carries the report as a PNG.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));
        reply(R.id.dialog_edit_desc, "dono@mercado.example", R.id.dialog_btn_positive);
        Intent send = shared(movimento);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject begins with the company name that was set for the issuer above.
        assertEquals("MERCADO CAIXA - Movimento de Caixa", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("dono@mercado.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".png"));
    }

    /** The chart's bars as "label=value". */
    private static List<String> bars(VendasActivity vendas) {
        // The chart's BarData is read by reflection from its field named data.
        BarData data = ReflectionHelpers.getField(vendas.findViewById(R.id.chart), "data");
        List<String> bars = new ArrayList<>();
        // Each set holds a single bar, so only its first value is read.
        for (BarDataSet set : data.getDataSets()) bars.add(set.getLabel() + "=" + set.getYVals().get(0).getVal());
        return bars;
    }

    @Test
    public void salesChartPerPaymentType() {
        start(MainActivity.class);
        Fixtures.produto(1, "101", "7891000100103", "Café torrado 500g", 15.90f, false);
        venda(new Date(), PagamentosDB.DINHEIRO, 30f, PagamentosDB.CARTAO, 20f);
        // Three sales in all: 30 cash + 20 card today, 10 pix today, and 100 cash last month.
        venda(new Date(), PagamentosDB.PIX, 10f);
        venda(lastMonth(), PagamentosDB.DINHEIRO, 100f);
        // A second start gives a main screen that is opened after the sales already exist.
        MainActivity main = start(MainActivity.class);
        click(main, R.id.btn_relatorio);
        VendasActivity vendas = follow(main, VendasActivity.class);
        String card = string(R.string.cartao), cash = string(R.string.pagto_btn_dinheiro),
                cheque = string(R.string.pagto_btn_cheque), pix = string(R.string.pagto_pix);
        // Unfiltered, the total is 50 + 10 + 100 = 160, and cash counts 30 + 100 = 130 across two
        // sales.
        assertEquals(string(R.string.total) + ": " + Util.formatMoney(160), text(vendas, R.id.total));
        assertEquals(Arrays.asList(card + " (1)=20.0", cash + " (2)=130.0", cheque + " (0)=0.0", pix + " (1)=10.0"), bars(vendas));

        click(vendas, R.id.data);
        click(vendas, R.id.hoje);
        // Today only, the total is 50 + 10 = 60, and last month's 100 cash sale drops out of the
        // cash bar.
        assertEquals(string(R.string.total) + ": " + Util.formatMoney(60), text(vendas, R.id.total));
        assertEquals(Arrays.asList(card + " (1)=20.0", cash + " (1)=30.0", cheque + " (0)=0.0", pix + " (1)=10.0"), bars(vendas));
    }

    /** The last backup the stand-in holds for cnpj, or null. */
    private static ProdutosBackup.Backup backup(String cnpj) {
        // Read under a lock on ProdutosBackup's class; each match overwrites last, so the last
        // finished backup in the map's iteration order wins.
        synchronized (ProdutosBackup.class) {
            ProdutosBackup.Backup last = null;
            for (ProdutosBackup.Backup b : ProdutosBackup.backups.values())
                if (b.cnpjCpf.equals(cnpj) && b.done) last = b;
            return last;
        }
    }

    @Test
    public void backupFromFiscalMenu() throws Exception {
        String cnpj = "09351484000170";
        MainActivity main = start(MainActivity.class);
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "MERCADO BACKUP", cnpj);
        for (int i = 0; i < 8; i++)                          // more rows than one post carries
            ClientesDB.cadastrar("CLIENTE " + i, "5299822472" + i, "F", "ATV", "", "c" + i + "@cliente.example", "", "", "",
                    "F", "", "", "RUA A", "" + i, "", "01310100", "CENTRO", "", "", "", "");
        click(main, R.id.titlebar_menu);
        click(main, R.id.fiscal);
        MenuActivity fiscal = follow(main, MenuActivity.class);
        LinearLayout menu = fiscal.findViewById(R.id.list);
        // Entry 11 of the fiscal menu starts the backup once its confirmation is accepted.
        click(menu.getChildAt(11));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));
        // With no portal token stored, the backup opens the login page instead of running.
        ShadowActivity.IntentForResult login = shadowOf(fiscal).getNextStartedActivityForResult(); // no token yet: the portal
        assertEquals(WebViewActivity.class.getName(), login.intent.getComponent().getClassName());
        // CLOSE_ON_TOKEN makes the portal screen finish as soon as a token arrives.
        assertTrue(login.intent.getBooleanExtra("CLOSE_ON_TOKEN", false));
        assertEquals(string(R.string.acesse_para_backup), ShadowToast.getTextOfLatestToast());

        WebViewActivity portal = start(WebViewActivity.class, login.intent);
        WebView page = portal.findViewById(R.id.webview);
        assertEquals("https://www.nfce.example/Home/Web", shadowOf(page).getLastLoadedUrl());
        // The page's interface is registered as metaLoader; calling its saveMetaTag reflectively
        // hands over the token the same way the page would.
        Object bridge = shadowOf(page).getJavascriptInterface("metaLoader");  // the page's <meta name=webview>
        Method saveMetaTag = bridge.getClass().getMethod("saveMetaTag", String.class, String.class);
        saveMetaTag.setAccessible(true);
        saveMetaTag.invoke(bridge, "webview", "token-backup");
        idle();
        // Receiving the webview value finishes the portal screen.
        assertTrue(portal.isFinishing());
        // The second attempt, now with a token, runs the backup; success is awaited through the
        // toast because the work runs in the background.
        click(menu.getChildAt(11));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));
        waitFor(() -> string(R.string.backup_sucesso).equals(ShadowToast.getTextOfLatestToast()));
        ProdutosBackup.Backup backup = backup(cnpj);
        // The backup must hold exactly one row for each CLIENTES and MODELOS_NOTAS_FISCAIS record,
        // with none lost or doubled across posts.
        assertEquals(Integer.parseInt(value("SELECT (SELECT COUNT(*) FROM CLIENTES) + (SELECT COUNT(*) FROM MODELOS_NOTAS_FISCAIS)")),
                backup.rows.size());
        Cursor report = RelatoriosBackupsDB.listar(null, null, 0);
        assertTrue(report.moveToFirst());
        // The first row of the backup report has STATUS 1 after this run.
        assertEquals(1, report.getInt(report.getColumnIndex("STATUS")));
        report.close();
    }

    @Test
    public void automaticBackupWindow() {
        String cnpj = "33683111000107";
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup(); // stamps the first run
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "MERCADO JANELA", cnpj);
        config("webview", "token-backup");
        home.pause().resume();                              // within the 24 h interval: nothing
        SimpleDateFormat kkmm = new SimpleDateFormat("kkmm", Locale.US);
        // The "kk" pattern gives hours 1 to 24, so at 13:05 this produces "1505"; a window that
        // starts and ends two hours ahead cannot contain now.
        String elsewhen = kkmm.format(new Date(System.currentTimeMillis() + 2 * 3_600_000L));
        config("backup.wndowstart", elsewhen);              // a window that is not now
        config("backup.wndowend", elsewhen);
        // lastexec is set 48 hours back, beyond the 24-hour interval, so a backup is due.
        config("backup.lastexec", new SimpleDateFormat("yyyy-MM-ddkk:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 48 * 3_600_000L)));
        home.pause().resume();                              // due, but outside the window
        // The backup is due but outside its window, so no run starts and no toast is shown.
        assertFalse(ShadowToast.showedToast(string(R.string.executando_backup)));

        config("backup.waitwindows", "2");                  // two windows missed: it runs now
        home.pause().resume();
        assertTrue(ShadowToast.showedToast(string(R.string.executando_backup)));
        waitFor(() -> backup(cnpj) != null);
        // A run resets the missed-window count to 0.
        assertEquals("0", ConfiguracoesDB.obter("backup.waitwindows"));
    }

    @Test
    public void notesDispatchAfterSale() throws Exception {
        MainActivity main = Fixtures.loja();
        config("webview", "token-backup");                  // logged in on the portal (the backup API wants its token)
        config("licen.activated", "true");                  // as the licence check leaves a licensed device
        ClienteActivity cliente = EmissionTest.pago(main, "101", R.id.doc_btn_nfce);
        int venda = EmissionTest.idVenda(cliente);
        EmissionTest.emitir(cliente);                       // FimActivity sends the note
        waitFor(() -> !ConfiguracoesDB.obter("last.send.notas").isEmpty());
        String chave = EmissionTest.nota(venda, "CHAVE_ACESSO");
        List<String> sent = new ArrayList<>();              // the tables of the dispatch that carried this note
        synchronized (ProdutosBackup.class) {
            // A dispatch counts when any of its rows has a BACKUPS_NOTAS_FISCAIS object whose
            // CHAVE_ACESSO contains the key; contains is used because String.valueOf of a JSON
            // string element includes its quotes.
            for (ProdutosBackup.Backup b : ProdutosBackup.backups.values())
                if (b.done && b.rows.stream().anyMatch(r -> r.has("BACKUPS_NOTAS_FISCAIS")
                        && String.valueOf(r.getAsJsonObject("BACKUPS_NOTAS_FISCAIS").get("CHAVE_ACESSO")).contains(chave)))
                    for (JsonObject row : b.rows) sent.addAll(row.keySet());
        }
        // On failure the message lists the collected table names; the note, its details and its
        // payments must all be in the same dispatch.
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("BACKUPS_NOTAS_FISCAIS",
                "BACKUPS_NOTAS_FISCAIS_DETALHES", "BACKUPS_NOTAS_FISCAIS_PAGAMENTOS")));
    }
}
