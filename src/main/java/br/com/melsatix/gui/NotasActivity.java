/*
 * Lists the stored fiscal notes and lets the user filter them by date range, free text and a
 * situation radio choice, open one in NotaActivity, report details about one by email, or zip and
 * email the transmitted XMLs. setListeners wires every view once in onCreate, and each filter
 * change funnels into setfiltro, which queries NotasFiscaisDB and swaps the cursor of a single
 * NotasCursorAdapter. DatePickerFragment writes picked dates back through the activity's getters,
 * which fires the same watcher and so the same query. Temporary XML and zip files are kept in
 * fields so onDestroy can delete them.
 */
package br.com.melsatix.gui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NotasActivity extends ActivityDefault {

	/**
	 * Request code sent with startActivityForResult for NotaActivity; onActivityResult only treats
	 * a result as an error report when it carries this code.
	 */
	private static final int REQUEST_NOTA = 123;

	private EditText pesquisa;
	private TextView dataInicial, dataFinal, data;
	private ListView list;
	/**
	 * Last XML file produced for a long-click report or for the zip loop; shared so onDestroy can
	 * delete whatever file is left.
	 */
	private File xmlFile;
	private RadioGroup radioGroup;
	private View dataList;
	/**
	 * Zip attached to the email dialog; set only once the zip was written without error, and
	 * deleted in onDestroy.
	 */
	private File zipFile;

	/**
	 * Email dialog for sending the zip; kept so onDestroy can dismiss it while it is still
	 * showing.
	 */
	private Dialog dialog;

	/**
	 * Extra key and result code checked together in onActivityResult: a result with
	 * RESULT_CODE_ERROR and a TXT_ERROR extra offers a failure report with that text.
	 */
	public static final String TXT_ERROR = "TXT_ERROR";
	public static final int RESULT_CODE_ERROR = 55;

	/**
	 * Every date text field uses this dd/MM/yyyy pattern, and showDatePickerDialog and setfiltro
	 * read the text back by fixed character positions, so any other pattern here would break their
	 * parsing.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Util.locale);

	/**
	 * Date picker for either range field; the fragment tag is the clicked view's id as a string,
	 * and onDateSet uses it to decide which field gets the result.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		private NotasActivity parent;
		private int year, month, day;
		/**
		 * Set by the neutral button so that onDateSet empties the field instead of writing the
		 * chosen date; each picker is a new instance, so the flag never carries over.
		 */
		private boolean limpar = false;

		/**
		 * Unpacks year, zero-based month and day from the calendar so the dialog opens on that
		 * date.
		 */
		public DatePickerFragment setArguments(NotasActivity parent, Calendar c) {
			return setArguments(parent, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}

		public DatePickerFragment setArguments(NotasActivity parent, int year, int month, int day) {
			this.parent = parent;
			this.year = year;
			this.month = month;
			this.day = day;
			return this;
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// Re-read from the host activity because a fragment restored by the framework would
			// not have gone through setArguments, leaving parent null.
			parent = (NotasActivity) getActivity();
			final DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day);

			// The clear button sets the flag and then forwards a positive click to the dialog, so
			// onDateSet still runs and does the clearing in one place.
			dpd.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.limpar), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					limpar = true;

					//pesquisar em onDateSet
					dpd.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});

			// Replaces the default positive button only to relabel it; it forwards the click so
			// onDateSet is still invoked.
			dpd.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.concluido), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//pesquisar em onDateSet
					dpd.onClick(dialog, which);
				}
			});

			return dpd;
		}

		/**
		 * Writing a field's text fires the activity's TextWatcher, so every path through here also
		 * re-runs setfiltro.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			String data = "";

			// The tag matches the id string given to show in showDatePickerDialog; a tag that
			// matches neither field changes no field but still rebuilds the label below.
			if (this.getTag().equals("" + R.id.data_inicio)) {
				if (limpar) {
					parent.getTextViewDataInicial().setText("");
				} else {
					Calendar c = Calendar.getInstance();
					c.set(year, monthOfYear, dayOfMonth);
					parent.getTextViewDataInicial().setText(sdf.format(c.getTime()));
				}
			} else if (this.getTag().equals("" + R.id.data_fim)) {
				if (limpar) {
					parent.getTextViewDataFinal().setText("");
				} else {
					Calendar c = Calendar.getInstance();
					c.set(year, monthOfYear, dayOfMonth);
					parent.getTextViewDataFinal().setText(sdf.format(c.getTime()));
				}
			}

			// Builds the summary label from both fields: with an end date it reads "de_u start ate
			// end", with only a start date it is just that date, and an empty start with an end
			// date leaves a gap after de_u.
			data = parent.getTextViewDataInicial().getText().toString();
			String data2 = parent.getTextViewDataFinal().getText().toString();

			if (!data2.equals("")) {
				data = getResources().getString(R.string.de_u) + " " + data + " " + getResources().getString(R.string.ate) + " " + data2;
			}

			// With both fields empty the label falls back to the pesquisa_data prompt resource.
			if (data.equals("")) {
				parent.getTextViewData().setText(R.string.pesquisa_data);
			} else {
				parent.getTextViewData().setText(data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notas);

		// The tablet-landscape layout has a contact text block; other layouts are not assumed to
		// have that view, hence the resource check.
		if (getResources().getBoolean(R.bool.isTabletLand)) {
			((TextView) findViewById(R.id.mail)).setText("1.01.28" + "\n" + getString(R.string.app_link) + "\n" + getString(R.string.app_mail_atendimento));
		}

		setListeners();
	}

	/**
	 * Binds all view fields and listeners; setfiltro and getFiltroSituacao rely on dataInicial,
	 * dataFinal, pesquisa, list and radioGroup being assigned here first.
	 */
	private void setListeners() {
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		// Tapping the divider hides both the soft keyboard and the quick date-range panel.
		findViewById(R.id.div1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				hideKeyboard();
				dataList.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.titlebar_enviar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (oneClick()) {
					onClickEnviar();
				}
			}
		});

		// data is the summary label that toggles the dataList panel of preset ranges.
		data = (TextView) findViewById(R.id.data);
		dataList = findViewById(R.id.data_list);

		// Toggles the panel; setData calls performClick on this label to close the panel after a
		// preset is chosen.
		data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataList.isShown()) {
					dataList.setVisibility(View.GONE);
				} else {
					dataList.setVisibility(View.VISIBLE);
				}
			}
		});

		// Today: start and end are the same formatted date, and the button's own text becomes the
		// label.
		findViewById(R.id.hoje).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String data = sdf.format(new Date());
				setData(data, data, ((TextView) v).getText());
			}
		});

		findViewById(R.id.semana).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// Moves to day-of-week 1 (Calendar.SUNDAY) within the current week, keeping
				// today's time, and ends the range today.
				c.set(Calendar.DAY_OF_WEEK, 1);
				String data = sdf.format(c.getTime());
				String data2 = sdf.format(new Date());

				setData(data, data2, ((TextView) v).getText());
			}
		});

		findViewById(R.id.mes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// First day of the current month through today.
				c.set(Calendar.DAY_OF_MONTH, 1);
				String data = sdf.format(c.getTime());
				String data2 = sdf.format(new Date());
				setData(data, data2, ((TextView) v).getText());
			}
		});

		findViewById(R.id.ano).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// Day 1 of month 0 (January) of the current year through today.
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.MONTH, 0);
				String data = sdf.format(c.getTime());
				String data2 = sdf.format(new Date());
				setData(data, data2, ((TextView) v).getText());
			}
		});

		// Empty strings clear both bounds, and setfiltro turns them into null so no date filter
		// applies.
		findViewById(R.id.todas).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setData("", "", ((TextView) v).getText());
			}
		});

		// Shared by both date fields; oneClick is checked before opening a picker.
		View.OnClickListener linkOnClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Capture nossos botões de data
				if (oneClick()) {
					showDatePickerDialog(v);
				}

			}
		};

		dataInicial = (TextView) findViewById(R.id.data_inicio);
		dataFinal = (TextView) findViewById(R.id.data_fim);
		pesquisa = (EditText) findViewById(R.id.pesquisa);

		dataInicial.setOnClickListener(linkOnClick);
		dataFinal.setOnClickListener(linkOnClick);

		// One watcher on both date fields and the search box, so any text change re-queries
		// through setfiltro.
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setfiltro();
			}
		};
		dataInicial.addTextChangedListener(textWatcher);
		dataFinal.addTextChangedListener(textWatcher);
		pesquisa.addTextChangedListener(textWatcher);

		pesquisa.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dataList.setVisibility(View.GONE);
			}
		});

		list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty_list));

		// Initial unfiltered query with situation -1, the same value getFiltroSituacao returns
		// when neither situation button is checked; only the first five column names pair with the
		// five view ids, so C_NOME is bound to item_nota_chave.
		NotasCursorAdapter adapter = new NotasCursorAdapter(this, R.layout.item_nota, NotasFiscaisDB.listar(null, null, null, null, 0, -1), new String[]{
				"NUMERO", "SERIE", "C_NOME", "DT_EMISSAO", "TOTAL", "MODELO"
		}, new int[]{
				R.id.item_nota_numero, R.id.item_nota_serie, R.id.item_nota_chave, R.id.item_nota_data, R.id.item_nota_total
		}, 0);

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Cursor item = null;

				try {
					// The item is the adapter cursor moved to pos; the extras below are read from
					// that row.
					item = (Cursor) parent.getItemAtPosition(pos);
					dataList.setVisibility(View.GONE);

					Intent i = new Intent(NotasActivity.this, NotaActivity.class);
					// Column values are passed as extras so NotaActivity receives the row's
					// identifiers and statuses directly.
					i.putExtra("idNotaFiscal", item.getInt(item.getColumnIndex("_id")));
					i.putExtra("chaveAcesso", item.getString(item.getColumnIndex("CHAVE_ACESSO")));
					i.putExtra("numero", item.getString(item.getColumnIndex("NUMERO")));
					i.putExtra("serie", item.getString(item.getColumnIndex("SERIE")));
					i.putExtra("status", item.getString(item.getColumnIndex("CD_STATUS_VENDA")));
					i.putExtra("indCancelada", item.getInt(item.getColumnIndex("IND_CANCELADA")));
					i.putExtra("statusProtocolo", item.getString(item.getColumnIndex("STATUS_PROTOCOLO")));
					i.putExtra("motivoProtocolo", item.getString(item.getColumnIndex("MOTIVO_PROTOCOLO")));

					startActivityForResult(i, REQUEST_NOTA);
				} catch (final Exception ex) {
					StringWriter stringWriter = new StringWriter();
					ex.printStackTrace(new PrintWriter(stringWriter));

					String msg = "";

					// Reading the row again may fail for the same reason as above, so it has its
					// own catch that leaves only the stack trace in the report.
					try {
						if (item != null) {
							msg = "<br>idNotaFiscal: " + item.getInt(item.getColumnIndex("_id"))
									+ "<br>chaveAcesso: " + item.getString(item.getColumnIndex("CHAVE_ACESSO"))
									+ "<br>statusProtocolo: " + item.getString(item.getColumnIndex("STATUS_PROTOCOLO"));
						}
					} catch (Exception e) {
						msg = "";
					}

					msg += "<br> Stack Trace: " + stringWriter.toString() + ". Exception: " + ex.toString();

					try {
						stringWriter.close();
					} catch (IOException ignored) {
					}

					// Offers to send the collected text as a failure report with no attachment.
					reportarInformacoes(msg, true, null);
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String chaveAcesso = "";
				// Reset so a file from an earlier long click is never attached to this report.
				xmlFile = null;
				String msg = "";

				try {
					Cursor item = (Cursor) parent.getItemAtPosition(position);

					if (item != null) {
						chaveAcesso = item.getString(item.getColumnIndex("CHAVE_ACESSO"));

						msg = "<br>idNotaFiscal: " + item.getInt(item.getColumnIndex("_id"))
								+ "<br>chaveAcesso: " + chaveAcesso
								+ "<br>indCancelada: " + item.getInt(item.getColumnIndex("IND_CANCELADA"))
								+ "<br>status: " + item.getString(item.getColumnIndex("CD_STATUS_VENDA"))
								+ "<br>statusProtocolo: " + item.getString(item.getColumnIndex("STATUS_PROTOCOLO"));

						// An XML file is only attempted when there is an access key; if creating
						// it fails the report is still offered, just without attachment.
						if (chaveAcesso != null && chaveAcesso.length() > 0) {
							// falha ao gerar o XML não entra no relatório
							try {
								xmlFile = createXMLFile(chaveAcesso);
							} catch (Exception ignored) {
							}
						}
					}
				} catch (Exception ex) {
					StringWriter stringWriter = new StringWriter();
					ex.printStackTrace(new PrintWriter(stringWriter));

					msg += "<br> Stack Trace: " + stringWriter.toString() + ". Exception: " + ex.toString();

					try {
						stringWriter.close();
					} catch (IOException ignored) {
					}
				}

				// Always offers an informational report, even when reading the row threw and msg
				// holds only the stack trace.
				reportarInformacoes(msg, false, xmlFile);

				return true;
			}
		});

		// Returning false leaves the touch unconsumed, so scrolling and item clicks still work
		// after the keyboard is hidden.
		list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});

		// Phones get a menu button that goes back; tablet-landscape layouts instead get a side
		// menu whose entries each start a screen and finish this one.
		if (!getResources().getBoolean(R.bool.isTabletLand)) {
			findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);

		} else {
			findViewById(R.id.inicio).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (oneClick()) {
						// Each target starts with no transition animation and this activity is
						// finished, so side-menu navigation does not stack screens.
						Intent intent = new Intent(NotasActivity.this, MainActivity.class);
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
						Intent intent = new Intent(NotasActivity.this, MenuActivity.class);
						// The MENU extra tells MenuActivity which menu to show; fiscal passes 1
						// and caixa passes 2.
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
						Intent intent = new Intent(NotasActivity.this, MenuActivity.class);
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
						Intent intent = new Intent(NotasActivity.this, ProdutosActivity.class);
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
						Intent intent = new Intent(NotasActivity.this, ClientesActivity.class);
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
						Intent intent = new Intent(NotasActivity.this, NotasActivity.class);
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
						Intent intent = new Intent(NotasActivity.this, OrcamentosActivity.class);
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
						// The emitter's CNPJ/CPF goes into the support chat address, with "000"
						// when no emitter row exists.
						Cursor cursor = EmissoresDB.obter(Util.idEmpresa);

						String cnpjCpf = "000";

						if (cursor.moveToFirst()) {
							cnpjCpf = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
						}

						cursor.close();
						String plataforma = "";

						if (ActivityDefault.isPoyntTerminal()) {
							plataforma = "Poynt";
						} else if (ActivityDefault.isLioTerminal()) {
							plataforma = "Lio";
						} else {
							plataforma = getResources().getString(R.string.app_name);
						}

						// The address joins the platform label, chosen by the terminal checks or
						// else the app name, with the CNPJ/CPF, and is opened in WebViewActivity.
						String URL_EXTRA = "http://chat.example/chat.php?v=" + plataforma + cnpjCpf + "&ptl=pt-br";

						Intent intent = new Intent(NotasActivity.this, WebViewActivity.class);
						intent.putExtra("URL_EXTRA", URL_EXTRA);

						startActivity(intent);

					}
				}
			});
		}

		radioGroup = ((RadioGroup) findViewById(R.id.rd_situacao));

		// Changing the situation re-runs the query and closes the preset panel.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setfiltro();
				dataList.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Maps the checked radio button to the situation code passed to NotasFiscaisDB.listar: 1 for
	 * emitidas, 2 for não emitidas, -1 otherwise.
	 */
	private int getFiltroSituacao() {
		int id = radioGroup.getCheckedRadioButtonId();

		if (id == R.id.rb_emitidas) {
			return 1;
		} else if (id == R.id.rb_nao_emitidas) {
			return 2;
		} else {
			return -1;
		}
	}

	/**
	 * Setting both fields fires the watcher twice, so setfiltro runs twice; the label is replaced
	 * by the chosen preset's caption.
	 */
	public void setData(String d1, String d2, CharSequence textView) {
		dataInicial.setText(d1);
		dataFinal.setText(d2);
		data.setText(textView);
		// Toggles the panel; presets are only reachable while it is shown, so this closes it.
		data.performClick();
	}

	/**
	 * Builds a zip of the transmitted, non-cancelled notes currently in the list and, on success,
	 * opens a dialog asking for the recipient address.
	 */
	private void onClickEnviar() {
		Cursor cursor = EmissoresDB.obter(Util.idEmpresa);
		String xNome = "";
		if (cursor.moveToFirst()) {
			xNome = cursor.getString(cursor.getColumnIndex("RAZAO_SOCIAL"));
		}
		cursor.close();

		String mensagem = "Prezado cliente, " + xNome + ".<br>" + "Seguem em anexo as Notas Fiscais Eletrônicas referentes às suas vendas.<br><br><br>" + "Atenciosamente,<br>" + getResources().getString(R.string.app_name) + ".";

		final String subject = xNome + " - Notas Fiscais Eletrônicas";
		String path = null;

		// From Android Q the zip goes under the app-specific external files directory, which can
		// be null when storage is unavailable; older versions write under the shared external
		// storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
			if (externalFilesDir != null) {
				path = new File(externalFilesDir.getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/nfe-" + xNome + ".zip").getAbsolutePath();
			}
		} else {
			// The file name includes the emitter's name, so each emitter gets its own zip path.
			path = Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) + "/nfe-" + xNome + ".zip";
		}

		ZipOutputStream zipOutputStream = null;

		try {
			BufferedInputStream origin = null;

			if (path != null) {
				// Parent folders are created first because FileOutputStream does not create
				// missing directories.
				new File(path).getParentFile().mkdirs();
				zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path)));

				byte data[] = new byte[4096];

				// Walks the adapter's cursor, so only the notes matching the current filter are
				// zipped.
				NotasCursorAdapter adapter = (NotasCursorAdapter) list.getAdapter();
				Cursor c = adapter.getCursor();
				// The position is saved and restored on every exit so the list's cursor is left
				// where it was.
				int pos = c.getPosition();
				c.moveToFirst();
				do {

					// Only rows with IND_CANCELADA 0 and status FIM qualify.
					if (c.getInt(c.getColumnIndex("IND_CANCELADA")) == 0 && c.getString(c.getColumnIndex("CD_STATUS_VENDA")).equals("FIM")) {
						// só entram as notas já transmitidas
						if (c.isNull(c.getColumnIndex("DT_TRANSMISSAO"))) {
							// Inside a do-while, continue jumps to the moveToNext condition, so
							// the row is skipped and the loop keeps going.
							continue;
						}

						try {
							// Each XML is written to a file, copied into a zip entry named after
							// that file in 4096-byte chunks, then deleted in finally.
							xmlFile = createXMLFile(c.getString(c.getColumnIndex("CHAVE_ACESSO")), c.getString(c.getColumnIndex("NFEXML")));

							FileInputStream fi = new FileInputStream(xmlFile);
							origin = new BufferedInputStream(fi, 4096);

							ZipEntry entry = new ZipEntry(xmlFile.getName());
							zipOutputStream.putNextEntry(entry);
							int count;

							while ((count = origin.read(data, 0, 4096)) != -1) {
								zipOutputStream.write(data, 0, count);
							}
						} catch (Exception ignored) {
							// One failed XML aborts the whole send: a toast is shown, the cursor
							// restored and no email dialog opens; the outer finally still closes
							// the zip stream.
							toastLong(R.string.xml_falha);
							c.moveToPosition(pos);
							return;
						} finally {
							try {
								if (origin != null) {
									origin.close();
								}

								if (xmlFile != null) {
									xmlFile.delete();
								}
							} catch (Exception ignored) {
							}
						}
					}
				} while (c.moveToNext());
				// Restores the list cursor after the last row.
				c.moveToPosition(pos);
			} else {
				toastLong(R.string.falha_anexo);
			}
		} catch (Exception ignored) {
			// Clearing path makes the code below show the attachment failure toast instead of the
			// email dialog.
			path = null;
		} finally {
			// Closing the stream finishes the zip's central directory; it runs before zipFile is
			// handed to the dialog.
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (Exception ignored) {
				}
			}
		}

		// path is non-null here only when the zip was created without an exception.
		if (path != null) {
			zipFile = new File(path);

			// The HTML body, with its <br> breaks, is converted to plain text before mailing.
			final String textoEmail = Util.fromHtml(mensagem).toString();

			dialog = new Dialog(this);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_email);

			((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.enviar_notas);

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
						// The recipient is whatever the user typed into the dialog's edit field,
						// passed to Util.sendMail as is.
						String destinatario = ((TextView) dialog.findViewById(R.id.dialog_edit_desc)).getText().toString();
						Util.sendMail(NotasActivity.this, destinatario, subject, textoEmail, zipFile);
						dialog.dismiss();
					}
				}
			});

			dialog.show();
		} else {
			toastLong(R.string.falha_anexo);
		}

	}

	/**
	 * Asks, in a dialog that cannot be cancelled, whether to email msg to the support address;
	 * falha selects failure or information wording, and anexo, which may be null, is attached.
	 */
	private void reportarInformacoes(final String msg, final boolean falha, final File anexo) {
		String pergunta;

		AlertDialog.Builder alerta = new AlertDialog.Builder(this);
		alerta.setTitle("Atenção");
		alerta.setCancelable(false);

		if (falha) {
			pergunta = "Falha ao abrir nota fiscal.\nReportar falha?";
		} else {
			pergunta = "Reportar informações da nota fiscal?";
		}
		alerta.setMessage(pergunta);

		alerta.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String xNome = "";

				// The report body stamps the current time via Util.dataPadrao ahead of the
				// collected details.
				String mensagem = "Relatório" + (falha ? " de falha" : " informações") + " nota fiscal.<br>Data: " + Util.dataPadrao(new Date()) + "<br><br>" + msg;

				// Failing to read the emitter only leaves the company name blank in the subject;
				// the report is still sent.
				try {
					Cursor cursor = EmissoresDB.obter(Util.idEmpresa);
					if (cursor.moveToFirst()) {
						xNome = cursor.getString(cursor.getColumnIndex("RAZAO_SOCIAL"));
					}
					cursor.close();
				} catch (Exception ignored) {
				}

				String titulo = "Relatório" + (falha ? " de falha" : " informações") + " nota fiscal - " + xNome;
				String texto = Util.fromHtml(mensagem).toString();

				// In this listener dialog is the DialogInterface parameter, not the activity's
				// email dialog field.
				Util.sendMail(NotasActivity.this, getString(R.string.app_mail_atendimento), titulo, texto, anexo);

				dialog.dismiss();
			}
		});

		alerta.setNegativeButton("Não", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alerta.create().show();

	}

	public TextView getTextViewDataInicial() {
		return dataInicial;
	}

	public TextView getTextViewDataFinal() {
		return dataFinal;
	}

	public TextView getTextViewData() {
		return data;
	}

	/**
	 * Opens a picker preset to the field's current dd/MM/yyyy text, or to today when the field is
	 * empty.
	 */
	public void showDatePickerDialog(View v) {
		String data = "";
		if (v.getId() == R.id.data_inicio) {
			data = dataInicial.getText().toString();
		} else if (v.getId() == R.id.data_fim) {
			data = dataFinal.getText().toString();
		}
		DatePickerFragment newFragment = null;

		if (data.equals("")) {
			newFragment = new DatePickerFragment().setArguments(this, Calendar.getInstance());
		} else {
			// Fixed positions of dd/MM/yyyy: characters 6-10 are the year, 3-5 the month (made
			// zero-based for the picker) and 0-2 the day.
			int year = Integer.parseInt(data.substring(6, 10));
			int month = Integer.parseInt(data.substring(3, 5)) - 1;
			int day = Integer.parseInt(data.substring(0, 2));

			newFragment = new DatePickerFragment().setArguments(this, year, month, day);
		}

		// The tag carries the view id so onDateSet knows which field to write.
		newFragment.show(getFragmentManager(), "" + v.getId());
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Any other outcome, including a normal return from NotaActivity, refreshes the list so
		// changes made there show up.
		if (requestCode == REQUEST_NOTA && resultCode == RESULT_CODE_ERROR && data != null && data.getExtras().containsKey(TXT_ERROR)) {
			reportarInformacoes(data.getExtras().getString(TXT_ERROR), true, null);

		} else {
			setfiltro();
		}
	}

	/**
	 * Converts the on-screen filters to query arguments: empty strings become null so that filter
	 * is dropped, and the situation comes from getFiltroSituacao.
	 */
	private void setfiltro() {
		String dt_inicial = dataInicial.getText().toString();

		if (dt_inicial.equals("")) {
			dt_inicial = null;
		} else {
			// Reorders dd/MM/yyyy into yyyy-MM-dd, so text "DD/MM/YYYY" becomes "YYYY-MM-DD".
			dt_inicial = dt_inicial.substring(6, 10) + "-" + dt_inicial.substring(3, 5) + "-" + dt_inicial.substring(0, 2);
		}

		String dt_final = dataFinal.getText().toString();

		if (dt_final.equals("")) {
			dt_final = null;
		} else {
			// The end bound gets the same reordering plus a fixed suffix appended after the date
			// part.
			dt_final = dt_final.substring(6, 10) + "-" + dt_final.substring(3, 5) + "-" + dt_final.substring(0, 2) + "TXX:XX:XX-XX:XX";
		}

		String qry = pesquisa.getText().toString();

		if (qry.equals("")) {
			qry = null;
		}

		NotasCursorAdapter adapter = (NotasCursorAdapter) list.getAdapter();
		// changeCursor swaps in the new result and closes the previous cursor.
		Cursor cursor = NotasFiscaisDB.listar(dt_inicial, dt_final, null, qry, 0, getFiltroSituacao());
		adapter.changeCursor(cursor);
	}

	/**
	 * Caches a row's views in its tag so recycled rows skip the findViewById lookups.
	 */
	protected class ViewHolder {

		protected TextView cliente, data, total, numeroNota, serieNota, modelo;
		protected ImageView status;

	}

	/**
	 * Extends the column binding with model labels, today/yesterday dates, a name fallback and a
	 * status icon per row.
	 */
	private class NotasCursorAdapter extends SimpleCursorAdapter {

		/**
		 * Formatted once when the adapter is built, so rows compare against the day the screen was
		 * opened, not the current day.
		 */
		private String hoje, ontem;

		NotasCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);

			// Yesterday is today minus one day of month; Calendar rolls back across month and year
			// boundaries.
			Date d2 = new Date();
			Calendar c2 = Calendar.getInstance();
			c2.add(Calendar.DAY_OF_MONTH, -1);
			Date d1 = c2.getTime();

			SimpleDateFormat localSdf = new SimpleDateFormat("dd/MM/yyyy", Util.locale);
			hoje = localSdf.format(d2);
			ontem = localSdf.format(d1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = null;

			// Only new rows get a holder; recycled rows keep the one set here, and super.getView
			// re-binds the mapped columns either way.
			if (convertView == null) {
				row = super.getView(position, null, parent);

				ViewHolder holder = new ViewHolder();
				holder.cliente = (TextView) row.findViewById(R.id.item_nota_chave);
				holder.data = (TextView) row.findViewById(R.id.item_nota_data);
				holder.total = (TextView) row.findViewById(R.id.item_nota_total);
				holder.status = (ImageView) row.findViewById(R.id.item_nota_status);

				holder.numeroNota = (TextView) row.findViewById(R.id.item_nota_numero);
				holder.serieNota = (TextView) row.findViewById(R.id.item_nota_serie);
				holder.modelo = (TextView) row.findViewById(R.id.item_nota_modelo);

				row.setTag(holder);
			} else {
				row = super.getView(position, convertView, parent);
			}

			// getItem returns the adapter cursor already moved to this position.
			ViewHolder holder = (ViewHolder) row.getTag();

			Cursor cursor = (Cursor) getItem(position);

			String modelo = cursor.getString(cursor.getColumnIndex("MODELO"));

			// The model codes choose the label from the string resources. 9999 hides the number,
			// series and model, and any other code leaves the model text untouched.
			holder.numeroNota.setVisibility(View.VISIBLE);
			holder.serieNota.setVisibility(View.VISIBLE);
			holder.modelo.setVisibility(View.VISIBLE);
			// Visibility is reset to VISIBLE first because a recycled row may still have the views
			// hidden by an earlier 9999 row.
			switch (modelo) {
				case "65": {
					holder.modelo.setText(getResources().getText(R.string.nfce));
					break;
				}
				case "55": {
					holder.modelo.setText(getResources().getText(R.string.nfe));
					break;
				}
				case "59": {
					holder.modelo.setText(getResources().getText(R.string.cfe));
					break;
				}
				case "9999": {
					holder.numeroNota.setVisibility(View.GONE);
					holder.serieNota.setVisibility(View.GONE);
					holder.modelo.setVisibility(View.GONE);
					break;
				}
			}

			// With a non-empty name the bound C_NOME text stays; otherwise the CNPJ/CPF, or the
			// "not informed" resource, replaces it.
			String xNome = cursor.getString(cursor.getColumnIndex("C_NOME"));

			if (xNome == null || xNome.equals("")) {
				String cpfcnpj = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
				if (cpfcnpj == null || cpfcnpj.equals("")) {
					holder.cliente.setText(R.string.consumidor_nao_informado);
				} else {
					holder.cliente.setText(cpfcnpj);
				}

			}

			// DT_EMISSAO is read by fixed positions: year 0-4, month 5-7, day 8-10 and hh:mm at
			// 11-16.
			String dataAux = cursor.getString(cursor.getColumnIndex("DT_EMISSAO"));

			// Rebuilds the date in the same dd/MM/yyyy form as hoje and ontem so the strings can
			// be compared directly.
			String data = dataAux.substring(8, 10) + "/" + dataAux.substring(5, 7) + "/" + dataAux.substring(0, 4);

			String hora = ", " + dataAux.substring(11, 16);

			// Matching dates are replaced by the today or yesterday label, and the time is
			// appended either way.
			if (data.equals(hoje)) {
				data = getResources().getString(R.string.hoje);
			} else if (data.equals(ontem)) {
				data = getResources().getString(R.string.ontem);
			}

			data += hora;

			holder.data.setText(data);

			// The total is read as a float and formatted with Util.df.
			float total = cursor.getFloat(cursor.getColumnIndex("TOTAL"));

			holder.total.setText(Util.df.format(total));

			int indCancelada = cursor.getInt(cursor.getColumnIndex("IND_CANCELADA"));
			String status = cursor.getString(cursor.getColumnIndex("CD_STATUS_VENDA"));

			// A cancelled flag, PAG or CAN all show the cancelled icon; the flag is checked first,
			// so it wins over any status.
			if (indCancelada == 1) {
				holder.status.setImageResource(R.drawable.nf_cancelada);
			} else if (status.equals("PAG")) {
				holder.status.setImageResource(R.drawable.nf_cancelada);
			} else if (status.equals("CAN")) {
				holder.status.setImageResource(R.drawable.nf_cancelada);
			} else if (status.equals("FIM")) {
				// A finished note with no transmission time but a contingency time shows the
				// contingency icon; every other FIM row shows emitted.
				if (cursor.isNull(cursor.getColumnIndex("DT_TRANSMISSAO")) && !cursor.isNull(cursor.getColumnIndex("DT_CONTINGENCIA"))) {
					holder.status.setImageResource(R.drawable.nf_contingencia);
				} else {
					holder.status.setImageResource(R.drawable.nf_emitida);
				}
			} else {
				// Cleared explicitly so a recycled row does not keep the previous row's icon.
				holder.status.setImageDrawable(null);
			}

			return row;

		}

	}

	@Override
	protected void onDestroy() {
		// Dismissing the email dialog before the activity goes away keeps its window from
		// outliving the activity.
		if (dialog != null) {
			dialog.dismiss();
		}

		// Deletes the last XML and the zip; both may have been handed to a mail client earlier.
		if (xmlFile != null) {
			xmlFile.delete();
		}

		if (zipFile != null) {
			zipFile.delete();
		}

		super.onDestroy();
	}
}
