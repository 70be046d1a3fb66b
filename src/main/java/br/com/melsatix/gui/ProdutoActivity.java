/*
 * Edits one sale line item passed in through the "IDX_ITEM" and "ITEM" intent extras: its unit
 * price, quantity, percentage discount or surcharge, and CFOP code. Text watchers on the price,
 * quantity and percentage fields reformat what is typed and recompute the total and discount
 * labels, each feeding the next. Plus and minus buttons step the values, and a long press keeps
 * stepping through a self-reposting Runnable until a later touch event clears its flag. Back
 * writes the displayed values into the item and returns it with RESULT_OK; confirming removal
 * returns it with VendaActivity.RESULT_DELETE_ITEM instead.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Money;

import java.util.Arrays;
import java.util.List;

public class ProdutoActivity extends ActivityDefault {
    /**
     * Delay in milliseconds between repeated steps while a plus or minus button is held down.
     */
    private static final int AUTO_UPDATER_DELAY = 20;
    private Dialog dialog;
    private Cursor cfopCursor;
    private int index;
    private Produto item;
    /**
     * Quantity as received, restored on back when the screen ends with a zero total.
     */
    private Money qtdOriginal;
    /**
     * An empty filter array, so setFilters in the watchers leaves each Editable with no input
     * filters.
     */
    private static InputFilter[] inputFilters = new InputFilter[0];
    private Handler autoUpdateHandler = new Handler();
    /**
     * These four flags are set by long presses and cleared by later touch events or limits; the
     * auto-updaters check them on every run to decide whether to step again.
     */
    private boolean qtdAutoIncrement = false;
    private boolean qtdAutoDecrement = false;
    private boolean prcAutoIncrement = false;
    private boolean prcAutoDecrement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produto);

        index = getIntent().getExtras().getInt("IDX_ITEM");
        item = getIntent().getExtras().getParcelable("ITEM");
        qtdOriginal = item.qtd;
        // Takes this item's own quantity out of somaQtde, so the stock check in the quantity
        // watcher, which adds the edited item.qtd back, counts it only once.
        item.somaQtde -= item.qtd.toFloat();

        setListeners();
    }

    @Override
    public void onBackPressed() {
        // The total shows the zero string whenever price or quantity is empty or all zeros; only a
        // nonzero total is read back into the item.
        if (!((TextView)findViewById(R.id.total_valor)).getText().toString().equals(getResources().getString(R.string.zerado))) {
            item.precoUnitario = new Money(((TextView)findViewById(R.id.item_valor)).getText().toString());
            // Whole-unit items (podeFracionar == 0) are parsed with the same three-argument Money
            // form the quantity watcher uses.
            item.qtd = item.podeFracionar == 0 ? new Money(((TextView)findViewById(R.id.quantidade_valor)).getText().toString(), 0, 0) : new Money(((TextView)findViewById(R.id.quantidade_valor)).getText().toString());

            String p = ((EditText)findViewById(R.id.porcentagem_valor)).getText().toString();
            if (p.equals("")) p = "0";
            // The field holds a whole percent, so "15" becomes 0.15 and an empty field becomes 0.
            item.prc = Float.parseFloat(p) / 100;
            // btn_acrescimo is enabled exactly when discount mode is selected, so a discount is
            // stored as a negative prc and a surcharge as a positive one.
            if (findViewById(R.id.btn_acrescimo).isEnabled()) {
                item.prc = -item.prc;
            }
        } else {
            // The quantity watcher has already set item.qtd to zero.
            item.qtd = qtdOriginal;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("IDX_ITEM",index);
        returnIntent.putExtra("ITEM", item);
        setResult(RESULT_OK,returnIntent);
        finish();
        super.onBackPressed();
    }

    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnTouchListener(touchHideKeyboard);
        findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

        ((TextView)findViewById(R.id.item_nome)).setText(item.descricao);
        ((TextView)findViewById(R.id.qtde_estoque)).setText("Disponível: " + item.qtdEstoque);
        ((TextView)findViewById(R.id.quantidade)).setText(getResources().getString(R.string.quantidade) + " (" + item.unidade + ")");

        final EditText itemValor         = (EditText)findViewById(R.id.item_valor);
        final EditText quantidadeValor   = (EditText)findViewById(R.id.quantidade_valor);
        final EditText porcentagemValor  = (EditText)findViewById(R.id.porcentagem_valor);
        final ImageView qtdMenos =         (ImageView)findViewById(R.id.btn_qtd_menos);
        final ImageView qtdMais =          (ImageView)findViewById(R.id.btn_qtd_mais);
        final ImageView prcMenos =         (ImageView)findViewById(R.id.btn_prc_menos);
        final ImageView prcMais =          (ImageView)findViewById(R.id.btn_prc_mais);
        final TextView  btnDesconto =      (TextView) findViewById(R.id.btn_desconto);
        final TextView  btnAcrescimo =     (TextView) findViewById(R.id.btn_acrescimo);
        final List<TextView> descontos =   Arrays.asList((TextView)findViewById(R.id.btn_desconto0),
                                                         (TextView)findViewById(R.id.btn_desconto1),
                                                         (TextView)findViewById(R.id.btn_desconto2),
                                                         (TextView)findViewById(R.id.btn_desconto3));
        porcentagemValor.setText("");

        // força o foco em edittexts quando um toque na tela é recebido
        View.OnTouchListener touchFocus = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch itself after focus is
                // allowed.
                v.setFocusableInTouchMode(true);
                v.performClick();
                return false;
            }
        };
        itemValor.setOnTouchListener(touchFocus);
        quantidadeValor.setOnTouchListener(touchFocus);
        porcentagemValor.setOnTouchListener(touchFocus);

        itemValor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                String str;
                // The watcher detaches itself while rewriting the text, otherwise s.replace would
                // call afterTextChanged again recursively; it is re-added at the end.
                itemValor.removeTextChangedListener(this);
                s.setFilters(inputFilters);
                // Keeps only digits and prefixes "0", so the typed digits are read as cents:
                // typing 1234 gives "01234".
                str = "0" + s.toString().replaceAll("[.,]", "").replaceAll("[\\D]", "");

                // Empty or all-zero input clears the field and zeroes both the total and discount
                // labels.
                if (str.matches("0+")) {
                    s.replace(0, s.length(), "");
                    ((TextView)findViewById(R.id.total_valor)).setText(getResources().getString(R.string.zerado));
                    ((TextView)findViewById(R.id.desconto_valor)).setText(getResources().getString(R.string.zerado));
                } else {
                    // A nonzero digit plus the leading "0" guarantees k >= 2, so the substrings
                    // are valid; "01234" becomes "012,34" and "05" becomes ",05".
                    int k = str.length();
                    str = str.substring(0, k - 2) + "," + str.substring(k - 2, k);
                    Money m = new Money(str);
                    String label = m.toString();
                    s.replace(0, s.length(), label);
                    // Moves the cursor to the end so further typing appends digits.
                    itemValor.setSelection(label.length());

                    str = quantidadeValor.getText().toString();
                    if (!str.equals("")) {
                        ((TextView) findViewById(R.id.total_valor)).setText(m.mult(new Money(str)).toString());
                        str = porcentagemValor.getText().toString();
                        // Setting the percentage text to itself fires the percentage watcher,
                        // which recomputes the discount from the new total.
                        porcentagemValor.setText(str);
                    }
                }
                itemValor.addTextChangedListener(this);
            }
        });
        // Fields are filled in order price, quantity, percentage; each assignment fires its
        // watcher, and each later watcher reads the fields already set, so the total and discount
        // are computed by the time the percentage is set.
        itemValor.setText(item.precoUnitario.toString());
        itemValor.setSelection(itemValor.getText().length());

        quantidadeValor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                quantidadeValor.removeTextChangedListener(this);
                s.setFilters(inputFilters);
                // Same digit cleaning as the price field.
                String str = "0" + s.toString().replaceAll("[.,]", "").replaceAll("[\\D]", "");

                if (str.matches("0+")) {
                    // A zero quantity is stored on the item here; onBackPressed restores
                    // qtdOriginal in that case.
                    if (item.podeFracionar == 0) item.qtd = new Money("0", 0, 0);
                    else item.qtd = new Money("0");
                    s.replace(0, s.length(), "");
                    ((TextView)findViewById(R.id.total_valor)).setText(getResources().getString(R.string.zerado));
                    ((TextView) findViewById(R.id.desconto_valor)).setText(getResources().getString(R.string.zerado));
                    qtdMenos.setEnabled(false);
                } else {
                    // Whole-unit items take the digits as an integer count; others are read as two
                    // decimals the same way as the price, so "0250" becomes "02,50".
                    if (item.podeFracionar == 0) item.qtd = new Money(str, 0, 0);
                    else {
                        int k = str.length();
                        str = str.substring(0, k - 2) + "," + str.substring(k - 2, k);
                        item.qtd = new Money(str);
                    }
                    String label = item.qtd.toString();
                    s.replace(0, s.length(), label);
                    quantidadeValor.setSelection(label.length());

                    // Below 2 the minus button is disabled, matching qtdDecrement, which only
                    // steps while qtd is above 1; clearing qtdAutoDecrement also stops a held
                    // minus button at that point.
                    if (item.qtd.compareTo(2.0f) < 0) {
                        qtdMenos.setEnabled(false);
                        qtdAutoDecrement = false;
                    } else if (!qtdMenos.isEnabled()) qtdMenos.setEnabled(true);

                    str = itemValor.getText().toString();
                    if (!str.equals("")) {
                        Money m = new Money(str);
                        ((TextView)findViewById(R.id.total_valor)).setText(m.mult(item.qtd).toString());
                        str = porcentagemValor.getText().toString();
                        porcentagemValor.setText(str);
                    }
                }
                quantidadeValor.addTextChangedListener(this);
                // Colors the quantity red when it plus somaQtde exceeds the stock; this also runs
                // in the zero branch, with qtd at zero.
                if (item.qtd.toFloat() + item.somaQtde > item.qtdEstoque.toFloat()) {
                    quantidadeValor.setTextColor(getColorById(R.color.button_red));
                } else {
                    quantidadeValor.setTextColor(getColorById(R.color.default_index));
                }
            }
        });
        // Fires the quantity watcher, which formats the text, sets the minus button state and
        // computes the initial total.
        quantidadeValor.setText(item.qtd.toString());

        qtdMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qtdDecrement();
            }
        });
        qtdMenos.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                qtdAutoDecrement = true;
                qtdAutoIncrement = false;
                // post runs the first step at once; each run then reposts itself while the flag
                // stays set.
                autoUpdateHandler.post(new QtdAutoUpdater());
                return true;
            }
        });
        qtdMenos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                requestFocusHideKeyboard(v);
                // Any event other than ACTION_DOWN, including moves and the release, stops the
                // repeat; returning false keeps click and long-click detection working.
                if (event.getAction() != MotionEvent.ACTION_DOWN && qtdAutoDecrement) qtdAutoDecrement = false;
                return false;
            }
        });
        qtdMais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qtdIncrement();
            }
        });
        qtdMais.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                qtdAutoIncrement = true;
                qtdAutoDecrement = false;
                autoUpdateHandler.post(new QtdAutoUpdater());
                return true;
            }
        });
        qtdMais.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                requestFocusHideKeyboard(v);
                if (event.getAction() != MotionEvent.ACTION_DOWN && qtdAutoIncrement) qtdAutoIncrement = false;
                return false;
            }
        });

        porcentagemValor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before the change, re-enables the preset button whose label without its last
                // character matches the old text, or the "0" preset if the old text was empty.
                String str = s.toString();
                for (int i = 0; i < descontos.size(); ++i) {
                    String d = descontos.get(i).getText().toString();
                    d = d.substring(0, d.length() - 1);
                    if (d.equals(str) || (d.equals("0") && str.equals(""))) {
                        descontos.get(i).setEnabled(true);
                    }
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                porcentagemValor.removeTextChangedListener(this);
                s.setFilters(inputFilters);
                String str = s.toString();

                // After the change, disables the preset matching the new text, so the preset equal
                // to the current value is always the disabled one.
                for (int i = 0; i < descontos.size(); ++i) {
                    String d = descontos.get(i).getText().toString();
                    d = d.substring(0, d.length() - 1);
                    if (d.equals(str) || (d.equals("0") && str.equals(""))) {
                        descontos.get(i).setEnabled(false);
                    }
                }

                // Empty or all zeros clears the field; clearing prcAutoDecrement here stops a held
                // minus button once it reaches 0.
                if (str.matches("0*")) {
                    s.replace(0, s.length(), "");
                    ((TextView) findViewById(R.id.desconto_valor)).setText(getResources().getString(R.string.zerado));
                    prcMenos.setEnabled(false);
                    prcAutoDecrement = false;
                } else {
                    if (!prcMenos.isEnabled()) prcMenos.setEnabled(true);

                    str = ((TextView) findViewById(R.id.total_valor)).getText().toString();
                    if (!str.equals(getResources().getString(R.string.zerado))) {
                        Money m1 = new Money(str);
                        // Discount is total times percent / 100, so a 200,00 total with "15" gives
                        // a discount of 30,00.
                        float p1 = Float.parseFloat(s.toString()) / 100;
                        m1 = m1.mult(p1);
                        str = m1.toString();
                        ((TextView) findViewById(R.id.desconto_valor)).setText(str);
                    }
                }
                porcentagemValor.addTextChangedListener(this);
            }
        });
        // Only the magnitude is shown: prc of -0.15 displays "15"; the sign is shown by the
        // discount or surcharge button chosen below.
        porcentagemValor.setText("" + Math.abs((int)(item.prc * 100.0f)));

        prcMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prcDecrement();
            }
        });
        prcMenos.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                prcAutoDecrement = true;
                prcAutoIncrement = false;
                autoUpdateHandler.post(new PrcAutoUpdater());
                return true;
            }
        });
        prcMenos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                requestFocusHideKeyboard(v);
                if (event.getAction() != MotionEvent.ACTION_DOWN && prcAutoDecrement) prcAutoDecrement = false;
                return false;
            }
        });
        prcMais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prcIncrement();
            }
        });
        prcMais.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                prcAutoIncrement = true;
                prcAutoDecrement = false;
                autoUpdateHandler.post(new PrcAutoUpdater());
                return true;
            }
        });
        prcMais.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                requestFocusHideKeyboard(v);
                if (event.getAction() != MotionEvent.ACTION_DOWN && prcAutoIncrement) prcAutoIncrement = false;
                return false;
            }
        });

        btnDesconto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFocusHideKeyboard(v);
                // The two buttons act as a toggle: the disabled one marks the selected mode, and
                // the label above the percentage shows its name.
                btnDesconto.setEnabled(false);
                btnAcrescimo.setEnabled(true);
                ((TextView)findViewById(R.id.desconto)).setText(getResources().getString(R.string.desconto));
            }
        });
        btnAcrescimo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFocusHideKeyboard(v);
                btnAcrescimo.setEnabled(false);
                btnDesconto.setEnabled(true);
                ((TextView)findViewById(R.id.desconto)).setText(getResources().getString(R.string.acrescimo));
            }
        });
        // A zero or negative prc opens in discount mode, a positive one in surcharge mode,
        // matching the sign rule in onBackPressed.
        if (item.prc <= 0.0f) btnDesconto.performClick();
        else btnAcrescimo.performClick();

        for (int i = 0; i < descontos.size(); ++i) {
            descontos.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = ((TextView)v).getText().toString();
                    // Uses the preset label minus its last character as the percentage; the
                    // watcher then updates the discount and the preset states.
                    porcentagemValor.setText(str.substring(0, str.length() - 1));
                    porcentagemValor.requestFocus();
                }
            });
        }

        Spinner spinner = (Spinner)findViewById(R.id.cfop_spinner);
        Cursor c = VendasDB.listarCfop(true);
        // With no CFOP rows the label and spinner are hidden and the cursor is closed here, since
        // no adapter holds it.
        if (c.getCount() != 0) {
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                                                                  R.layout.item_spinner,
                                                                  c,
                                                                  new String[] { "CODIGO_DESCRICAO" },
                                                                  new int[] { R.id.text1 },
                                                                  0);
            spinner.setAdapter(adapter);
            // Kept so onDestroy can close the cursor the adapter reads from.
            cfopCursor = c;

            String cfop = ConfiguracoesDB.obter("cfop.padrao");
            // Falls back to the first row when no row's _id matches the configured default.
            spinner.setSelection(0);
            for (int i = 0; i < spinner.getCount(); ++i) {
                c = (Cursor) spinner.getItemAtPosition(i);
                if (c.getString(c.getColumnIndex("_id")).equals(cfop)) {
                    spinner.setSelection(i);
                    break;
                }
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Cursor c = (Cursor) parent.getItemAtPosition(position);
                    // The selected row's _id becomes the item's CFOP code.
                    item.cfop = c.getString(c.getColumnIndex("_id"));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        } else {
            findViewById(R.id.cfop).setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            c.close();
        }

        findViewById(R.id.btn_remover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) onClickRemover();
            }
        });
    }

    private void onClickRemover() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    Intent returnIntent = new Intent();
                    // Sends back the same index and item extras as onBackPressed, using
                    // VendaActivity's key constants.
                    returnIntent.putExtra(VendaActivity.IDX_ITEM, index);
                    returnIntent.putExtra(VendaActivity.ITEM, item);
                    // RESULT_DELETE_ITEM, not RESULT_OK, marks the returned item for removal.
                    setResult(VendaActivity.RESULT_DELETE_ITEM, returnIntent);
                    finish();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps an open confirmation from outliving its activity
        // window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (cfopCursor != null) {
            cfopCursor.close();
            cfopCursor = null;
        }
    }

    private void qtdIncrement() {
        EditText qtd = (EditText)findViewById(R.id.quantidade_valor);
        // Adds one whole unit; setting the text runs the quantity watcher, which reparses the
        // formatted text back into item.qtd.
        item.qtd = item.qtd.add(1L);
        qtd.setText(item.qtd.toString());
        qtd.setSelection(qtd.getText().length());
    }

    private void qtdDecrement() {
        EditText qtd = (EditText)findViewById(R.id.quantidade_valor);
        // Steps down only while qtd is above 1, so the button never takes the quantity below 1.
        if (item.qtd.compareTo(1.0f) > 0) {
            item.qtd = item.qtd.add(-1L);
            qtd.setText(item.qtd.toString());
            qtd.setSelection(qtd.getText().length());
        }
    }

    private void prcIncrement() {
        EditText prc = (EditText)findViewById(R.id.porcentagem_valor);
        String str = prc.getText().toString();
        // An empty field counts as 0, so the first press gives "1".
        if (str.equals("")) str = "0";
        prc.setText("" + (Long.parseLong(str) + 1));
        prc.setSelection(prc.getText().length());
    }

    private void prcDecrement() {
        EditText prc = (EditText)findViewById(R.id.porcentagem_valor);
        String str = prc.getText().toString();
        long p = Long.parseLong(str);
        // Stops at 0; when 1 steps to "0", the watcher clears the field and disables the minus
        // button.
        if (p > 0) {
            prc.setText("" + (p - 1));
            prc.setSelection(prc.getText().length());
        }
    }

    /**
     * Each run performs one step and posts a fresh instance after AUTO_UPDATER_DELAY while its
     * flag is still set, so a cleared flag ends the loop on the next run.
     */
    private class PrcAutoUpdater implements Runnable {
        @Override
        public void run() {
            if (prcAutoIncrement) {
                prcIncrement();
                autoUpdateHandler.postDelayed(new PrcAutoUpdater(), AUTO_UPDATER_DELAY);
            } else if (prcAutoDecrement) {
                prcDecrement();
                autoUpdateHandler.postDelayed(new PrcAutoUpdater(), AUTO_UPDATER_DELAY);
            }
        }
    }

    /**
     * Same repeat loop as PrcAutoUpdater, driven by the quantity flags; the quantity watcher
     * clears qtdAutoDecrement below 2, ending a held decrement there.
     */
    private class QtdAutoUpdater implements Runnable {
        @Override
        public void run() {
            if (qtdAutoIncrement) {
                qtdIncrement();
                autoUpdateHandler.postDelayed(new QtdAutoUpdater(), AUTO_UPDATER_DELAY);
            } else if (qtdAutoDecrement) {
                qtdDecrement();
                autoUpdateHandler.postDelayed(new QtdAutoUpdater(), AUTO_UPDATER_DELAY);
            }
        }
    }
}
