/*
 * Point-of-sale screen that builds one sale as a list of products and keeps it stored while the
 * user works. Products come from a code or description search box, a favorites list or screen, or
 * a barcode scan. They enter the inner ItemAdapter, which recomputes each line total and the
 * running total and item count shown on screen, flags lines that exceed stock, mirrors the list to
 * the second screen, and calls salvarVenda so the stored items follow every change. The static
 * idVenda links this screen, the stored sale and the screens it opens; 0 means no sale row exists
 * yet. Results from the product, favorites and barcode screens come back through onActivityResult
 * and go into the adapter.
 */
package br.com.melsatix.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.Util;

import co.poynt.api.model.OrderItem;

import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VendaActivity extends ActivityDefault {
	public static final String ID_VENDA = "ID_VENDA";
	public static final String TOTAL_VENDA = "TOTAL_VENDA";
	public static final String SALDO_VENDA = "SALDO_VENDA";
	public static final String ORCAMENTO = "ORCAMENTO";
	public static final String IDX_ITEM = "IDX_ITEM";
	public static final String ITEM = "ITEM";
	public static final String NOTA_INDISPONIVEL = "NOTA_INDISPONIVEL";

	public static final int REQUEST_ITEM = 1;
	public static final int RESULT_DELETE_ITEM = 2;
	public static final int REQUEST_FAVORITOS = 3;
	public static final int REQUEST_BARCODE = 4;

	/**
	 * Shared by every instance; gives the yyyy-MM-dd day strings used for the monthly note count
	 * in onCreate.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Util.locale);

	private ItemAdapter itemAdapter;
	/**
	 * Static, so the value outlives this instance and is used as the fallback id when the activity
	 * is recreated. 0 means the sale has no row yet; the first call that must persist creates one
	 * through VendasDB.cadastrar.
	 */
	private static int idVenda;
	private ImageView addProduto;
	private View viewList;
	private EditText codProduto;
	/**
	 * Last percentage typed in the discount dialog, kept as text so the dialog opens prefilled
	 * with it.
	 */
	private String descontoTotal = "";
	private View menuOptions;
	private Dialog dialog;
	/**
	 * Needed by updateItem to find and rebind the visible row of a changed item.
	 */
	private ListView listProdutos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_venda);

		// Listeners are set before any item is reloaded, because addItem writes to the total,
		// count and pay views that this screen holds.
		setListeners();

		// Pay starts disabled; addItem enables it when the list gets its first item.
		setPagarEnabled(false);

		// The adapter starts empty; a reloaded sale fills it one item at a time below.
		itemAdapter = new ItemAdapter(this, new ArrayList<Produto>());
		// After recreation without the extra, the id kept in the saved state (or the static value)
		// is used as the default and the same sale is reloaded.
		if (getIntent().hasExtra(ID_VENDA) || savedInstanceState != null) {
			if (savedInstanceState != null)
				idVenda = savedInstanceState.getInt(ID_VENDA, idVenda);
			// The intent extra, when present, overrides the saved or static id.
			idVenda = getIntent().getIntExtra(ID_VENDA, idVenda);
			VendasDB.Venda venda = VendasDB.obter(idVenda);
			if (venda != null) {
				for (int i = 0; i < venda.itens.size(); i++) {
					VendasDB.VendaItem item = venda.itens.get(i);
					// Each stored item is matched to its current product row; items whose product
					// no longer exists are skipped.
					Cursor cursor = ProdutosDB.obter(item.idProduto);
					if (cursor.moveToFirst()) {
						// Fraction applied to the line total by addItem: negative for a discount,
						// positive for a surcharge, 0 for neither.
						float prc = 0;
						if (item.desconto != 0) {
							// The percent is rebuilt as a fraction of the line total, rounded up at
							// six places so that the adjustment, which addItem truncates to cents,
							// comes back unchanged. Example: a discount of 5 on a total of 50 gives
							// prc -0.1. A discount wins over a surcharge when both are set.
							prc = -new Money(item.desconto).getVal().divide(new Money(
									item.valorTotal).getVal(), 6, RoundingMode.UP).floatValue();
						} else if (item.acrescimo != 0) {
							prc = new Money(item.acrescimo).getVal().divide(new Money(
									item.valorTotal).getVal(), 6, RoundingMode.UP).floatValue();
						}
						// Each reloaded item passes through addItem, so totals, count, stock flags
						// and storage are rebuilt as in normal use.
						onClickAddItem(cursor, prc, item.qtde, true);
					}
					// This cursor was opened here and has been read by onClickAddItem already, so
					// it is closed on every pass.
					cursor.close();
				}
			}
		} else {
			// A new sale with no extra resets the static id so that a previous sale is not reused.
			idVenda = 0;
		}
		
		listProdutos = (ListView) findViewById(R.id.list_produtos);
		listProdutos.setFocusable(false);
		listProdutos.setAdapter(itemAdapter);
		// Touching the sale list dismisses the keyboard.
		listProdutos.setOnTouchListener(touchHideKeyboard);

		// Sem licença ativada, conta as notas emitidas no mês corrente
		if (!Boolean.parseBoolean(ConfiguracoesDB.obter("licen.activated"))) {
			// The range runs from the first to the last day of the current month, as yyyy-MM-dd
			// like DT_EMISSAO; "TXX" sorts after any time of the last day.
			// This runs after the items are reloaded, because adding the first item enables the
			// pay button.
			Calendar dtHoy = Calendar.getInstance();
			dtHoy.set(Calendar.DAY_OF_MONTH, 1);
			String min = sdf.format(dtHoy.getTime());
			dtHoy.clear();
			dtHoy = Calendar.getInstance();
			dtHoy.set(Calendar.DAY_OF_MONTH,
					dtHoy.getActualMaximum(Calendar.DAY_OF_MONTH));
			String max = sdf.format(dtHoy.getTime()) + "TXX";
			// Both regular and contingency notes count toward the limit.
			int notas = NotasFiscaisDB.contar(min, max);
			notas += NotasFiscaisDB.contarContingencias(min, max);
			// With 15 or more notes counted, either branch disables pay and shows the same license
			// message.
			if (notas > 20) {
				findViewById(R.id.btn_pagar).setEnabled(false);
				toastLong("Adquira sua licença para emitir novas notas.");
			} else if (notas >= 15) {
				findViewById(R.id.btn_pagar).setEnabled(false);
				toastLong("Adquira sua licença para emitir novas notas.");
			}
		}
	}

	private void setListeners() {
		// Title-bar menu and title both act as back; the divider areas close the keyboard.
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2_2).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

		findViewById(R.id.titlebar_favoritos).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Handlers in this file only act when oneClick() returns true.
						if (oneClick()) {
							onClickFavoritos();
						}
					}
				});
		findViewById(R.id.titlebar_barcode).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (oneClick()) {
							onClickBarcode();
						}
					}
				});

		menuOptions = findViewById(R.id.menu_options);

		menuOptions = findViewById(R.id.menu_options);
		// Every action in this options menu finishes with options.performClick(), which toggles
		// the menu closed again.
		final View options = findViewById(R.id.btn_opcoes);
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuOptions
						.setVisibility((menuOptions.getVisibility() == View.GONE) ? View.VISIBLE
								: View.GONE);
			}
		});

		findViewById(R.id.btn_desconto).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showDialogDesconto();
					}
				});
		findViewById(R.id.btn_salvar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (oneClick()) {
							// The sale row must exist before its identification can be read; it is
							// created as "DAV" when the ORCAMENTO extra is true, else "PRE".
							if (idVenda == 0) {
								idVenda = VendasDB
										.cadastrar(
												Util.idEmpresa,
												-1,
												(getIntent()
														.getBooleanExtra(
																ORCAMENTO,
																false) ? "DAV"
														: "PRE"));
							}
							String identificacao = VendasDB
									.obterIdentificacao(idVenda);
							// back is false, so saving from this menu keeps the user on this
							// screen.
							showDialogSalvar(identificacao, false);
							options.performClick();
						}
					}
				});
		findViewById(R.id.btn_cancelar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (oneClick()) {
							dialog = new Dialog(VendaActivity.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.dialog_cancelar);
							dialog.findViewById(R.id.dialog_btn_negative)
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													if (oneClick())
														dialog.dismiss();
												}
											});
							dialog.findViewById(R.id.dialog_btn_positive)
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													if (oneClick()) {
														// Items are stored first so the cancelled sale keeps
														// them, then the status becomes "CAN", then
														// super.onBackPressed leaves without running this
														// class's own save-or-ask back logic.
														salvarVenda();
														VendasDB
																.alterarStatus(
																		idVenda,
																		"CAN");
														VendaActivity.super
																.onBackPressed();
													}
												}
											});
							dialog.show();
							options.performClick();
						}
					}
				});
		findViewById(R.id.btn_orcamento).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The budget screen opens only if salvarVenda succeeded; on failure
						// salvarVenda has already shown its error toast.
						if (oneClick() && salvarVenda()) {
				            try {
								// Resets the second screen; any exception, including a null
								// service, is ignored.
								MainActivity.secondScreenService.displayWelcome(null, null, null);
				            } catch (Exception e) {}
							Intent intent = new Intent(VendaActivity.this,
									OrcamentoActivity.class);
							intent.putExtra(ID_VENDA, idVenda);
							// The total is handed over as the exact text shown on screen.
							intent.putExtra(TOTAL_VENDA,
									((TextView) findViewById(R.id.venda_total))
											.getText().toString());
							startActivity(intent);
							options.performClick();
						}
					}
				});

		addProduto = (ImageView) findViewById(R.id.add_produto);
		viewList = findViewById(R.id.view_list_pesquisa);

		final ListView produtoList = (ListView) findViewById(R.id.list_pesquisa);
		// Starts with no cursor; a search result becomes its cursor, and the DESCRICAO column is
		// shown in each row.
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.item_pesquisa, null, new String[] { "DESCRICAO" },
				new int[] { R.id.text1 }, 0);
		produtoList.setAdapter(adapter);
		produtoList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// A product chosen from the search result is added and the search box is cleared.
				onClickAddItem((Cursor) adapterView
						.getItemAtPosition(position), true);
			}
		});

		// The add button and result list stay hidden until a search finds something.
		addProdutoSetEnabled(adapter, false);
		codProduto = ((EditText) findViewById(R.id.cod_produto));
		codProduto.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() == 0) {
					addProdutoSetEnabled(adapter, false);
				} else {
					Cursor cursor = null;
					// All-digit text is looked up as a GTIN or product code, anything else by
					// description. Example: "789" takes the first query, "arroz" the second.
					if (editable.toString().matches("[0-9]+")) {
						cursor = ProdutosDB.obterPorGTINouCodigo(editable
								.toString());
					} else {
						cursor = ProdutosDB.pesquisarPorDescricao(editable
								.toString());
					}
					// A non-empty result replaces the adapter cursor; changeCursor closes the
					// previous one. An empty result is closed here because no adapter owns it.
					if (cursor.getCount() > 0) {
						addProdutoSetEnabled(adapter, true);
						adapter.changeCursor(cursor);
						produtoList.setSelectionAfterHeaderView();
					} else {
						cursor.close();
						addProdutoSetEnabled(adapter, false);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start,
					int before, int count) {
			}
		});
		codProduto
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView,
							int actionId, KeyEvent keyEvent) {
						// Enter, Done and Next act as a tap on the add button, but only while a
						// search has results.
						if (addProduto.isEnabled()
								&& ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
										|| actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)) {
							addProduto.performClick();
						}
						// The action is always consumed, so the keyboard's default handling does
						// not run.
						return true;
					}
				});
		addProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (oneClick()) {
					// Adds the first row of the current search result.
					onClickAddItem((Cursor) produtoList.getItemAtPosition(0),
							true);
				}
			}
		});

		findViewById(R.id.input_type).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Toggles the search box between numeric and text input; the chosen mode
						// is stored in venda.input as "1" for text and "2" for numeric.
						if (codProduto.getInputType() == InputType.TYPE_CLASS_NUMBER) {
							codProduto
									.setInputType(InputType.TYPE_CLASS_TEXT);
							((TextView) view).setText(getResources().getString(
									R.string.input_123));
							ConfiguracoesDB.salvar("venda.input", "1");
						} else {
							codProduto.setInputType(InputType.TYPE_CLASS_NUMBER);
							((TextView) view).setText(getResources().getString(
									R.string.input_abc));
							ConfiguracoesDB.salvar("venda.input", "2");
						}
					}
				});

		findViewById(R.id.btn_pagar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (oneClick()) {
							onClickPagar();
						}
					}
				});

		// Tablet landscape layout shows favorites and a keypad on this screen, so the title-bar
		// favorites button is disabled.
		if (getResources().getBoolean(R.bool.isTabletLand)) {
			// When venda.input is empty it becomes "1", which the check at the end of this method
			// turns into text input.
			if ("".equals(ConfiguracoesDB.obter("venda.input")))
				ConfiguracoesDB.salvar("venda.input", "1");

			findViewById(R.id.titlebar_favoritos).setEnabled(false);

			ListView listFavoritos = (ListView) findViewById(R.id.list_favoritos);
			listFavoritos.setFocusable(false);
			listFavoritos.setAdapter(new SimpleCursorAdapter(getBaseContext(),
					R.layout.item_menu, ProdutosDB.listarFavoritos(),
					new String[] { "DESCRICAO" }, new int[] { R.id.item_menu },
					0));
			listFavoritos.setOnTouchListener(touchHideKeyboard);
			listFavoritos
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							// Favorites are added without clearing the search box.
							onClickAddItem((Cursor) adapterView
									.getItemAtPosition(position), false);
						}
					});

			final View.OnClickListener clickNumero = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each keypad key appends its tag text to the search box.
					codProduto.append((CharSequence) view.getTag());
				}
			};
			findViewById(R.id.btn_1).setOnClickListener(clickNumero);
			findViewById(R.id.btn_2).setOnClickListener(clickNumero);
			findViewById(R.id.btn_3).setOnClickListener(clickNumero);
			findViewById(R.id.btn_4).setOnClickListener(clickNumero);
			findViewById(R.id.btn_5).setOnClickListener(clickNumero);
			findViewById(R.id.btn_6).setOnClickListener(clickNumero);
			findViewById(R.id.btn_7).setOnClickListener(clickNumero);
			findViewById(R.id.btn_8).setOnClickListener(clickNumero);
			findViewById(R.id.btn_9).setOnClickListener(clickNumero);
			findViewById(R.id.btn_0).setOnClickListener(clickNumero);
			findViewById(R.id.btn_backspace).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Sends a delete key press to the search box, which removes the
							// character before the cursor.
							codProduto
									.dispatchKeyEvent(new KeyEvent(
											KeyEvent.ACTION_DOWN,
											KeyEvent.KEYCODE_DEL));
						}
					});
			findViewById(R.id.btn_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// OK adds the first search result only while one exists.
							if (addProduto.isEnabled())
								addProduto.performClick();
						}
					});
		}

		// A stored 1 replays a tap on the input toggle; the default "2" leaves the search box as
		// it is.
		if (Integer.parseInt(ConfiguracoesDB.obter("venda.input", "2")) == 1)
			findViewById(R.id.input_type).performClick();
	}

	/**
	 * Disabling also hides the result list and drops its cursor.
	 */
	public void addProdutoSetEnabled(SimpleCursorAdapter adapter,
			boolean enabled) {
		addProduto.setEnabled(enabled);
		viewList.setVisibility((enabled) ? View.VISIBLE : View.GONE);
		if (!enabled)
			adapter.changeCursor(null);
	}

	/**
	 * Pay only proceeds after a successful save; the payment screen gets the sale id and the
	 * displayed total.
	 */
	public void onClickPagar() {
		if (salvarVenda()) {
			Intent intent = new Intent(this, DocActivity.class);
			intent.putExtra(ID_VENDA, idVenda);
			intent.putExtra(TOTAL_VENDA,
					((TextView) findViewById(R.id.venda_total)).getText()
							.toString());
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// An empty sale is left without creating or saving anything.
		if (itemAdapter.getList().isEmpty()) {
			super.onBackPressed();
		} else {
			if (idVenda == 0) {
				idVenda = VendasDB.cadastrar(Util.idEmpresa, -1, (getIntent()
						.getBooleanExtra(ORCAMENTO, false) ? "DAV" : "PRE"));
			}
			String identificacao = VendasDB.obterIdentificacao(idVenda);
			// A sale with no identification first asks for one; with back true, that dialog either
			// saves and leaves or cancels the sale and leaves.
			if (identificacao.isEmpty()) {
				showDialogSalvar(identificacao, true);
			} else {
				// A sale that already has an identification is saved and left directly.
				salvarVenda();
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onPause() {
        try {
			// Returns the second screen to its welcome view when this screen loses focus; failures
			// are ignored.
			MainActivity.secondScreenService.displayWelcome(null, null, null);
        } catch (Exception e) {}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Any items still listed are stored before the screen goes away.
		if (!itemAdapter.getList().isEmpty()) {
			salvarVenda();
		}
		// The last dialog shown is dismissed so it does not outlive the activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		// On the tablet layout the favorites cursor is released by replacing it with null.
		if (getResources().getBoolean(R.bool.isTabletLand)) {
			((SimpleCursorAdapter) ((ListView) findViewById(R.id.list_favoritos))
					.getAdapter()).changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putInt(ID_VENDA, idVenda);
	}

	/**
	 * Applies one percentage discount to every listed item and recomputes each through updateItem.
	 */
	private void showDialogDesconto() {
		dialog = new Dialog(VendaActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_desconto);

		if (!descontoTotal.equals(""))
			((TextView) dialog.findViewById(R.id.dialog_edit_desc))
					.setText(descontoTotal);

		dialog.findViewById(R.id.dialog_btn_cancelar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((TextView) dialog.findViewById(R.id.dialog_edit_desc))
								.getText();
						String desc = ((TextView) dialog
								.findViewById(R.id.dialog_edit_desc))
								.getText().toString();
						// A blank entry means 0 percent, which removes any discount or surcharge
						// from all items.
						if (desc.trim().length() == 0) {
							desc = "0";
						}

						int maxItem = itemAdapter.getList().size();
						for (int index = 0; maxItem > index; index++) {
							float descAux = Float.parseFloat(desc);
							Produto item = itemAdapter.getItem(index);
							// The percentage becomes a negative fraction, replacing each item's
							// earlier prc. Example: 10 gives prc -0.1, so a line of 2 × 12.50 =
							// 25.00 gets -2.50 added and becomes 22.50.
							item.prc = -(descAux / 100);
							itemAdapter.updateItem(item);
						}
						descontoTotal = desc;
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Asks for the sale identification. With back true the buttons also end the screen: positive
	 * saves with the typed text and leaves, negative stores the items, marks the sale "CAN" and
	 * leaves. The neutral button only closes the dialog.
	 */
	private void showDialogSalvar(String identificacao, final boolean back) {
		dialog = new Dialog(VendaActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_salvar);
		((TextView) dialog.findViewById(R.id.dialog_edit_desc))
				.setText(identificacao);

		dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (oneClick()) {
							// The keyboard is hidden through the focused dialog view before the
							// dialog is dismissed.
							View currentFocus = dialog.getCurrentFocus();
							if (currentFocus != null) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null) {
									imm.hideSoftInputFromWindow(
											currentFocus.getWindowToken(), 0);
								}
							}
							dialog.dismiss();
							if (back) {
								salvarVenda();
								VendasDB.alterarStatus(idVenda, "CAN");
								VendaActivity.super.onBackPressed();
							}
						}
					}
				});
		dialog.findViewById(R.id.dialog_btn_neutral).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (oneClick())
							dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (oneClick()) {
							// An empty identification is not written; see salvarVenda.
							salvarVenda(((TextView) dialog
									.findViewById(R.id.dialog_edit_desc))
									.getText().toString());
							View currentFocus = dialog.getCurrentFocus();
							if (currentFocus != null) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null) {
									imm.hideSoftInputFromWindow(
											currentFocus.getWindowToken(), 0);
								}
							}
							dialog.dismiss();
							if (back) {
								VendaActivity.super.onBackPressed();
							}
						}
					}
				});
		dialog.show();
	}

	/**
	 * Opens the same discount dialog as the options menu.
	 */
	public void clickValor(View view) {
		showDialogDesconto();
	}

	private boolean salvarVenda() {
		return salvarVenda(null);
	}

	/**
	 * Stores the whole list under idVenda. A new sale gets its row created; an existing one has
	 * all its stored items deleted and rewritten, so storage matches the list after each call.
	 * Returns false on any exception, after printing it and showing a toast.
	 */
	private boolean salvarVenda(String identificacao) {
		try {
			if (idVenda == 0) {
				idVenda = VendasDB.cadastrar(Util.idEmpresa, -1,
						(getIntent().getBooleanExtra(ORCAMENTO, false) ? "DAV"
								: "PRE"));
			} else {
				VendasDB.excluirItens(idVenda);
			}
			// Null or empty leaves the stored identification unchanged.
			if (identificacao != null && !identificacao.isEmpty()) {
				VendasDB.atualizarIdentificacao(idVenda, identificacao);
			}
			Venda.adicionarItens(itemAdapter.getList(), idVenda);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			toastLong(R.string.falha_salvar_venda);
			return false;
		}
	}

	public void onClickFavoritos() {
		startActivityForResult(new Intent(this, FavoritosActivity.class),
				REQUEST_FAVORITOS);
	}

	public void onClickBarcode() {
		startActivityForResult(new Intent(this, QRCodeActivity.class),
				REQUEST_BARCODE);
	}

	/**
	 * Adds one unit of the cursor's current row with no discount.
	 */
	public void onClickAddItem(Cursor cursor, boolean limparCodigo) {
		onClickAddItem(cursor, 0, 1, limparCodigo);
	}

	/**
	 * Reads the cursor's current row, so the caller must have positioned it; the cursor is not
	 * closed here. prc is the fraction described in onCreate, qtd the quantity to add.
	 */
	public void onClickAddItem(Cursor cursor, float prc, float qtd,
			boolean limparCodigo) {
		// When UN_PODE_FRACIONAR is 0, both the quantity and the stock below are built with the
		// three-argument Money constructor instead of the one-argument one.
		int podeFracionar = cursor.getInt(cursor
				.getColumnIndex("UN_PODE_FRACIONAR"));

		// The price goes through Float.toString before Money; the unit name is lowercased with
		// Locale.US, and the CFOP comes from the cfop.padrao setting, defaulting to "5102".
		itemAdapter.addItem(new Produto(cursor.getInt(cursor
				.getColumnIndex("_id")), cursor.getString(cursor
				.getColumnIndex("CD_PRODUTO")), cursor
				.getString(cursor.getColumnIndex("GTIN")), cursor
				.getString(cursor.getColumnIndex("DESCRICAO")),
				new Money(Float.toString(cursor.getFloat(cursor
						.getColumnIndex("PRECO_UNITARIO")))),
				cursor.getString(cursor
						.getColumnIndex("UN_DESCRICAO")), cursor
						.getInt(cursor
								.getColumnIndex("ID_UNIDADE_PRODUTO")),
				cursor.getString(cursor.getColumnIndex("NCM")),
				cursor.getString(cursor.getColumnIndex("CEST")),
				new Money(cursor.getString(cursor
						.getColumnIndex("TAXA_ICMS")),
						6),
				new Money(cursor.getString(cursor
						.getColumnIndex("TAXA_PIS")),
						6),
				new Money(cursor.getString(cursor
						.getColumnIndex("TAXA_COFINS")),
						6),
				new Money(cursor.getString(cursor
						.getColumnIndex("TAXA_IPI")),
						6),
				new Money(cursor.getString(cursor
						.getColumnIndex("TAXA_ISSQN")),
						6),
				cursor.getString(cursor.getColumnIndex("CST")),
				cursor.getString(cursor.getColumnIndex("CST_PIS")),
				cursor.getString(cursor
						.getColumnIndex("CST_COFINS")),
				cursor.getString(cursor
						.getColumnIndex("EX_TIPI")),
				cursor.getString(cursor
						.getColumnIndex("TP_SERVICO")),
				(podeFracionar != 0) ? new Money(qtd) : new Money(qtd, 0, 0),
				prc,
				podeFracionar,
				cursor.getString(cursor.getColumnIndex("UN_NOME"))
						.toLowerCase(Locale.US),
				ConfiguracoesDB.obter("cfop.padrao", "5102"),
				(podeFracionar != 0) ? new Money(cursor.getFloat(cursor
						.getColumnIndex("QTDE_ESTOQUE"))) : new Money(cursor
								.getFloat(cursor
										.getColumnIndex("QTDE_ESTOQUE")), 0, 0), false, 0));

		// Only the search box is cleared; the favorites and barcode paths pass false.
		if (limparCodigo)
			((EditText) findViewById(R.id.cod_produto)).setText("");
	}

	/**
	 * Keeps its own itemList as the data for count, items and rows, and keeps the on-screen total,
	 * item count, pay button, second screen and storage in step with every add, delete or update.
	 */
	private class ItemAdapter extends ArrayAdapter<Produto> {
		/**
		 * Separate from the list handed to ArrayAdapter; getCount and getItem read only this list.
		 */
		private final List<Produto> itemList;
		private final Activity context;
		
		ItemAdapter(Activity context, List<Produto> arrayList) {
			super(context, R.layout.item_venda, arrayList);
			// Items from the constructor argument are copied in through addItem, so each goes
			// through the full add path.
			this.itemList = new ArrayList<Produto>();
			this.context = context;
            try {
    			MainActivity.secondScreenService.displayWelcome(null, null, null);
            } catch (Exception e) {}
			for (Produto item : arrayList)
				this.addItem(item);
		}

		@Override
		public int getCount() {
			return this.itemList.size();
		}

		@Override
		public Produto getItem(int index) {
			return this.itemList.get(index);
		}

		public List<Produto> getList() {
			return this.itemList;
		}

		/**
		 * Empties the list and resets the total, count and label texts, disables pay and sends an
		 * empty list with total 0 to the second screen.
		 */
		public void clearList() {
			this.itemList.clear();
			((TextView) this.context.findViewById(R.id.venda_total))
					.setText(getResources().getString(R.string.zerado));
			((TextView) this.context.findViewById(R.id.venda_qtd_itens))
					.setText(getResources().getString(R.string.nenhum));
			((TextView) this.context.findViewById(R.id.venda_txt_itens))
					.setText(R.string.item);
			setPagarEnabled(false);
			updateSecondScreen(0);
			this.notifyDataSetChanged();
		}

		/**
		 * The running total is read back from the total view's text, added to and written again,
		 * so that text must stay parseable by Money.
		 */
		void addItem(Produto item) {
			// Line total = unit price × quantity, plus that product times prc. Example: 3 × 4.00 =
			// 12.00 with prc 0.05 adds 0.60, giving 12.60.
			item.precoTotal = item.precoUnitario.mult(item.qtd);
			item.precoTotal = item.precoTotal.add(new Money(item.precoTotal
					.mult(item.prc).toString()));
			this.itemList.add(item);
			TextView vendaTotal = (TextView) this.context
					.findViewById(R.id.venda_total);
			Money total = new Money(vendaTotal.getText().toString())
					.add(item.precoTotal);
			vendaTotal.setText(total.toString());

			// Stock flags are recomputed over the whole list, because a new line of a listed
			// product changes the running sums.
			checkQtd(itemList);

			TextView vendaQdtItens = (TextView) this.context
					.findViewById(R.id.venda_qtd_itens);
			String qtdItem = vendaQdtItens.getText().toString();
			// The "nenhum" text stands for zero items before the count is increased.
			if (qtdItem.equals(getResources().getString(R.string.nenhum)))
				qtdItem = "0";
			int qtdItens = Integer.parseInt(qtdItem) + 1;
			vendaQdtItens.setText(qtdItens + "");
			TextView vendaTxtItens = (TextView) this.context
					.findViewById(R.id.venda_txt_itens);
			if (qtdItens == 1) {
				vendaTxtItens.setText(R.string.item);
			} else {
				vendaTxtItens.setText(R.string.itens);
			}
			// Only the change from empty to one item turns pay on.
			if (this.itemList.size() == 1)
				setPagarEnabled(true);
			updateSecondScreen(total.toLong());
			// Every add rewrites the stored items of the sale.
			salvarVenda();
			this.notifyDataSetChanged();
		}

		/**
		 * idx is the list position to remove; the passed item's line total is what gets subtracted
		 * from the displayed total.
		 */
		void delItem(int idx, Produto item) {
			this.itemList.remove(idx);
			TextView vendaTotal = (TextView) this.context
					.findViewById(R.id.venda_total);
			Money total = new Money(vendaTotal.getText().toString())
					.add(item.precoTotal.negate());
			vendaTotal.setText(total.toString());

			checkQtd(itemList);

			TextView vendaQdtItens = (TextView) this.context
					.findViewById(R.id.venda_qtd_itens);
			// The count text is a number here because at least one item existed before the
			// removal.
			int qtdItens = Integer
					.parseInt(vendaQdtItens.getText().toString()) - 1;
			// Reaching zero shows "nenhum" again, the text addItem treats as 0.
			vendaQdtItens.setText((qtdItens == 0) ? getResources().getString(
					R.string.nenhum) : qtdItens + "");
			TextView vendaTxtItens = (TextView) this.context
					.findViewById(R.id.venda_txt_itens);
			if (qtdItens == 0 || qtdItens == 1)
				vendaTxtItens.setText(R.string.item);
			else
				vendaTxtItens.setText(R.string.itens);
			// Removing the last item turns pay off.
			if (this.itemList.size() == 0)
				setPagarEnabled(false);
			updateSecondScreen(total.toLong());
			salvarVenda();
			this.notifyDataSetChanged();
		}

		/**
		 * Puts the item returned by the product screen at idx and applies its totals.
		 */
		void setItem(int idx, Produto item) {
			this.itemList.set(idx, item);
			updateItem(item);
		}

		void updateItem(Produto item) {
			// The item's previous line total is kept so the displayed total changes only by the
			// difference.
			Money old = item.precoTotal;
			item.precoTotal = item.precoUnitario.mult(item.qtd);
			item.precoTotal = item.precoTotal.add(new Money(item.precoTotal
					.mult(item.prc).toString()));
			TextView vendaTotal = (TextView) this.context
					.findViewById(R.id.venda_total);
			// Example: a line going from 10.00 to 15.00 adds 5.00 to the displayed total.
			Money total = new Money(vendaTotal.getText().toString())
					.add(old.negate().add(item.precoTotal));
			vendaTotal.setText(total.toString());

			checkQtd(itemList);

			this.notifyDataSetChanged();
			// Besides notifyDataSetChanged, the visible row holding this very object, matched by
			// identity, is rebound at once through getView.
			int firstListItemPosition = listProdutos.getFirstVisiblePosition();
			int lastListItemPosition = listProdutos.getLastVisiblePosition();
			for (int position = firstListItemPosition; position <= lastListItemPosition; position++) {
				Object produto = listProdutos.getItemAtPosition(position);
				if (item == produto) {
					View itemView = listProdutos.getChildAt(position
							- firstListItemPosition);
					getView(position, itemView, listProdutos);
					break;
				}
			}
			updateSecondScreen(total.toLong());
			salvarVenda();
		}
		
		/**
		 * The second screen gets each item's name, unit price and quantity plus the given total,
		 * in BRL. It is skipped when the service is null; a RemoteException is ignored.
		 */
		void updateSecondScreen(long mony) {
			List<OrderItem> items = new ArrayList<OrderItem>();
			for (Produto item : itemList) {
				OrderItem itemx = new OrderItem();
				itemx.setName(item.descricao);
				itemx.setUnitPrice(item.precoUnitario.toLong());
				itemx.setQuantity(item.qtd.toFloat());
				items.add(itemx);
			}
			try {
	            if (MainActivity.secondScreenService != null) {
	                MainActivity.secondScreenService.showItem(items, mony, "BRL");
	            }
	        } catch (RemoteException e) {
	        }
		}

		/**
		 * Opens the product screen with the position and item; its answer comes back in
		 * onActivityResult as REQUEST_ITEM.
		 */
		void menuItem(int idx, Produto item) {
			Intent intent = new Intent(this.context, ProdutoActivity.class);
			intent.putExtra(IDX_ITEM, idx);
			intent.putExtra(ITEM, item);
			startActivityForResult(intent, REQUEST_ITEM);
		}

		/**
		 * The row position serves as the item id.
		 */
		@Override
		public long getItemId(int index) {
			return index;
		}

		/**
		 * Listeners are attached only when a row is inflated; they read viewHolder.item and
		 * viewHolder.position, which every call rebinds, so a recycled row acts on the item it now
		 * shows.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			class ViewHolder {
				protected Produto item;
				protected int position;
				TextView itemId, itemNome, itemPreco, itemQtd, itemTotal,
						itemQtde, itemCfop;
				ImageView itemVendaMenos, itemVendaMais;
			}
			
			final ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = this.context.getLayoutInflater();
				convertView = inflater.inflate(R.layout.item_venda, parent,
						false);
				viewHolder = new ViewHolder();
				viewHolder.itemId = (TextView) convertView
						.findViewById(R.id.item_venda_id);
				viewHolder.itemNome = (TextView) convertView
						.findViewById(R.id.item_venda_nome);
				viewHolder.itemPreco = (TextView) convertView
						.findViewById(R.id.item_venda_preco);
				viewHolder.itemQtd = (TextView) convertView
						.findViewById(R.id.item_venda_qtd);
				viewHolder.itemTotal = (TextView) convertView
						.findViewById(R.id.item_venda_total);
				viewHolder.itemQtde = (TextView) convertView
						.findViewById(R.id.item_venda_qtdeEstoque);
				viewHolder.itemCfop = (TextView) convertView
						.findViewById(R.id.item_venda_cfop);
				convertView.setTag(viewHolder);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (oneClick())
							menuItem(viewHolder.position, viewHolder.item);
					}
				});
				viewHolder.itemVendaMenos = (ImageView) convertView
						.findViewById(R.id.item_venda_menos);
				viewHolder.itemVendaMenos
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Produto item = viewHolder.item;
								// The minus button only lowers a quantity of 2 or more, so it
								// never goes below 1, and it disables itself under 2.
								if (item.qtd.compareTo(2.0F) >= 0) {
									item.qtd = item.qtd.add(-1L);
									updateItem(item);
									if (item.qtd.compareTo(2.0F) < 0)
										view.setEnabled(false);
								}
							}
						});
				viewHolder.itemVendaMenos
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// A long press starts repeated decrements on this item, with
								// increment turned off.
								currentItem = viewHolder.item;
								autoIncrement = false;
								autoDecrement = true;
								autoUpdateHandler.post(new AutoUpdater());
								return true;
							}
						});
				viewHolder.itemVendaMenos
						.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								Produto item = viewHolder.item;
								// Any event other than ACTION_DOWN, moves and the release
								// included, stops the repeat. Returning false lets click and
								// long-click handling continue.
								if ((event.getAction() != MotionEvent.ACTION_DOWN)
										&& autoDecrement) {
									autoDecrement = false;
								}
								if (item.qtd.compareTo(2.0F) < 0)
									v.setEnabled(false);
								return false;
							}
						});

				viewHolder.itemVendaMais = (ImageView) convertView
						.findViewById(R.id.item_venda_mais);
				viewHolder.itemVendaMais
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Produto item = viewHolder.item;
								item.qtd = item.qtd.add(1L);
								updateItem(item);
								// Reaching 2 re-enables the minus button.
								if (item.qtd.compareTo(2.0F) >= 0)
									if (!viewHolder.itemVendaMenos.isEnabled())
										viewHolder.itemVendaMenos
												.setEnabled(true);
							}
						});
				viewHolder.itemVendaMais
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// A long press starts repeated increments on this item.
								currentItem = viewHolder.item;
								autoIncrement = true;
								autoDecrement = false;
								autoUpdateHandler.post(new AutoUpdater());
								return true;
							}
						});
				viewHolder.itemVendaMais
						.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								Produto item = viewHolder.item;
								if ((event.getAction() != MotionEvent.ACTION_DOWN)
										&& autoIncrement) {
									autoIncrement = false;
								}
								// Touching plus re-enables minus once the quantity is 2 or more.
								if (item.qtd.compareTo(2.0F) >= 0)
									if (!viewHolder.itemVendaMenos.isEnabled())
										viewHolder.itemVendaMenos
												.setEnabled(true);
								return false;
							}
						});
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Produto item = getItem(position);
			if (item != null) {
				// Rows are numbered from 1.
				String itemId = Integer.toString(position + 1);
				String qtdUnidade = item.qtd.toString() + " "
						+ item.unidade;
				viewHolder.position = position;
				viewHolder.item = item;
				viewHolder.itemId.setText(itemId);
				viewHolder.itemNome.setText(item.descricao);
				viewHolder.itemPreco.setText(item.precoUnitario.toString());
				viewHolder.itemQtd.setText(qtdUnidade);
				viewHolder.itemTotal.setText(item.precoTotal.toString());
				// Lines flagged by checkQtd show their quantity in red.
				if (item.qtdIndisponivel)
					viewHolder.itemQtd.setTextColor(getColorById(R.color.button_red));
				else
					viewHolder.itemQtd.setTextColor(getColorById(R.color.default_index));
				
				viewHolder.itemQtde.setText("Disponível: " + item.qtdEstoque);
				viewHolder.itemCfop.setText("CFOP " + item.cfop);
				// The minus button is enabled only for quantities of 2 or more, the same rule its
				// listeners follow.
				if (item.qtd.compareTo(2.0F) < 0) {
					viewHolder.itemVendaMenos.setEnabled(false);
				} else {
					viewHolder.itemVendaMenos.setEnabled(true);
				}
			}
			return convertView;
		}

		/**
		 * Created on the thread that builds the adapter, the UI thread in onCreate, so AutoUpdater
		 * runs there and can touch views.
		 */
		private Handler autoUpdateHandler = new Handler();
		/**
		 * Item being repeated; one long press at a time drives either the increment or the
		 * decrement.
		 */
		private Produto currentItem;
		/**
		 * Milliseconds between repeated steps; each step goes through updateItem and so also saves
		 * the sale.
		 */
		private static final int AUTO_UPDATER_DELAY = 20;
		private boolean autoIncrement = false;
		private boolean autoDecrement = false;

		// Repete o incremento/decremento enquanto o botão fica pressionado
		private class AutoUpdater implements Runnable {
			/**
			 * Each run performs one step and schedules a fresh AutoUpdater.
			 */
			@Override
			public void run() {
				// The updater reposts itself while a flag is set and stops once the touch listener
				// clears both flags. Decrement stops by itself at quantity 1.
				if (autoIncrement) {
					// Increment has no upper bound and goes on until the touch listener clears the
					// flag.
					currentItem.qtd = currentItem.qtd.add(1L);
					updateItem(currentItem);
					autoUpdateHandler.postDelayed(new AutoUpdater(),
							AUTO_UPDATER_DELAY);
				} else if (autoDecrement) {
					if (currentItem.qtd.compareTo(2.0F) >= 0) {
						currentItem.qtd = currentItem.qtd.add(-1L);
						updateItem(currentItem);
						autoUpdateHandler.postDelayed(new AutoUpdater(),
								AUTO_UPDATER_DELAY);
					} else {
						// Clearing the flag stops the decrement without waiting for the touch to
						// end.
						autoDecrement = false;
					}
				}
			}
		}
	}
	
	// Marca os itens cuja quantidade somada por produto excede o estoque
	private void checkQtd(List<Produto> itens)
	{
		// For each product's first line, the line is flagged when its own quantity exceeds that
		// line's stock. Each later line of the same product gets the running sum of quantities and
		// is flagged when the sum exceeds that stock. Later lines are then skipped in the outer
		// loop. Example: stock 5 with lines of 3, 2 and 1 gives sums 3, 5 and 6, so only the third
		// line is flagged.
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < itens.size(); i++) {
			Produto item = itens.get(i);
			float itemQtd = item.qtd.toFloat();
			float totalQtd = item.qtdEstoque.toFloat();
			float soma = 0;
			soma += itemQtd;
			// A product id enters ids only once a second line of it has been found, and only such
			// later lines are skipped here.
			if (ids.contains(item.idProduto)) continue;
			item.somaQtde = soma;
			if(itemQtd > totalQtd) {
				item.qtdIndisponivel = true;
			}
			else {
				if (item.qtdIndisponivel) {
					item.qtdIndisponivel = false;
				}
			}
			
			// Only lines after the current one are scanned, so the running sum follows list order.
			for (int j = i + 1; j < itens.size(); j++) {
				Produto item2 = itens.get(j);
				if (item.idProduto == item2.idProduto) {
					if (!ids.contains(item.idProduto)) {
						ids.add(item.idProduto);
					}
					soma += item2.qtd.toFloat();
					item2.somaQtde = soma;
					if (soma > totalQtd) {
						item2.qtdIndisponivel = true;
					} else {
						if (item2.qtdIndisponivel) {
							item2.qtdIndisponivel = false;
						}
					}
				}
			}
			
		}
	}

	/**
	 * The div2_2 view is shown exactly while pay is disabled.
	 */
	private void setPagarEnabled(boolean enabled) {
		findViewById(R.id.div2_2).setVisibility((enabled) ? View.GONE
				: View.VISIBLE);
		findViewById(R.id.btn_pagar).setEnabled(enabled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results from the product, favorites and barcode screens into the adapter.
		switch (requestCode) {
		case (REQUEST_ITEM):
			if (resultCode == Activity.RESULT_OK) {
				int idx = data.getExtras().getInt(IDX_ITEM);
				// Both result codes carry the position and the item as extras.
				Produto item = (Produto) data.getExtras().getParcelable(ITEM);
				itemAdapter.setItem(idx, item);
			} else if (resultCode == RESULT_DELETE_ITEM) {
				int idx = data.getExtras().getInt(IDX_ITEM);
				Produto item = (Produto) data.getExtras().getParcelable(ITEM);
				itemAdapter.delItem(idx, item);
			}
			break;
		case (REQUEST_FAVORITOS):
			if (resultCode == Activity.RESULT_OK) {
				Parcelable[] produtos = data.getExtras().getParcelableArray(
						ITEM);
				if (produtos != null) {
					// Each chosen favorite goes straight into addItem, so the search box is left
					// as it is.
					for (Parcelable parcelable : produtos)
						itemAdapter.addItem((Produto) parcelable);
				}
			}
			break;
		case (REQUEST_BARCODE):
			if (resultCode == Activity.RESULT_OK) {
				// The scanned text is looked up like an all-digit search, as a GTIN or product
				// code.
				String code = data.getExtras().getString(
						"br.com.melsatix.QRDATA");
				Cursor cursor = ProdutosDB.obterPorGTINouCodigo(code);
				if (cursor.moveToFirst()) {
					// The first match is added with the search box left untouched; the cursor is
					// closed right after, because onClickAddItem has already read it.
					onClickAddItem(cursor, false);
				} else {
					toastLong(R.string.produto_nao_encontrado);
				}
				cursor.close();
			} else if (data != null) {
				// On a result other than OK, the same extra is shown to the user as a message.
				toastLong(data.getExtras().getString("br.com.melsatix.QRDATA"));
			}
			break;
		default:
			break;
		}
	}
}
