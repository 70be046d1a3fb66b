/*
 * Lists the stored certificates from EmissoresDB.listarCertificados in a ListView, through a
 * cursor adapter that numbers the rows and rewrites each expiry date as text. Tapping a row asks
 * for confirmation, then deletes the file named in ARQUIVO from the app's files directory. Only if
 * that succeeds does it remove the database record for Util.idEmpresa and re-query the list. The
 * new-certificate button opens CertificadoActivity for a result, and any return from it re-queries
 * the list too.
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
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CertificadosActivity extends ActivityDefault {

    private ListView list;

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_certificados);
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // A confirmation left open would outlive the activity's window, so it is dismissed before
        // teardown.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        Cursor cursor = EmissoresDB.listarCertificados(null, 0);

        list = findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list));
        // from and to pair by index: _id, RAZAO_SOCIAL, DT_VALIDADE and ARQUIVO fill slash, chave,
        // data and total. getView then overwrites slash and data.
        list.setAdapter(new CertificadosCursorAdapter(this, R.layout.item_nota, cursor, new String[]{"_id", "RAZAO_SOCIAL", "DT_VALIDADE", "ARQUIVO"},
                new int[]{R.id.item_nota_slash, R.id.item_nota_chave, R.id.item_nota_data, R.id.item_nota_total}, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (oneClick()) {
                    // The adapter's item is its cursor moved to this row, so ARQUIVO is read from
                    // the tapped certificate.
                    Cursor c = (Cursor) parent.getItemAtPosition(position);
                    showDialogDelete(c.getString(c.getColumnIndex("ARQUIVO")));
                }
            }
        });

        findViewById(R.id.btn_novo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    startActivityForResult(new Intent(CertificadosActivity.this, CertificadoActivity.class), 1);
                }
            }
        });
    }

    private void showDialogDelete(final String certificateName) {
        // Each tap replaces dialog with a new one, so onDestroy only sees the latest.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_apagar_certificado);
        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    deleteCertificate(certificateName);
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private void deleteCertificate(String certificateName) {
        try {
            //Apagar do disco
            boolean result = getApplication().getFileStreamPath(certificateName).delete();
            if (result) {
                //Apagar do banco
                EmissoresDB.removerCertificado(Util.idEmpresa, certificateName);

                toastLong(getResources().getString(R.string.certificado_apagado));
                ((SimpleCursorAdapter) list.getAdapter()).changeCursor(EmissoresDB.listarCertificados(null, 0));
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((SimpleCursorAdapter) list.getAdapter()).changeCursor(EmissoresDB.listarCertificados(null, 0));
    }

    private class CertificadosCursorAdapter extends SimpleCursorAdapter {

        /**
         * Today and yesterday are formatted once, at construction, in the same dd/MM/yyyy form
         * that getView builds, so a plain string compare finds them.
         */
        private String hoje;
        private String ontem;

        CertificadosCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);

            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            Date yesterday = calendar.getTime();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Util.locale);

            hoje = sdf.format(now);
            ontem = sdf.format(yesterday);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView;
            // super.getView binds the from/to columns first. The holder only caches the two views
            // rewritten below and is reused with recycled rows.
            if (convertView == null) {
                rowView = super.getView(position, null, parent);

                holder = new ViewHolder();
                holder.id = (TextView) rowView.findViewById(R.id.item_nota_slash);
                holder.data = (TextView) rowView.findViewById(R.id.item_nota_data);

                rowView.setTag(holder);
            } else {
                rowView = super.getView(position, convertView, parent);
                holder = ((ViewHolder) rowView.getTag());
            }

            Cursor item = (Cursor) getItem(position);

            // The row number is position + 1, not _id, so the first row shows 1.
            String id = "" + (position + 1);
            holder.id.setText(id);

            String dataValidade = item.getString(item.getColumnIndex("DT_VALIDADE"));
            // DT_VALIDADE needs at least 16 characters laid out as yyyy-MM-dd HH:mm. Such a value
            // becomes dd/MM/yyyy plus ", HH:mm".
            String dataFormatada = dataValidade.substring(8, 10) + "/" + dataValidade.substring(5, 7) + "/" + dataValidade.substring(0, 4);
            String horaFormatada = ", " + dataValidade.substring(11, 16);

            // Only the date part is replaced, so a certificate expiring today at HH:mm shows the
            // hoje string followed by ", HH:mm".
            if (dataFormatada.equals(hoje)) {
                dataFormatada = getResources().getString(R.string.hoje);
            } else if (dataFormatada.equals(ontem)) {
                dataFormatada = getResources().getString(R.string.ontem);
            }

            // The validade string is joined directly before the date, so any separator must be
            // part of that resource.
            String texto = getResources().getString(R.string.validade) + dataFormatada + horaFormatada;

            holder.data.setText(texto);

            return rowView;
        }
    }

    protected class ViewHolder {
        protected TextView id, data;
    }
}
