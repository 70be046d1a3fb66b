/*
 * Lists sales whose status is PRE or PAG so the user can resume one or cancel it. A
 * SimpleCursorAdapter subclass binds each cursor row, rewrites the number, item count, date and
 * total, and attaches a cancel button that opens a confirmation dialog. Confirming sets the sale's
 * status to CAN and swaps in a fresh PRE/PAG cursor, which removes the canceled sale from the
 * list. Tapping a row opens VendaActivity for that sale id, and this screen finishes as soon as
 * any result comes back; onDestroy dismisses an open dialog and closes the adapter's cursor.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VendasContinuarActivity extends ActivityDefault {

    /**
     * Holds the most recent cancel confirmation dialog so onDestroy can dismiss it; each cancel
     * click replaces it.
     */
    private Dialog dialog;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendas_continuar);

        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);

        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        //obtem as vendas com status PRE ou PAG
        Cursor c = VendasDB.obterPorStatus("PRE", "PAG");

        //adapter customizado que realiza alguns ajustes para a lista de vendas
        list = (ListView) findViewById(R.id.list);
        // super.getView binds these columns to these views in order, and getView then overwrites
        // the number, item, date and total texts; IDENTIFICACAO stays as bound.
        list.setAdapter(new VendasContinuarCursorAdapter(this, R.layout.item_venda_continuar, c,
                new String[]{"_id", "IDENTIFICACAO", "ITENS", "DATA", "TOTAL"},
                new int[]{R.id.item_nota_numero, R.id.item_nota_slash, R.id.item_nota_chave, R.id.item_nota_data, R.id.item_nota_total}, 0));
        //ao clicar em algum item da lista, abre aquela venda
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //obtem o cursor referente ao item clicado
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                Intent it = new Intent(VendasContinuarActivity.this, VendaActivity.class);
                // The sale id comes from the _id column of the row at the clicked position.
                it.putExtra("ID_VENDA", c.getInt(c.getColumnIndex("_id")));
                startActivityForResult(it, 1);
            }
        });
    }

    /**
     * Request code and result code are both ignored; any return from VendaActivity ends this
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //encerra a tela ao retornar da venda
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps an open confirmation dialog from outliving the activity's window.
        if (dialog != null) {
            dialog.dismiss();
        }
        // changeCursor closes the current cursor of the list adapter.
        ((VendasContinuarCursorAdapter) list.getAdapter()).changeCursor(null);
        super.onDestroy();
    }

    private class VendasContinuarCursorAdapter extends SimpleCursorAdapter {

        /**
         * Today's and yesterday's dates in dd/MM/yyyy, computed once when the adapter is built;
         * each row's date is compared against them to show hoje or ontem.
         */
        private String hoje;
        private String ontem;

        public VendasContinuarCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            Date d1 = new Date();
            Calendar c1 = Calendar.getInstance();
            // Subtracting one day through Calendar handles month and year boundaries.
            c1.add(Calendar.DATE, -1);
            Date d2 = c1.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Util.locale);
            hoje = sdf.format(d1);
            ontem = sdf.format(d2);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //a variável holder funciona como uma memória cache para evitar
            //ao máximo chamadas findViewById que causam lentidão
            ViewHolder holder;
            View v;

            //caso o convertView seja nulo, cria um novo holder
            if (convertView == null) {
                //obtém o layout baseado no cursor já especificado
                v = super.getView(position, null, parent);

                //cria um holder para armazenar as referências baseadas em id
                holder = new ViewHolder();
                holder.id = (TextView) v.findViewById(R.id.item_nota_numero);
                holder.identificacao = (TextView) v.findViewById(R.id.item_nota_slash);
                holder.itens = (TextView) v.findViewById(R.id.item_nota_chave);
                holder.data = (TextView) v.findViewById(R.id.item_nota_data);
                holder.total = (TextView) v.findViewById(R.id.item_nota_total);
                holder.cancelar = (ImageView) v.findViewById(R.id.item_cancelar);
                v.setTag(holder);
            } else {
                //caso já exista um holder, pode reutilizá-lo e não precisar pesquisar pelos ids
                v = super.getView(position, convertView, parent);
                holder = (ViewHolder) v.getTag();
            }

            // The listener is set on every bind because recycled rows reuse the holder; it
            // captures this call's position, which the confirm button uses to read that row's _id.
            holder.cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        dialog = new Dialog(VendasContinuarActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_cancelar);

                        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (oneClick()) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (oneClick()) {
                                    Cursor c = (Cursor) getItem(position);
                                    int id = c.getInt(c.getColumnIndex("_id"));
                                    // After the status change, a fresh PRE/PAG cursor replaces the
                                    // adapter's cursor and closes the old one, so the canceled
                                    // sale drops out of the list.
                                    VendasDB.alterarStatus(id, "CAN");
                                    ((VendasContinuarCursorAdapter) list.getAdapter()).changeCursor(VendasDB.obterPorStatus("PRE", "PAG"));
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });

            //obtém o cursor na linha atual
            Cursor c = (Cursor) getItem(position);

            // The number shown is the one-based list position, not the sale id.
            String id = (position + 1) + " - ";
            holder.id.setText(id);

            int itens = c.getInt(c.getColumnIndex("ITENS"));
            // The singular form is used only when the count is exactly 1; zero shows itens.
            id = itens + (itens == 1 ? " item" : " itens");
            holder.itens.setText(id);

            String dia = c.getString(c.getColumnIndex("DATA"));
            // DATA is sliced by position: characters 0 to 4 are the year, 5 to 7 the month, 8 to
            // 10 the day and 11 to 16 the hour and minute, so it needs at least sixteen characters
            // in yyyy-MM-dd order with one separator before the time; the rebuilt dd/MM/yyyy is
            // then compared with hoje and ontem.
            String data = dia.substring(8, 10) + '/' + dia.substring(5, 7) + '/' + dia.substring(0, 4);
            String hora = ", " + dia.substring(11, 16);
            if (data.equals(hoje)) {
                data = getResources().getString(R.string.hoje);
            } else if (data.equals(ontem)) {
                data = getResources().getString(R.string.ontem);
            }
            data += hora;
            holder.data.setText(data);

            String total = c.getString(c.getColumnIndex("TOTAL"));
            // A null TOTAL is shown as zero.
            holder.total.setText(Util.df.format(Float.parseFloat(total == null ? "0" : total)));

            return v;
        }

    }

    //holder facilita para manter um cache das referências dos layouts
    protected class ViewHolder {
        /**
         * Each reference is looked up once per inflated row and reused through the view tag.
         */
        protected TextView id;
        protected TextView identificacao;
        protected TextView itens;
        protected TextView data;
        protected TextView total;
        protected ImageView cancelar;
    }
}
