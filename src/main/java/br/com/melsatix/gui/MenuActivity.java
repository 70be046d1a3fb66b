/*
 * Shows one of four list menus (initial, fiscal, cash register and SAT) in a single activity,
 * picking which one from the integer extra stored under MENU_NAME and building the rows from
 * string resources in setListeners. Each row's click handler switches on the current menu and on
 * the row's position, so the order of each resource list is the contract between the rows built
 * and the switch that handles them. Cash-register actions read and change the open movement
 * through MovimentosDB and keep the rows' enabled state and the balance label in step with it. SAT
 * actions send commands to the device returned by SatFactory and show a field of each
 * pipe-separated reply. Backup and emitter-update work runs on background AsyncTasks that hold the
 * activity weakly and are cancelled in onDestroy.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.MovimentosDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.MoneyMaskFactory;
import br.com.melsatix.util.Util;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Every move to another menu or screen goes through an Intent to this or another activity. The
 * menu field is written once in setListeners and no shown code changes it afterwards, so one
 * instance always shows one menu.
 */
public class MenuActivity extends ActivityDefault {

    /**
     * Intent extra key that holds one of the MENU_ constants below. Their values are also the
     * switch keys used in setListeners, the row click handler and onBackPressed.
     */
    public static final String MENU_NAME = "br.com.melsatix.MENU";
    /**
     * A missing extra leaves the menu field at 0, which is MENU_INICIAL, so the initial menu is
     * the default.
     */
    public static final int MENU_INICIAL = 0;
    public static final int MENU_FISCAL = 1;
    public static final int MENU_CAIXA = 2;
    public static final int MENU_SAT = 3;

    /**
     * Container that the menu rows are inflated into. Child index i is position i in the label
     * list, and the cash-register methods rely on this when they enable or disable rows by index.
     */
    private LinearLayout list;
    private int menu;
    /**
     * One reference shared by every dialog this screen opens. Each new dialog overwrites it, and
     * onDestroy dismisses only the one it points to at that moment.
     */
    private Dialog dialog;
    /**
     * Last backup task started. backup() keeps it so it can refuse a second run while this one is
     * not FINISHED.
     */
    private BackupTask taskBackup;
    /**
     * Last emitter-update task started. A new one starts only when this is null or FINISHED.
     */
    private EmissorUpdateTask taskEmissor;

