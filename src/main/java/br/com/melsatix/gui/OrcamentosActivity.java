/*
 * Lists every sale whose status is "DAV" and shows how many there are. Tapping a row opens
 * VendaActivity for that sale, and the new button opens VendaActivity flagged as an ORCAMENTO.
 * When VendaActivity returns, the list is requeried and the adapter's cursor swapped. In
 * tablet-landscape layouts, extra navigation buttons open other screens and finish this one. The
 * inner adapter reformats each row: position number, item count, a date shown as a today/yesterday
 * label where it applies, and the total.
 */
package br.com.melsatix.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OrcamentosActivity extends ActivityDefault {

	private ListView list;
	private TextView itensTotal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orcamentos);

		if (getResources().getBoolean(R.bool.isTabletLand)) {
			String mail = "1.01.28" + "\n" + getString(R.string.app_link) + "\n" + getString(R.string.app_mail_atendimento);
			((TextView) findViewById(R.id.mail)).setText(mail);
		}
		
		setListeners();
	}

	private void setListeners() {
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

		// The adapter owns this cursor: changeCursor closes the previous one, and onDestroy passes
		// null so the last one is closed too.
		Cursor c = VendasDB.obterPorStatus("DAV");

		list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty_list));
		// The from/to mapping gives the default binding; getView then overwrites the id, items,
		// date and total views, so only IDENTIFICACAO keeps its raw bound value.
		list.setAdapter(new OrcamentosCursorAdapter(this, R.layout.item_nota, 
				c, new String[] { "_id", "IDENTIFICACAO", "ITENS", "DATA", "TOTAL" }, 
				new int[] {	R.id.item_nota_slash, R.id.item_nota_serie, R.id.item_nota_chave, R.id.item_nota_data, R.id.item_nota_total }, 0));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				Intent i = new Intent(OrcamentosActivity.this, VendaActivity.class);
				i.putExtra("ID_VENDA", c.getInt(c.getColumnIndex("_id")));
				// Request code 1 is not checked when the result arrives; any return triggers a
				// refresh.
				startActivityForResult(i, 1);
			}
		});

		itensTotal = (TextView) findViewById(R.id.itens_total);
		itensTotal.setText(c.getCount() + "");

		findViewById(R.id.btn_novo).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(OrcamentosActivity.this, VendaActivity.class);
						i.putExtra("ORCAMENTO", true);
						startActivityForResult(i, 1);
					}
				});

		// Layouts other than tablet landscape have only the menu button, which goes back.
		if (!getResources().getBoolean(R.bool.isTabletLand)) {
			findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		} else {
			findViewById(R.id.inicio).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (oneClick()) {
						startActivity(new Intent(OrcamentosActivity.this, MainActivity.class));
						// Disables the transition animation; finish() keeps these menu jumps from
						// stacking activities.
						overridePendingTransition(0, 0);
						finish();
					}
				}
			});
			findViewById(R.id.fiscal).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (oneClick()) {
						Intent i = new Intent(OrcamentosActivity.this, MenuActivity.class);
						i.putExtra("br.com.melsatix.MENU", 1);
						startActivity(i);
						overridePendingTransition(0, 0);
						finish();
					}
				}
			});
			findViewById(R.id.caixa).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (oneClick()) {
						Intent i = new Intent(OrcamentosActivity.this, MenuActivity.class);
						i.putExtra("br.com.melsatix.MENU", 2);
						startActivity(i);
						overridePendingTransition(0, 0);
						finish();
					}
				}
			});
			findViewById(R.id.produtos).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (oneClick()) {
						startActivity(new Intent(OrcamentosActivity.this, ProdutosActivity.class));
						overridePendingTransition(0, 0);
						finish();
					}
				}
			});
			findViewById(R.id.clientes).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (oneClick()) {
						startActivity(new Intent(OrcamentosActivity.this, ClientesActivity.class));
						overridePendingTransition(0, 0);
						finish();
					}
				}
			});
			findViewById(R.id.notas).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (oneClick()) {
						startActivity(new Intent(OrcamentosActivity.this, NotasActivity.class));
						overridePendingTransition(0, 0);
						finish();
					}
				}
			});
			findViewById(R.id.orcamentos).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (oneClick()) {
						startActivity(new Intent(OrcamentosActivity.this, OrcamentosActivity.class));
						overridePendingTransition(0, 0);
						finish();
					}
				}
			});
			findViewById(R.id.suporte).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (oneClick()) {
						// Placeholder used when no issuer row exists for Util.idEmpresa.
						String cnpj = "000";
						Cursor c2 = EmissoresDB.obter(Util.idEmpresa);
						if (c2.moveToFirst()) {
							cnpj = c2.getString(c2.getColumnIndex("CNPJCPF"));
						} 
						c2.close();
						Intent i = new Intent(OrcamentosActivity.this, WebViewActivity.class);
						// The label before the CNPJ depends on terminal type, falling back to the
						// app name; the CNPJ is appended with no separator.
						i.putExtra("URL_EXTRA", "http://chat.support-desk.example/chat.php?v=" 
								+ (isPoyntTerminal() ? "Poynt" : (isLioTerminal() ? "Lio" : getResources().getString(R.string.app_name)))  + cnpj + "&ptl=pt-br");
						startActivity(i);
					}
				}
			});
		}
	}

	/**
	 * Requeries regardless of resultCode or data, so cancelled edits also refresh the list and
	 * count.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Cursor c = VendasDB.obterPorStatus("DAV");
		((OrcamentosCursorAdapter) list.getAdapter()).changeCursor(c);
		itensTotal.setText(c.getCount() + "");
	}

	@Override
	protected void onDestroy() {
		((OrcamentosCursorAdapter) list.getAdapter()).changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Cached row views, stored as the row's tag so recycled rows skip the findViewById lookups.
	 */
	protected class ViewHolder {
		protected TextView id;
		protected TextView itens;
		protected TextView data;
		protected TextView total;
	}

	private class OrcamentosCursorAdapter extends SimpleCursorAdapter {
		/**
		 * Computed once in the constructor; if the list stays open past midnight, the labels are
		 * not recomputed.
		 */
		private String hoje;
		private String ontem;

		@SuppressLint("SimpleDateFormat")
		OrcamentosCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);

			Date dataHoje = new Date();

			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -1);
			Date dataOntem = cal.getTime();

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Util.locale);
			hoje = sdf.format(dataHoje);
			ontem = sdf.format(dataOntem);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder hv;

			if (convertView == null) {
				// A fresh row is inflated and bound by the superclass, then its views are captured
				// into a new holder.
				view = super.getView(position, null, parent);
				hv = new ViewHolder();
				hv.id = (TextView) view.findViewById(R.id.item_nota_slash);
				hv.itens = (TextView) view.findViewById(R.id.item_nota_chave);
				hv.data = (TextView) view.findViewById(R.id.item_nota_data);
				hv.total = (TextView) view
						.findViewById(R.id.item_nota_total);
				view.setTag(hv);
			} else {
				view = super.getView(position, convertView, parent);
				hv = (ViewHolder) view.getTag();
			}

			Cursor c = (Cursor) getItem(position);

			// Shows the 1-based list position, such as "1 - " for the first row, instead of the
			// bound _id.
			hv.id.setText((position + 1) + " - ");

			int itens = c.getInt(c.getColumnIndex("ITENS"));
			hv.itens.setText(itens + (itens == 1 ? " item" : " itens"));

			String dt = c.getString(c.getColumnIndex("DATA"));
			// Rearranges a timestamp laid out as year-month-day then time into dd/MM/yyyy, and
			// takes hh:mm from characters 11 to 16; DATA must be at least 16 characters long.
			String data = dt.substring(8, 10) + "/" + dt.substring(5, 7) + "/"
					+ dt.substring(0, 4);
			String hora = ", " + dt.substring(11, 16);

			// Both sides use the dd/MM/yyyy pattern, so a plain string comparison is enough to
			// pick the today or yesterday label.
			if (data.equals(hoje))
				data = getResources().getString(R.string.hoje);
			else if (data.equals(ontem))
				data = getResources().getString(R.string.ontem);

			data += hora;

			hv.data.setText(data);

			// The total is read as a float and formatted with the shared Util.df format.
			hv.total.setText(Util.df.format(c.getFloat(c
					.getColumnIndex("TOTAL"))));

			return view;
		}

	}
}
