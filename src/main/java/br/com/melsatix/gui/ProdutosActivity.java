/*
 * Lists the products stored in the local database, filters that list as the user types, and opens
 * ProdutoCadastroActivity to edit a tapped row or to add a new product. A sync runs when the
 * screen is built, when the title bar sync button is tapped, and after any activity started for a
 * result returns. If the "webview" setting is empty, the sync opens the portal page instead.
 * Otherwise UpdateEstoqueTask uploads stock differences and then starts ProdutosTask, which
 * downloads products, refreshes the list and closes the waiting dialog. Both tasks reach the
 * activity through weak references and are held in fields, so only one sync can run at a time.
 */
package br.com.melsatix.gui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product list screen. It searches the local product table, opens the product editor for editing
 * or creating a product, and syncs stock with the portal each time it is created.
 */
public class ProdutosActivity extends ActivityDefault {

    /**
     * Key of a boolean Intent extra. When it is true, the first list refresh that finds at least
     * one product finishes this screen and opens VendaActivity.
     */
    static final String ATIVACAO = "ATIVACAO";

    private ListView list;
    private EditText pesquisa;
    private TextView itensTotal;

    /**
     * Both task fields let sincronizaProdutos refuse to start a second sync while either task
     * runs, and let onDestroy cancel them.
     */
    private ProdutosTask taskProdutos;
    private UpdateEstoqueTask taskUpdateEstoque;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produtos);

        // The footer text joins a fixed string with the app link and the support mail, and is set
        // only on the tablet landscape layout.
        if (getResources().getBoolean(R.bool.isTabletLand)) {
            String text = "1.01.28" + "\n" + getString(R.string.app_link)
                    + "\n" + getString(R.string.app_mail_atendimento);
            ((TextView) findViewById(R.id.mail)).setText(text);
        }

        setListeners();
    }

    /**
     * Every view is looked up here, so this must run after setContentView. The method also loads
     * the full product list into the adapter and ends by starting the first sync.
     */
    private void setListeners() {
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        // Tapping either divider area dismisses the soft keyboard.
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        pesquisa = (EditText) findViewById(R.id.pesquisa);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs a database query, so filtering is done by ProdutosDB rather
                // than inside the adapter.
                atualizaLista();
            }
        };
        pesquisa.addTextChangedListener(textWatcher);

        // This unfiltered cursor seeds the total label below and is handed to the adapter.
        // changeCursor in atualizaLista later replaces it and closes it.
        Cursor cursor = ProdutosDB.listar(null);

        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list));
        // The from/to arrays pair each column with a view by position. The price and stock views
        // are overwritten afterwards in getView.
        list.setAdapter(new ProdutosCursorAdapter(this, R.layout.item_produto, cursor, new String[] {
            "DESCRICAO", "CD_PRODUTO", "QTDE_ESTOQUE", "PRECO_UNITARIO"
        }, new int[] {
            R.id.menu_item_text, R.id.menu_item_text2, R.id.menu_item_text_qtdE, R.id.menu_item_text3
        }, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (oneClick()) {
                    // The adapter item is the cursor moved to the tapped row, so "_id" is read
                    // from the chosen product.
                    Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                    Intent intent = new Intent(ProdutosActivity.this, ProdutoCadastroActivity.class);
                    intent.putExtra("idProduto", cursor.getInt(cursor.getColumnIndex("_id")));
                    // Request code 1 makes the return from the editor go through onActivityResult,
                    // which syncs again.
                    startActivityForResult(intent, 1);
                }
            }
        });
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // receives item clicks after the keyboard is hidden.
                return false;
            }
        });
        itensTotal = (TextView) findViewById(R.id.itens_total);
        itensTotal.setText("" + cursor.getCount());

        findViewById(R.id.btn_novo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    Intent intent = new Intent(ProdutosActivity.this, ProdutoCadastroActivity.class);
                    // No idProduto extra is passed here, so the editor opens without a product to
                    // load.
                    startActivityForResult(intent, 1);
                }
            }
        });

        findViewById(R.id.titlebar_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    sincronizaProdutos();
                }
            }
        });

        // Phones use the menu button as back. The tablet landscape layout instead gets a side
        // menu, and most of its entries finish this screen and switch with no transition
        // animation.
        if (!getResources().getBoolean(R.bool.isTabletLand)) {
            findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        }
        else {
            findViewById(R.id.inicio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        Intent intent = new Intent(ProdutosActivity.this, MainActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });

            findViewById(R.id.fiscal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        Intent intent = new Intent(ProdutosActivity.this, MenuActivity.class);
                        intent.putExtra("br.com.melsatix.MENU", 1);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });

            findViewById(R.id.caixa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        Intent intent = new Intent(ProdutosActivity.this, MenuActivity.class);
                        intent.putExtra("br.com.melsatix.MENU", 2);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });

            findViewById(R.id.produtos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        // Restarts this same screen from scratch, which reloads the list and runs
                        // a new sync.
                        Intent intent = new Intent(ProdutosActivity.this, ProdutosActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });

            findViewById(R.id.clientes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        Intent intent = new Intent(ProdutosActivity.this, ClientesActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });

            findViewById(R.id.notas).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        Intent intent = new Intent(ProdutosActivity.this, NotasActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });

            findViewById(R.id.orcamentos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        Intent intent = new Intent(ProdutosActivity.this, OrcamentosActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });

            findViewById(R.id.suporte).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        // Reads the current company's CNPJCPF, falling back to "000" when no
                        // emitter row exists. The chat URL then appends the terminal name (Poynt,
                        // Lio, or the app name) directly followed by that value.
                        Cursor cursor = EmissoresDB.obter(Util.idEmpresa);
                        String cnpjcpf = cursor.moveToFirst() ? cursor.getString(
                                cursor.getColumnIndex("CNPJCPF")) : "000";
                        cursor.close();
                        Intent intent = new Intent(ProdutosActivity.this, WebViewActivity.class);
                        intent.putExtra("URL_EXTRA", "http://chat.support.example/chat.php?v="
                                + (isPoyntTerminal() ? "Poynt" :
                                    (isLioTerminal() ? "Lio" : getResources().getString(R.string.app_name)))
                                + cnpjcpf + "&ptl=pt-br");
                        startActivity(intent);
                    }
                }
            });
        }

        // A sync is started every time the screen is created.
        sincronizaProdutos();
    }

    /**
     * With an empty "webview" setting, it opens the portal page with CLOSE_ON_TOKEN under request
     * code 1, so its return reaches onActivityResult, which checks the setting again. Otherwise a
     * sync starts only when each task is either unset or FINISHED, so a tap during a running sync
     * does nothing. The waiting dialog shown here is closed only by ProdutosTask.onPostExecute at
     * the end of the chain.
     */
    private void sincronizaProdutos() {
        if ("".equals(ConfiguracoesDB.obter("webview"))) {
            toastLong(R.string.acesse_para_sincronizar);
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("URL_EXTRA", "https://www.portal.example/Home/Web");
            intent.putExtra("CLOSE_ON_TOKEN", true);
            startActivityForResult(intent, 1);
        }
        else if ((taskProdutos == null || taskProdutos.getStatus().equals(AsyncTask.Status.FINISHED))
                && (taskUpdateEstoque == null || taskUpdateEstoque.getStatus().equals(AsyncTask.Status.FINISHED))) {
            exibirAguardar(R.string.sincronizando_produtos);
            taskUpdateEstoque = new UpdateEstoqueTask(this);
            taskUpdateEstoque.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The search text picks the query. Empty text lists everything. Digits only, such as
     * "7891234", look up by GTIN or code. Anything else, such as "cafe 500", searches
     * descriptions. The pattern also matches empty text, which is why the empty case is tested
     * first.
     */
    private void atualizaLista() {
        String busca = pesquisa.getText().toString();
        Cursor cursor;
        if (busca.equals("")) {
            cursor = ProdutosDB.listar(null);
        }
        else {
            if (busca.matches("[0-9]*")) {
                cursor = ProdutosDB.obterPorGTINouCodigo(busca);
            }
            else {
                cursor = ProdutosDB.pesquisarPorDescricao(busca);
            }
        }
        ((SimpleCursorAdapter) list.getAdapter()).changeCursor(cursor);
        String contagem = cursor.getCount() + "";
        itensTotal.setText(contagem);
        // The count is compared as text, so "0" means the query returned no rows.
        if (!contagem.equals("0") && getIntent().getBooleanExtra(ATIVACAO, false)) {
            startActivity(new Intent(this, VendaActivity.class));
            finish();
        }
    }

    /**
     * Caches the two views that getView rewrites on each bind, so a recycled row needs no
     * findViewById calls.
     */
    private class ViewHolder {
        TextView preco;
        TextView qtdEstoque;
    }

    private class ProdutosCursorAdapter extends SimpleCursorAdapter {

        ProdutosCursorAdapter(Context context, int layout, Cursor cursor,
                              String[] from, int[] to, int flag) {

            super(context, layout, cursor, from, to, flag);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                // super.getView creates the row and binds the mapped columns before the holder
                // overrides price and stock.
                row = super.getView(position, null, parent);

                holder = new ViewHolder();
                holder.preco = (TextView) row.findViewById(R.id.menu_item_text3);
                holder.qtdEstoque = (TextView) row.findViewById(R.id.menu_item_text_qtdE);

                row.setTag(holder);
            }
            else {
                // A recycled row already carries its holder in the tag set when it was first
                // created.
                row = super.getView(position, convertView, parent);
                holder = (ViewHolder) row.getTag();
            }

            Cursor cursor = (Cursor) getItem(position);

            float preco = cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO"));
            // The raw price bound by the column mapping is replaced with the value formatted by
            // Util.df.
            holder.preco.setText(Util.df.format(preco));

            Money money;
            float qtdeEstoque = cursor.getFloat(cursor.getColumnIndex("QTDE_ESTOQUE"));
            // A nonzero UN_PODE_FRACIONAR uses the one-argument Money constructor, and zero uses
            // the three-argument form.
            if (cursor.getInt(cursor.getColumnIndex(
                    "UN_PODE_FRACIONAR")) != 0) {

                money = new Money(qtdeEstoque);
            }
            else {
                money = new Money(qtdeEstoque, 0, 0);
            }

            holder.qtdEstoque.setText("Disponível: " + money);
            // Negative stock is drawn red, and any other value gets the default color. Both
            // branches are needed because a recycled row keeps the color it was last given.
            if (money.toFloat() < 0) {
                holder.qtdEstoque.setTextColor(getColorById(R.color.button_red));
            }
            else {
                holder.qtdEstoque.setTextColor(getColorById(R.color.default_index));
            }

            return row;
        }
    }

    /**
     * Request and result codes are ignored, so every return from the editor or the portal page
     * re-checks the setting and, when it is set, syncs again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ("".equals(ConfiguracoesDB.obter("webview"))) {
            toastLong(R.string.acesse_para_sincronizar);
        }
        else {
            sincronizaProdutos();
        }
    }

    // Sends the stock changes made since the last sync, then starts the product download
    private static class UpdateEstoqueTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stays null until the first changed product is found. It is filled in doInBackground and
         * read in onPostExecute to update the stored previous stock.
         */
        private List<Produto> produtosVendidos;
        private final WeakReference<ProdutosActivity> weakReference;

        UpdateEstoqueTask(ProdutosActivity context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ProdutosActivity activity = weakReference.get();

            JSONObject itensVendidos = new JSONObject();
            JSONArray listaItens = new JSONArray();

            Cursor cursor = ProdutosDB.listar(null);
            try {
                while (cursor.moveToNext()) {
                    String codigo = cursor.getString(cursor.getColumnIndex("CD_PRODUTO"));
                    float qtdeEstoque = cursor.getFloat(cursor.getColumnIndex("QTDE_ESTOQUE"));
                    float qtdeEstoqueAnterior = cursor.getFloat(cursor.getColumnIndex("QTDE_ESTOQUE_ANTERIOR"));
                    // A product is reported only when current and previous stock differ. For
                    // example, previous 10 and current 7 sends qtdeVendido 3, while a rise from 5
                    // to 8 sends -3.
                    if (qtdeEstoque != qtdeEstoqueAnterior) {
                        JSONObject itemJson = new JSONObject();
                        itemJson.put("cdProduto", codigo);
                        itemJson.put("qtdeVendido", qtdeEstoqueAnterior - qtdeEstoque);
                        listaItens.put(itemJson);

                        if (produtosVendidos == null) {
                            produtosVendidos = new ArrayList<>();
                        }
                        produtosVendidos.add(new Produto(codigo, qtdeEstoque));
                    }
                }

                // The payload has the shape {"itensEstoque":[...], "cnpjcpf":...}. Any exception
                // while reading cursors or building JSON returns false.
                Cursor empresa = EmissoresDB.listarEmpresa(Util.idEmpresa);
                try {
                    empresa.moveToFirst();
                    itensVendidos.put("itensEstoque", listaItens);
                    itensVendidos.put("cnpjcpf", empresa.getString(
                            empresa.getColumnIndex("CNPJCPF")));
                }
                finally {
                    empresa.close();
                }
            }
            catch (Exception e) {
                return false;
            }
            finally {
                cursor.close();
            }

            // The web call is made only when at least one product changed. Otherwise false is
            // returned, which skips the baseline update, though onPostExecute still starts the
            // download.
            if (listaItens.length() > 0) {
                return ProdutosWeb.updateEstoque(activity.getBaseContext(), itensVendidos);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            ProdutosActivity activity = weakReference.get();

            if (ok) {
                try {
                    // After a successful upload, each reported product's code and the stock value
                    // read during the upload go to ProdutosDB.alterarQtdeEstoqueAnterior. Stock
                    // that changes after that read still differs at the next sync.
                    if (produtosVendidos != null && produtosVendidos.size() > 0) {
                        for (Produto item : produtosVendidos) {
                            ProdutosDB.alterarQtdeEstoqueAnterior(item.cdProduto, item.qtdEstoque.toFloat());
                        }
                    }
                    // Current time plus five minutes
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, 5);
                    // Stored in the static ActivityDefault.calendar field, which any
                    // ActivityDefault subclass can read.
                    ActivityDefault.calendar = calendar;
                }
                catch (Exception e) {
                }
            }

            // The download is chained here whatever the upload result, so a failed or empty upload
            // still refreshes products.
            activity.taskProdutos = new ProdutosTask(activity);
            activity.taskProdutos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Downloads products for the current company and shows its progress as toasts. On finishing,
     * it refreshes the list and closes the waiting dialog opened by sincronizaProdutos.
     */
    private static class ProdutosTask extends AsyncTask<Void, Integer, Void> {

        private final WeakReference<ProdutosActivity> weakReference;

        ProdutosTask(ProdutosActivity context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ProdutosActivity activity = weakReference.get();

                Cursor cursor = EmissoresDB.obter(Util.idEmpresa);
                String cnpjcpf = cursor.moveToFirst() ? cursor.getString(
                        cursor.getColumnIndex("CNPJCPF")) : "";
                cursor.close();

                // Without a CNPJCPF for the current company no download is attempted, but
                // onPostExecute still refreshes the list and closes the dialog.
                if (!cnpjcpf.equals("")) {
                    // Two progress values are published: first a fixed string resource, then the
                    // Integer returned by ProdutosWeb.execute. onProgressUpdate shows each one as
                    // a long toast.
                    publishProgress(R.string.sincronizando_produtos);
                    publishProgress(ProdutosWeb.execute(activity.getBaseContext(), cnpjcpf));
                }
            }
            catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                // Any failure to show the toast is swallowed, so a missing activity does not crash
                // the UI thread.
                weakReference.get().toastLong(values[0]);
            }
            catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                ProdutosActivity activity = weakReference.get();
                // Refreshing through atualizaLista keeps the current search filter, and it can
                // trigger the ATIVACAO redirect once products exist.
                activity.atualizaLista();
                activity.encerrarAguardar();
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so neither the chained
        // download nor the list refresh is started for a destroyed screen.
        if (taskProdutos != null) {
            taskProdutos.cancel(true);
        }
        if (taskUpdateEstoque != null) {
            taskUpdateEstoque.cancel(true);
        }
        super.onDestroy();
    }
}