    /**
     * Runs the default back handling first and then picks the exit animation. Landscape tablets
     * get none, the initial, fiscal and cash menus get a slide entering from the right, and the
     * SAT menu gets the opposite slide.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getResources().getBoolean(R.bool.isTabletLand))
        {
            overridePendingTransition(0, 0);
        }
        else if (menu == MENU_INICIAL || menu == MENU_FISCAL || menu == MENU_CAIXA)
        {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else
        {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        if (getResources().getBoolean(R.bool.isTabletLand)) {
            String text = "1.01.28\n" + getString(R.string.app_link) + "\n" + getString(R.string.app_mail_atendimento);
            TextView mail = findViewById(R.id.mail);
            mail.setText(text);
        }
        setListeners();
    }

    /**
     * Builds the visible menu and wires every click handler. It must run after setContentView
     * because it looks up views by id.
     */
    private void setListeners() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Bundle.getInt returns 0 when the key is absent, which also selects MENU_INICIAL.
            menu = extras.getInt(MENU_NAME);
        }
        TextView title = findViewById(R.id.titlebar_title);

        // The title-bar button becomes a back button on phones and in the SAT menu. On tablets the
        // other menus leave it unchanged.
        if (!getResources().getBoolean(R.bool.isTabletLand) || menu == MENU_SAT)
        {
            findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
            ((ImageButton) findViewById(R.id.titlebar_menu)).setImageResource(R.drawable.titlebar_voltar);
        }
        // The title acts as a back control on every layout.
        title.setOnClickListener(clickBack);

        list = findViewById(R.id.list);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Resource ids of the row labels in display order. Index i here becomes finalPos i in the
        // click switch below.
        List<Integer> idsString = new ArrayList<>();
        // Stays 0 unless the cash menu finds an open movement. After the loop, 0 is treated as "no
        // open movement".
        int movimentoId = 0;

        switch (menu) {

            case MENU_FISCAL:
                // On tablets the side-bar entry for the current section is disabled, so it cannot
                // restart this same screen.
                if (getResources().getBoolean(R.bool.isTabletLand))
                {
                    findViewById(R.id.fiscal).setEnabled(false);
                }
                title.setText(R.string.fiscal);
                // Twelve labels at positions 0 to 11. Both the position switch in the listener and
                // optMenuFiscal depend on this exact order.
                idsString = Arrays.asList(
                        R.string.relatorio_vendas, R.string.configuracao_emissao, R.string.sat,
                        R.string.certificados, R.string.tributos, R.string.informacoes_emissor,
                        R.string.csc, R.string.modelos, R.string.inutilizacao, R.string.status_sefaz,
                        R.string.ambiente, R.string.backup);
                break;

            case MENU_CAIXA:
                if (getResources().getBoolean(R.bool.isTabletLand))
                {
                    findViewById(R.id.caixa).setEnabled(false);
                }
                title.setText(R.string.caixa);
                // Five labels at positions 0 to 4. The enable and disable logic reuses these
                // positions through list.getChildAt.
                idsString = Arrays.asList(
                        R.string.iniciar_movimento, R.string.encerrar_movimento, R.string.suprimento,
                        R.string.sangria, R.string.relatorio);
                // Only the first row of the open-movement cursor is read. Its ID_MOVIMENTO decides
                // which cash rows are enabled after the loop.
                Cursor mov = MovimentosDB.obterAberto(Util.idEmpresa);

                if (mov.moveToFirst()) {
                    movimentoId = mov.getInt(mov.getColumnIndex("ID_MOVIMENTO"));
                }
                mov.close();
                break;

            case MENU_SAT:
                if (getResources().getBoolean(R.bool.isTabletLand))
                {
                    findViewById(R.id.fiscal).setEnabled(false);
                }
                title.setText(R.string.sat);
                // Four SAT actions at positions 0 to 3, matched one to one in the click switch.
                idsString = Arrays.asList(
                        R.string.consultar, R.string.alterar_cod_ativacao, R.string.desbloquear,
                        R.string.alterar_num_sessao);
                break;

            case MENU_INICIAL:
                // Positions 0, 1 and 2 open the fiscal, cash and SAT submenus respectively in the
                // click switch.
                idsString = Arrays.asList(R.string.fiscal, R.string.caixa, R.string.cartao);
                break;
        }
        for (int pos = 0; pos < idsString.size(); pos++) {
            // If the inflater service is unavailable, no rows are added and the loop has no
            // effect.
            if (inflater != null) {
                // The row is inflated with attachToRoot false and then added explicitly, so it
                // gets the list's layout params and is attached only once.
                View view = inflater.inflate(R.layout.item_menu, list, false);
                list.addView(view);
                ((TextView) view).setText(getResources().getString(idsString.get(pos)));

                // Copied into a final local because the anonymous listener cannot capture the
                // changing loop variable. Each listener therefore keeps its own position.
                final int finalPos = pos;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are acted on only when oneClick() returns true, and every handler
                        // in this screen makes the same check first.
                        if (oneClick()) {
                            switch (menu) {

                                case MENU_FISCAL:
                                    // Fiscal positions 0, 9 and 11 (sales report, status, backup)
                                    // open without a password. Every other position goes through
                                    // requirePassword, which passes the same index on to
                                    // optMenuFiscal. For example, tapping the row at position 10
                                    // asks for the password and then opens the environment screen.
                                    switch (finalPos) {
                                        case 0:
                                            vendas();
                                            break;

                                        case 9:
                                            statusSefaz();
                                            break;

                                        case 11:
                                            backup();
                                            break;

                                        default:
                                            requirePassword(finalPos);
                                            break;
                                    }
                                    break;

                                case MENU_CAIXA:
                                    // Cash positions follow the label order above: start, close,
                                    // supply, withdrawal, report.
                                    switch (finalPos) {
                                        case 0:
                                            iniciarMovimento();
                                            break;

                                        case 1:
                                            encerrarMovimento();
                                            break;

                                        case 2:
                                            suprimento();
                                            break;

                                        case 3:
                                            sangria();
                                            break;

                                        case 4:
                                            relatorio();
                                            break;
                                    }
                                    break;

                                case MENU_SAT:
                                    switch (finalPos) {
                                        case 0:
                                            consultar();
                                            break;

                                        case 1:
                                            alterarCodAtivacao();
                                            break;

                                        case 2:
                                            desbloquear();
                                            break;

                                        case 3:
                                            alterarNumSessao();
                                            break;
                                    }
                                    break;

                                case MENU_INICIAL:
                                    // Submenus open through startMenu, which does not finish this
                                    // activity, so back returns to the initial menu.
                                    switch (finalPos) {
                                        case 0:
                                            startMenu(MENU_FISCAL);
                                            break;

                                        case 1:
                                            startMenu(MENU_CAIXA);
                                            break;

                                        case 2:
                                            startMenu(MENU_SAT);
                                            break;
                                    }
                                    break;
                            }
                        }
                    }
                });
            }
        }
        // Runs after the loop so the rows already exist. Position 2 is the SAT row, which is
        // enabled only when a non-empty activation code is stored.
        if (menu == MENU_FISCAL) {
            list.getChildAt(2).setEnabled(!ConfiguracoesDB.obter("cod.ativacao").equals(""));
        }
        else if (menu == MENU_CAIXA)
        {
            // The cash menu also shows an extra divider and, when a movement is open, the balance
            // panel.
            findViewById(R.id.div3).setVisibility(View.VISIBLE);

            // With no open movement, rows 1 (close), 2 (supply) and 3 (withdrawal) are disabled,
            // leaving start and report usable. With an open movement, row 0 (start) is disabled
            // instead and the current cash balance is shown.
            if (movimentoId == 0) {
                list.getChildAt(1).setEnabled(false);
                list.getChildAt(3).setEnabled(false);
                list.getChildAt(2).setEnabled(false);
            } else {
                list.getChildAt(0).setEnabled(false);
                findViewById(R.id.saldo_layout).setVisibility(View.VISIBLE);
                setSaldoText(movimentoId);
                ((TextView) findViewById(R.id.situacao_text)).setText(R.string.em_aberto);
            }
        }
        // Landscape tablets show a side bar. Each entry except support starts its screen with no
        // animation and finishes this one, so switching sections replaces activities instead of
        // stacking them.
        if (getResources().getBoolean(R.bool.isTabletLand)) {

            findViewById(R.id.inicio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (oneClick())
                    {
                        // The start entry returns to MainActivity, not to another instance of this
                        // menu.
                        Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });
            findViewById(R.id.fiscal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (oneClick())
                    {
                        Intent intent = new Intent(MenuActivity.this, MenuActivity.class);
                        intent.putExtra(MenuActivity.MENU_NAME, MenuActivity.MENU_FISCAL);
                        startActivity(intent);
                        MenuActivity.this.overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });
            findViewById(R.id.caixa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (oneClick())
                    {
                        Intent intent = new Intent(MenuActivity.this, MenuActivity.class);
                        intent.putExtra(MenuActivity.MENU_NAME, MenuActivity.MENU_CAIXA);
                        startActivity(intent);
                        MenuActivity.this.overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });
            findViewById(R.id.produtos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (oneClick())
                    {
                        Intent intent = new Intent(MenuActivity.this, ProdutosActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });
            findViewById(R.id.clientes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (oneClick())
                    {
                        Intent intent = new Intent(MenuActivity.this, ClientesActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });
            findViewById(R.id.notas).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (oneClick())
                    {
                        Intent intent = new Intent(MenuActivity.this, NotasActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });
            findViewById(R.id.orcamentos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (oneClick())
                    {
                        Intent intent = new Intent(MenuActivity.this, OrcamentosActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });
            findViewById(R.id.suporte).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (oneClick())
                    {
                        // Falls back to this literal when there is no emitter row. Otherwise the
                        // first emitter's CNPJCPF is appended to the chat address, after a label
                        // taken from the terminal checks or from the app name.
                        String chat = "000";
                        Cursor emissors = EmissoresDB.obter(Util.idEmpresa);

                        if (emissors.moveToFirst())
                        {
                            chat = emissors.getString(emissors.getColumnIndex("CNPJCPF"));

                        }
                        emissors.close();
                        // Unlike the other side-bar entries, support does not finish this
                        // activity, so back returns here.
                        Intent i = new Intent(MenuActivity.this, WebViewActivity.class);
                        i.putExtra("URL_EXTRA", "http://chat.vendor.example/chat.php?v=" + (isPoyntTerminal() ? "Poynt" : isLioTerminal() ? "Lio" : getResources().getString(R.string.app_name)) + chat + "&ptl=pt-br");
                        startActivity(i);
                    }
                }
            });
        }
    }

    /**
     * Opens a submenu as a new instance of this activity without finishing the current one, so
     * back returns to the calling menu. The slide enters from the right on phones, and landscape
     * tablets get no animation.
     */
    private void startMenu(int menu)
    {
        Intent i = new Intent(MenuActivity.this, MenuActivity.class);
        i.putExtra(MenuActivity.MENU_NAME, menu);
        startActivity(i);

        if (getResources().getBoolean(R.bool.isTabletLand)) {
            overridePendingTransition(0, 0);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Opens the sales report; this is fiscal position 0 and needs no password.
     */
    private void vendas()
    {
        Intent intent = new Intent(MenuActivity.this, VendasActivity.class);
        startActivity(intent);
    }

    /**
     * Works out which setup steps are still missing and passes each one to the configuration
     * screen as a boolean extra, where true means not yet configured.
     */
    private void configurar() {
        Cursor emissors = EmissoresDB.obter(Util.idEmpresa);
        Cursor certificados = EmissoresDB.obterCertificadoValido(Util.idEmpresa);
        // True when either the emitter row or a valid certificate is missing. Because && stops
        // early, the certificate cursor is not moved at all when the emitter query is empty.
        boolean certificadoNaoConfigurado = !(emissors.moveToFirst() && certificados.moveToFirst());
        boolean configuracoesNaoConfiguradas = false;
        boolean tokenNaoConfigurado = false;

        certificados.close();
        // Store name and CSC token are checked only when both rows exist; otherwise their flags
        // stay false. For example, an emitter with no valid certificate gives CERTIFICADO true,
        // EMPRESA false and CSC false.
        if (!certificadoNaoConfigurado) {
            configuracoesNaoConfiguradas = emissors.getString(emissors.getColumnIndex("NOME_FANTASIA")).equals("");
            // A missing token means a NULL column here, not an empty string.
            tokenNaoConfigurado = emissors.isNull(emissors.getColumnIndex("CSC_TOKEN"));
        }
        emissors.close();

        // Any product counts as configured; only an empty listing sets the PRODUTOS flag.
        Cursor produtos = ProdutosDB.listar(null);
        boolean produtosNaoConfiguradas = !produtos.moveToFirst();

        produtos.close();

        Intent intent = new Intent(MenuActivity.this, ConfiguracaoActivity.class);
        // The SAT flag is true when the stored activation code is empty.
        intent.putExtra("br.com.melsatix.ATIVACAO_SAT", ConfiguracoesDB.obter("cod.ativacao").equals(""));
        intent.putExtra("br.com.melsatix.CERTIFICADO", certificadoNaoConfigurado);
        intent.putExtra("br.com.melsatix.EMPRESA", configuracoesNaoConfiguradas);
        intent.putExtra("br.com.melsatix.CSC", tokenNaoConfigurado);
        intent.putExtra("br.com.melsatix.PRODUTOS", produtosNaoConfiguradas);
        startActivity(intent);
    }

    /**
     * Reached from fiscal position 2 after the password check. It opens the same SAT submenu that
     * the initial menu reaches without a password.
     */
    private void sat()
    {
        startMenu(MENU_SAT);
    }

    private void certificados()
    {
        Intent intent = new Intent(MenuActivity.this, CertificadosActivity.class);
        startActivity(intent);
    }

    private void impostos()
    {
        Intent intent = new Intent(MenuActivity.this, ImpostosActivity.class);
        startActivity(intent);
    }

    private void crt()
    {
        Intent intent = new Intent(MenuActivity.this, EmissorCadastroActivity.class);
        startActivity(intent);
    }

    private void csc()
    {
        Intent intent = new Intent(MenuActivity.this, EmissorCscActivity.class);
        startActivity(intent);
    }

    private void modelos()
    {
        Intent intent = new Intent(MenuActivity.this, ModelosMenuActivity.class);
        startActivity(intent);
    }

    private void inutilizar()
    {
        Intent intent = new Intent(MenuActivity.this, InutilizarActivity.class);
        startActivity(intent);
    }

    private void statusSefaz()
    {
        Intent i = new Intent(MenuActivity.this, StatusSefazActivity.class);
        startActivity(i);
    }

    private void ambiente()
    {
        Intent i = new Intent(MenuActivity.this, AmbienteActivity.class);
        startActivity(i);
    }

    /**
     * Refuses to start while the previous backup task is pending or running. Otherwise it asks for
     * confirmation before doing anything.
     */
    private void backup()
    {
        if ((taskBackup != null) && !taskBackup.getStatus().equals(AsyncTask.Status.FINISHED)) {
            toastLong(R.string.backup_em_andamento);
        } else {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog);
            dialog.show();
            ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.iniciar_backup);

            TextView negative = dialog.findViewById(R.id.dialog_btn_negative);
            negative.setText(R.string.cancelar);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        dialog.dismiss();
                    }
                }
            });
            TextView positive = dialog.findViewById(R.id.dialog_btn_ok);
            positive.setText(R.string.ok);
            positive.setBackgroundResource(R.drawable.button_green);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (oneClick()) {
                        // Without a web token the user must log in through the web view first
                        if ("".equals(ConfiguracoesDB.obter("webview"))) {
                            toastLong(R.string.acesse_para_backup);
                            Intent i = new Intent(MenuActivity.this, WebViewActivity.class);
                            i.putExtra("URL_EXTRA", "https://www.nfce.example/Home/Web");
                            i.putExtra("CLOSE_ON_TOKEN", true);
                            // On this path the backup itself does not start. The web view is
                            // opened for a result with request code 1 and with the CLOSE_ON_TOKEN
                            // flag set.
                            startActivityForResult(i, 1);
                        } else {
                            toastLong(R.string.executando_backup);
                            taskBackup = new BackupTask(MenuActivity.this);
                            // THREAD_POOL_EXECUTOR lets the backup and the emitter update run in
                            // parallel instead of queuing on AsyncTask's serial default executor.
                            taskBackup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // The emitter update starts alongside the backup only when
                            // Util.isActivated() is true and no earlier update is still pending or
                            // running.
                            if (Util.isActivated() && ((taskEmissor == null) || taskEmissor.getStatus().equals(AsyncTask.Status.FINISHED))) {
                                taskEmissor = new EmissorUpdateTask(MenuActivity.this);
                                taskEmissor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                        // Both branches close the confirmation dialog, whether a backup was
                        // started or the web view was opened.
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Formats the cash balance of the given movement through Money. Callers refresh the label
     * after every change to the movement so it never shows a stale value.
     */
    private void setSaldoText(int movimentoId) {
        ((TextView) findViewById(R.id.saldo_text)).setText(new Money(MovimentosDB.obterSaldoDinheiro(movimentoId)).toString());
    }

    /**
     * Prevents a second open movement by counting open rows first. Any non-zero count only shows a
     * toast.
     */
    private void iniciarMovimento()
    {
        Cursor mov = MovimentosDB.obterAberto(Util.idEmpresa);
        int count = mov.getCount();
        mov.close();

        if (count != 0)
            toastLong(R.string.caixa_aberto);
        else
        {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog);
            dialog.show();
            ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.deseja_iniciar);
            // The dialog's text field is reused here for the optional operator name.
            dialog.findViewById(R.id.dialog_edit).setVisibility(View.VISIBLE);
            final TextView operador = dialog.findViewById(R.id.dialog_edit_desc);
            TextView negative = dialog.findViewById(R.id.dialog_btn_negative);
            negative.setText(R.string.cancelar);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        dialog.dismiss();
                    }
                }
            });
            TextView positive = dialog.findViewById(R.id.dialog_btn_ok);
            positive.setText(R.string.ok);
            positive.setBackgroundResource(R.drawable.button_green);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oneClick()) {
                        int operadorId = 0;
                        String nome = operador.getText().toString();

                        // An empty name opens the movement with operator id 0. A non-empty name is
                        // looked up, and the first match's ID_OPERADOR is used.
                        if (!nome.equals("")) {
                            Cursor op = MovimentosDB.obterOperador(nome);
                            op.moveToFirst();
                            operadorId = op.getInt(op.getColumnIndex("ID_OPERADOR"));
                            op.close();
                        }
                        // abrir returns the new movement's id, which then drives the balance
                        // label.
                        int movimentoId = MovimentosDB.abrir(Util.idEmpresa, operadorId, null);

                        // Puts the rows into the open-movement state that setListeners would set:
                        // start disabled, close, supply and withdrawal enabled. This way the
                        // screen matches the database without being rebuilt.
                        list.getChildAt(0).setEnabled(false);
                        list.getChildAt(1).setEnabled(true);
                        list.getChildAt(3).setEnabled(true);
                        list.getChildAt(2).setEnabled(true);
                        findViewById(R.id.saldo_layout).setVisibility(View.VISIBLE);
                        setSaldoText(movimentoId);
                        ((TextView) findViewById(R.id.situacao_text)).setText(R.string.em_aberto);
                        dialog.dismiss();
                        toastLong(R.string.movimento_iniciado);
                    }
                }
            });
        }
    }

    /**
     * Closes the open movement after confirmation. The cursor stays open until the end because the
     * dialog message reads the operator's NOME from it, and it is closed on both branches.
     */
    private void encerrarMovimento()
    {
        Cursor mov = MovimentosDB.obterAberto(Util.idEmpresa);

        if (!mov.moveToFirst()) {
            toastLong(R.string.caixa_fechado);
        }
        else {
            // Captured as final so the OK listener closes exactly the movement shown, even though
            // the cursor is closed before the user clicks.
            final int movimentoId = mov.getInt(mov.getColumnIndex("ID_MOVIMENTO"));
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog);
            dialog.show();
            String msg = getResources().getString(R.string.deseja_encerrar);
            // The operator line is added only when NOME is not NULL.
            if (!mov.isNull(mov.getColumnIndex("NOME"))) {
                msg += "\n" + getResources().getString(R.string.operador_i) + " " + mov.getString(mov.getColumnIndex("NOME"));
            }
            ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(msg);
            TextView negative = dialog.findViewById(R.id.dialog_btn_negative);
            negative.setText(R.string.cancelar);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        dialog.dismiss();
                    }
                }
            });
            TextView positive = dialog.findViewById(R.id.dialog_btn_ok);
            positive.setText(R.string.ok);
            positive.setBackgroundResource(R.drawable.button_green);
            ((TextView) dialog.findViewById(R.id.dialog_btn_ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oneClick()) {
                        // After closing, the rows return to the no-movement state and the balance
                        // panel is hidden, mirroring setListeners for movimentoId 0.
                        MovimentosDB.fechar(movimentoId);

                        list.getChildAt(0).setEnabled(true);
                        list.getChildAt(1).setEnabled(false);
                        list.getChildAt(3).setEnabled(false);
                        list.getChildAt(2).setEnabled(false);
                        findViewById(R.id.saldo_layout).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.situacao_text)).setText(R.string.encerrado);
                        dialog.dismiss();
                        toastLong(R.string.movimento_encerrado);
                    }
                }
            });
        }
        mov.close();
    }

    /**
     * Adds cash to the open movement. With no open movement it only shows a toast.
     */
    private void suprimento()
    {
        Cursor mov = MovimentosDB.obterAberto(Util.idEmpresa);

        if (!mov.moveToFirst()) {
            toastLong(R.string.caixa_fechado);
        } else {
            final int movimentoId = mov.getInt(mov.getColumnIndex("ID_MOVIMENTO"));

            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog);
            dialog.show();
            ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.deseja_suprimento);
            dialog.findViewById(R.id.dialog_edit).setVisibility(View.VISIBLE);
            // The money mask reformats the digits as the user types, and the length filter caps
            // the masked text at 14 characters.
            final EditText valor = dialog.findViewById(R.id.dialog_edit_desc);
            valor.setHint(R.string.zerado);
            valor.setInputType(InputType.TYPE_CLASS_NUMBER);
            valor.addTextChangedListener(MoneyMaskFactory.getInstance(valor));
            valor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });

            TextView negative = dialog.findViewById(R.id.dialog_btn_negative);
            negative.setText(R.string.cancelar);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        dialog.dismiss();
                    }
                }
            });
            TextView positive = dialog.findViewById(R.id.dialog_btn_ok);
            positive.setText(R.string.ok);
            positive.setBackgroundResource(R.drawable.button_green);
            ((TextView) dialog.findViewById(R.id.dialog_btn_ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oneClick()) {
                        String valorText = valor.getText().toString();

                        // Empty text keeps the dialog open and shows a prompt. Otherwise Money
                        // parses the masked text into a float, the entry is stored with the
                        // current date in Util.dataPadrao's format, and the balance label is
                        // refreshed.
                        if (!valorText.equals("")) {
                            MovimentosDB.suprimento(movimentoId, new Money(valorText).toFloat(), Util.dataPadrao(new Date()));
                            setSaldoText(movimentoId);
                            dialog.dismiss();
                            toastLong(R.string.suprimento_realizado);
                        } else {
                            toastLong(R.string.informe_valor);
                        }
                    }
                }
            });
        }
        mov.close();
    }

    /**
     * Takes cash out of the open movement and refuses amounts above the current cash balance.
     */
    private void sangria()
    {
        Cursor mov = MovimentosDB.obterAberto(Util.idEmpresa);

        if (!mov.moveToFirst()) {
            toastLong(R.string.caixa_fechado);
        }
        else {
            final int movimentoId = mov.getInt(mov.getColumnIndex("ID_MOVIMENTO"));

            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog);
            dialog.show();
            ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.deseja_sangria);
            dialog.findViewById(R.id.dialog_edit).setVisibility(View.VISIBLE);
            final EditText valor = dialog.findViewById(R.id.dialog_edit_desc);
            valor.setHint(R.string.zerado);
            valor.setInputType(InputType.TYPE_CLASS_NUMBER);
            valor.addTextChangedListener(MoneyMaskFactory.getInstance(valor));
            valor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
            TextView negative = dialog.findViewById(R.id.dialog_btn_negative);
            negative.setText(R.string.cancelar);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        dialog.dismiss();
                    }
                }
            });
            TextView positive = dialog.findViewById(R.id.dialog_btn_ok);
            positive.setText(R.string.ok);
            positive.setBackgroundResource(R.drawable.button_green);
            ((TextView) dialog.findViewById(R.id.dialog_btn_ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oneClick()) {
                        String valorText = valor.getText().toString();

                        if (!valorText.equals("")) {
                            float valorValido = new Money(valorText).toFloat();

                            // Equal amounts are allowed. With a balance of 50.00, withdrawing
                            // 50.00 succeeds and leaves 0.00, while 50.01 shows the
                            // insufficient-balance toast and keeps the dialog open.
                            if (MovimentosDB.obterSaldoDinheiro(movimentoId) >= valorValido) {
                                MovimentosDB.sangria(movimentoId, valorValido, Util.dataPadrao(new Date()));
                                setSaldoText(movimentoId);
                                dialog.dismiss();
                                toastLong(R.string.sangria_realizada);
                            } else {
                                toastLong(R.string.saldo_insuficiente);
                            }
                        } else {
                            toastLong(R.string.informe_valor);
                        }
                    }
                }
            });
        }
        mov.close();
    }

    /**
     * Opens the cash report; its row stays enabled whether or not a movement is open.
     */
    private void relatorio()
    {
        Intent intent = new Intent(MenuActivity.this, RelatorioActivity.class);
        startActivity(intent);
    }

    /**
     * Queries the device twice, once for general status and once for operational status using the
     * stored activation code. It shows the third pipe-separated field of each reply, each on its
     * own line.
     */
    private void consultar() {
        SatFactory.SatI sat = SatFactory.getSatInstance(getBaseContext());
        String resposta = sat.consultarSAT();
        // split takes a regular expression, so the pipe must be escaped. A reply such as a|b|c|d
        // gives c at index 2.
        String[] vals = resposta.split("\\|");
        resposta = sat.consultarStatusOperacional(ConfiguracoesDB.obter("cod.ativacao"));
        String[] vals2 = resposta.split("\\|");
        showAlert(vals[2] + "\n" + vals2[2]);
    }

    /**
     * Both code fields must be filled and equal before the device is asked to replace the stored
     * activation code with the new one, using option 1.
     */
    private void alterarCodAtivacao()
    {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_codigo_sat);
        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    String cod1 = ((TextView) dialog.findViewById(R.id.dialog_codigo)).getText().toString();
                    String cod2 = ((TextView) dialog.findViewById(R.id.dialog_codigo2)).getText().toString();

                    if (!cod1.equals("") && !cod2.equals("")) {

                        if (!cod1.equals(cod2)) {
                            toastLong(R.string.codigos_diferentes);
                        } else {
                            String resposta = SatFactory.getSatInstance(getBaseContext()).trocarCodigoDeAtivacao(ConfiguracoesDB.obter("cod.ativacao"), 1, cod1, cod2);
                            // The reply is pipe-separated. Index 1 is compared with 18000, and
                            // index 2 is the message shown to the user.
                            String[] vals = resposta.split("\\|");
                            // From now on the SAT takes only the new code
                            if ("18000".equals(vals[1]))
                                ConfiguracoesDB.salvar("cod.ativacao", cod1);
                            // The device's message is shown whether or not the new code was saved.
                            dialog.dismiss();
                            showAlert(vals[2]);
                        }
                    } else {
                        toastLong(R.string.preencha_campos);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends the unlock command with the stored activation code and shows the third field of the
     * reply.
     */
    private void desbloquear()
    {
        String resposta = SatFactory.getSatInstance(getBaseContext()).desbloquearSAT(ConfiguracoesDB.obter("cod.ativacao"));
        String[] vals = resposta.split("\\|");
        showAlert(vals[2]);
    }

    /**
     * Edits the stored session number. The field is prefilled with the current value, or 0 when
     * none is stored, with the cursor placed at the end.
     */
    private void alterarNumSessao()
    {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_numero_sessao_sat);
        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    String num = ((EditText) dialog.findViewById(R.id.dialog_num_sessao)).getText().toString().trim();

                    // Accepts trimmed, non-empty text of at most 8 characters, except the exact
                    // text 0. For example, 12345678 is saved and 123456789 is rejected with an
                    // error toast, leaving the dialog open.
                    if (!num.equals("") && !num.equals("0") && num.length() <= 8) {
                        ConfiguracoesDB.salvar("session.number", num);
                        toastLong(R.string.num_sessao_alterado);
                        dialog.dismiss();
                    } else {
                        toastLong(R.string.numero_sessao_erro);
                    }
                }
            }
        });
        String atual = ConfiguracoesDB.obter("session.number", "0");
        EditText editText = dialog.findViewById(R.id.dialog_num_sessao);
        editText.setText(atual);
        editText.setSelection(atual.length());
        dialog.show();
    }

    /**
     * Shows a one-button alert and replaces the shared dialog reference, so onDestroy can dismiss
     * this alert too.
     */
    private void showAlert(String msg)
    {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alerta);
        ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(msg);
        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Puts the fiscal options behind the owner password. When no password is stored, the option
     * opens straight away.
     */
    private void requirePassword(final int index)
    {
        // The owner password is stored as an upper-case SHA-1 hex digest
        final String password = ConfiguracoesDB.obter("password.owner", "");
        if (password.equals(""))
        {
            optMenuFiscal(index);
        }
        else
        {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_senha);
            dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        try {
                            String pass = ((EditText) dialog.findViewById(R.id.dialogEdtSenha)).getText().toString();
                            // The typed text is converted with the default charset, and the hex
                            // string from Util.bin2hex is upper-cased before comparing. A stored
                            // digest in any other form never matches.
                            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                            messageDigest.update(pass.getBytes());
                            // A match dismisses the dialog before opening the option. A mismatch
                            // shows a toast and leaves the dialog open for another try.
                            if (password.equals(Util.bin2hex(messageDigest.digest()).toUpperCase()))
                            {
                                dialog.dismiss();
                                optMenuFiscal(index);
                            }
                            else
                                Toast.makeText(MenuActivity.this, "Senha incorreta.", Toast.LENGTH_LONG).show();
                        } catch (NoSuchAlgorithmException e) {
                        }
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * The index is the fiscal row position. Positions 0, 9 and 11 never arrive here because
     * setListeners handles them directly, and any unmatched index does nothing.
     */
    private void optMenuFiscal(int index)
    {
        switch (index) {

            case 1:
                configurar();
                break;

            case 2:
                sat();
                break;

            case 3:
                certificados();
                break;

            case 4:
                impostos();
                break;

            case 5:
                crt();
                break;

            case 6:
                csc();
                break;

            case 7:
                modelos();
                break;

            case 8:
                inutilizar();
                break;

            case 10:
                ambiente();
                break;

            default:
                break;
        }
    }

    /**
     * cancel(true) allows the running tasks to be interrupted. The current dialog is dismissed so
     * it does not outlive the activity window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskBackup != null) {
            taskBackup.cancel(true);
        }
        if (taskEmissor != null) {
            taskEmissor.cancel(true);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Static and holding only a weak reference, so a pending backup does not keep a destroyed
     * activity in memory.
     */
    private static class BackupTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<MenuActivity> weakReference;

        BackupTask(MenuActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Any exception, including a cleared reference or an emitter query with no rows, makes
            // the result false.
            try {
                MenuActivity menuActivity = weakReference.get();
                Cursor emitente = EmissoresDB.obter(Util.idEmpresa);
                String cnpjCpf;
                try {
                    emitente.moveToFirst();
                    cnpjCpf = emitente.getString(emitente.getColumnIndex("CNPJCPF"));
                } finally {
                    // The finally block closes the cursor whether or not reading CNPJCPF succeeds.
                    emitente.close();
                }
                // Sends the device serial number and the emitter's CNPJCPF to BackupWeb, whose
                // boolean becomes the task result.
                return BackupWeb.execute(menuActivity.getBaseContext(), menuActivity.getNumeroSerie(), cnpjCpf);
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                MenuActivity menuActivity = weakReference.get();

                if (result) {
                    menuActivity.toastLong(R.string.backup_sucesso);
                } else {
                    menuActivity.toastLong(R.string.backup_falhou);
                    int count = Integer.parseInt(ConfiguracoesDB.obter("backup.waitwindows", "0"));
                    ConfiguracoesDB.salvar("backup.waitwindows", (count + 1) + "");
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Refreshes emitter data through EmissorWeb off the main thread. Like BackupTask, it holds the
     * activity only weakly.
     */
    private static class EmissorUpdateTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<MenuActivity> weakReference;

        EmissorUpdateTask(MenuActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Any exception, including a cleared activity reference, becomes false, and no
                // shown code reports this result to the user.
                return EmissorWeb.updateInfos(weakReference.get().getBaseContext());
            } catch (Exception ex) {
                return false;
            }
        }
    }
}
