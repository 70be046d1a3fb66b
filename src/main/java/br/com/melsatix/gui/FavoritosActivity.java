/*
 * Shows the favorite products from ProdutosDB as a list, and each tap adds one unit of that
 * product to a static cart and shows the new quantity in the tapped row. onCreate builds one
 * Produto per cursor row. When a cart entry has the same idProduto, the row uses that entry
 * instead, so quantities set earlier stay and are displayed. The cart is static, so it outlives
 * any single instance of this screen. onBackPressed returns it as the "ITEM" result array and then
 * sets it to null. The adapter only renders names and quantities; the click listener is what
 * changes a Produto.
 */
package br.com.melsatix.gui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.util.Money;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FavoritosActivity extends ActivityDefault {

    private FavoritosAdapter favoritosAdapter;
    /**
     * Shared cart: null means no cart is open. onCreate creates it on first use and onBackPressed
     * discards it.
     */
    private static ArrayList<Produto> carrinho;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoritos);

        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        ArrayList<Produto> produtos = new ArrayList<>();
        // Created only when absent, so a cart kept from an earlier instance of this screen is not
        // lost.
        if (carrinho == null)
            carrinho = new ArrayList<>();

        Cursor cursor = ProdutosDB.listarFavoritos();
        // On an empty cursor isAfterLast is already true, so the loop builds nothing and the empty
        // view is shown.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Each row gets its own discount object, built from "0".
            Money desconto = new Money("0", 0, 0);

            int idProduto = cursor.getInt(cursor.getColumnIndex("_id"));
            String cdProduto = cursor.getString(cursor.getColumnIndex("CD_PRODUTO"));
            String GTIN = cursor.getString(cursor.getColumnIndex("GTIN"));
            String descricao = cursor.getString(cursor.getColumnIndex("DESCRICAO"));
            // The price is read as a float and turned into text for Money, e.g. 12.5f becomes
            // "12.5".
            Money precoUnitario = new Money(Float.toString(cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO"))));
            String unDescricao = cursor.getString(cursor.getColumnIndex("UN_DESCRICAO"));
            int idUnidadeProduto = cursor.getInt(cursor.getColumnIndex("ID_UNIDADE_PRODUTO"));
            String NCM = cursor.getString(cursor.getColumnIndex("NCM"));
            String CEST = cursor.getString(cursor.getColumnIndex("CEST"));
            Money taxaICMS = new Money(cursor.getString(cursor.getColumnIndex("TAXA_ICMS")), 6);
            Money taxaICMSSimples = taxaICMS;
            Money taxaICMSRetido = taxaICMS;
            Money taxaPIS = new Money(cursor.getString(cursor.getColumnIndex("TAXA_PIS")), 6);
            Money taxaCOFINS = new Money(cursor.getString(cursor.getColumnIndex("TAXA_COFINS")), 6);
            Money taxaIPI = new Money(cursor.getString(cursor.getColumnIndex("TAXA_IPI")), 6);
            Money taxaISS = new Money(cursor.getString(cursor.getColumnIndex("TAXA_ISSQN")), 6);
            String CST = cursor.getString(cursor.getColumnIndex("CST"));
            String CSTPIS = cursor.getString(cursor.getColumnIndex("CST_PIS"));
            String CSTCOFINS = cursor.getString(cursor.getColumnIndex("CST_COFINS"));
            String EXTIPI = cursor.getString(cursor.getColumnIndex("EX_TIPI"));
            String TPSERVICO = cursor.getString(cursor.getColumnIndex("TP_SERVICO"));
            int UNPodeFracionar = cursor.getInt(cursor.getColumnIndex("UN_PODE_FRACIONAR"));
            // Locale.US keeps the lower-casing independent of the device language.
            String UNNome = cursor.getString(cursor.getColumnIndex("UN_NOME")).toLowerCase(Locale.US);
            // Every product gets the CFOP stored under "cfop.padrao", with "5102" passed as the
            // default.
            String CFOP = ConfiguracoesDB.obter("cfop.padrao", "5102");
            Money qtdeEstoque = new Money(cursor.getString(cursor.getColumnIndex("QTDE_ESTOQUE")), 0, 0);
            // Products loaded here never start as promotions.
            boolean isPromocao = false;
            float perPromocao = 0.0f;

            Produto produto = new Produto(idProduto, cdProduto, GTIN, descricao, precoUnitario, unDescricao, idUnidadeProduto, NCM, CEST,
                    taxaICMS, taxaPIS, taxaCOFINS, taxaIPI, taxaISS, CST, CSTPIS, CSTCOFINS,
                    EXTIPI, TPSERVICO, desconto, 0.0f, UNPodeFracionar, UNNome, CFOP, qtdeEstoque, isPromocao, perPromocao);

            // Se o produto estah no carrinho, nao usa novo.
            for (Produto p : carrinho) {
                // The loop does not break, so if the cart held two entries with this id, the last
                // one would be used.
                if (p.idProduto == produto.idProduto) {
                    produto = p;
                }
            }
            produtos.add(produto);
            cursor.moveToNext();
        }
        cursor.close();

        // A null data set is never passed, so the adapter always receives a list, which may be
        // empty.
        favoritosAdapter = new FavoritosAdapter(this, produtos);
        ListView listView = findViewById(R.id.list_favoritos);
        // The empty_list view replaces the list whenever the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.empty_list));
        listView.setAdapter(favoritosAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the same object kept in the adapter, which may already be the cart's
                // instance.
                Produto produto = (Produto) parent.getItemAtPosition(position);

                // Rows reuse cart instances, so a product already in the cart is the same object,
                // is found here, and is not added a second time.
                if (!carrinho.contains(produto))
                    carrinho.add(produto);

                if (produto != null) {
                    // Adds one unit, e.g. qtd 2 becomes 3. The shared object changes, so the cart
                    // sees the new quantity.
                    produto.qtd = produto.qtd.add(1L);
                    // The tapped row is updated in place through its ViewHolder tag instead of
                    // redrawing the whole list.
                    String s = "" + produto.qtd.toInt();
                    ((FavoritosAdapter.ViewHolder) view.getTag()).itemQtd.setText(s);
                }

                toastLong(R.string.item_adicionado);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (carrinho != null) {
            // The array is sized to the cart so toArray fills it directly.
            Produto[] produtos = new Produto[carrinho.size()];
            produtos = carrinho.toArray(produtos);
            Intent intent = new Intent();
            intent.putExtra("ITEM", produtos);
            // A result is set only when a cart exists; otherwise the caller gets no data.
            setResult(RESULT_OK, intent);
        }

        favoritosAdapter = null;
        // Clearing the static cart makes the next opening of this screen start empty.
        carrinho = null;
        super.onBackPressed();
    }

    private class FavoritosAdapter extends ArrayAdapter<Produto> {
        private Activity context;
        /**
         * A separate copy of the products; getView reads rows through getItem, which uses the list
         * given to super.
         */
        private List<Produto> itemList = new ArrayList<>();

        FavoritosAdapter(Activity context, List<Produto> objects) {
            // getView is overridden, so rows are inflated from item_favoritos and the layout
            // passed here is not used for them.
            super(context, R.layout.item_venda, objects);

            this.context = context;
            itemList.addAll(objects);
            notifyDataSetChanged();
        }

        public List<Produto> getList() {
            return itemList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoritosAdapter.ViewHolder holder;
            Produto item = getItem(position);

            // A recycled row already carries its ViewHolder, so the lookups happen only when the
            // row is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                convertView = inflater.inflate(R.layout.item_favoritos, parent, false);

                holder = new FavoritosAdapter.ViewHolder();
                holder.itemNome = convertView.findViewById(R.id.item_nome);
                holder.itemQtd = convertView.findViewById(R.id.item_qtd);

                // The click listener reads this tag to update the quantity text of the tapped row.
                convertView.setTag(holder);
            } else
                holder = (FavoritosAdapter.ViewHolder) convertView.getTag();

            if (item != null) {
                holder.itemNome.setText(item.descricao);

                // The quantity is shown as a whole number through toInt.
                String s = "" + item.qtd.toInt();
                holder.itemQtd.setText(s);
            }
            return convertView;
        }

        class ViewHolder {
            TextView itemNome;
            TextView itemQtd;
        }
    }
}
