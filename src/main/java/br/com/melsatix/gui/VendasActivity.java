/*
 * Shows a horizontal bar chart of payment totals in four groups (card, cash, cheque and PIX), with
 * the payment count in each legend label and a grand total below the chart. onCreate loads
 * payments with no date bounds and builds the chart, then setListeners wires the period shortcuts,
 * the start and end date fields and the date picker. Any change to either date field's text fires
 * changeCursor, which turns the dd/MM/yyyy fields into query bounds, re-reads payments and
 * replaces the chart data. DatePickerFragment writes the picked or cleared date back into the
 * activity's fields and rebuilds the summary label, and MoneyFormatter formats the money values
 * shown.
 */
package br.com.melsatix.gui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.Util;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class VendasActivity extends ActivityDefault {

    /**
     * Shared by the activity and the static DatePickerFragment; every date field on this screen
     * holds text in this dd/MM/yyyy form, which showDatePickerDialog and changeCursor later slice
     * by fixed character positions.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Util.locale);

    private HorizontalBarChart hbc;

    /**
     * Summary label that opens and closes dataList; its text is set by setData or by
     * DatePickerFragment.onDateSet.
     */
    private TextView data;
    /**
     * Panel of period shortcuts; clicking the chart hides it and clicking data toggles it.
     */
    private View dataList;
    /**
     * Start and end fields hold either an empty string or a dd/MM/yyyy date; each text change
     * re-queries through changeCursor.
     */
    private TextView dataInicial;
    private TextView dataFinal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendas);

        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);

        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        Cursor c;
        int qtdCartao = 0, qtdDinheiro = 0, qtdCheque = 0, qtdPix = 0;
        float cartao = 0.0f, dinheiro = 0.0f, cheque = 0.0f, pix = 0.0f;
        float max;

        // Null bounds load payments without a date filter, the same call changeCursor makes when
        // both fields are empty.
        c = NotasFiscaisDB.listarPagamentos(null, null, false);

        // Each row adds one to a counter and adds its VALOR to the sum of its group; any code
        // other than CRT, DNR, PIX or CTD falls into the cheque group, and PIX and CTD share one
        // bar.
        while (c.moveToNext()) {
            String forma = c.getString(c.getColumnIndex("TP_FORMA_PAGAMENTO"));
            if (forma.equals("CRT")) {
                qtdCartao++;
                cartao += c.getFloat(c.getColumnIndex("VALOR"));
            } else if (forma.equals("DNR")) {
                qtdDinheiro++;
                dinheiro += c.getFloat(c.getColumnIndex("VALOR"));
            } else if (forma.equals("PIX") || forma.equals("CTD")) {
                qtdPix++;
                pix += c.getFloat(c.getColumnIndex("VALOR"));
            } else {
                qtdCheque++;
                cheque += c.getFloat(c.getColumnIndex("VALOR"));
            }
        }
        c.close();

        // Each group becomes its own data set with a single entry at x-index 0, so the four bars
        // sit side by side under one x label; the legend label appends the payment count in
        // parentheses.
        BarEntry value = new BarEntry(cartao, 0);
        BarDataSet set = new BarDataSet(Collections.singletonList(value), getResources().getString(R.string.cartao) + " (" + qtdCartao + ")");
        set.setColor(getColorById(R.color.button_blue));

        value = new BarEntry(dinheiro, 0);
        BarDataSet set2 = new BarDataSet(Collections.singletonList(value), getResources().getString(R.string.pagto_btn_dinheiro) + " (" + qtdDinheiro + ")");
        set2.setColor(getColorById(R.color.button_green));

        value = new BarEntry(cheque, 0);
        BarDataSet set3 = new BarDataSet(Collections.singletonList(value), getResources().getString(R.string.pagto_btn_cheque) + " (" + qtdCheque + ")");
        set3.setColor(getColorById(R.color.yellow));

        value = new BarEntry(pix, 0);
        BarDataSet set4 = new BarDataSet(Collections.singletonList(value), getResources().getString(R.string.pagto_pix) + " (" + qtdPix + ")");
        set4.setColor(getColorById(R.color.orange));

        max = Math.max(Math.max(cartao, cheque), Math.max(dinheiro, pix));
        MoneyFormatter formatter = new MoneyFormatter();
        // replaceAll treats "." as a regular expression matching any character, so the single x
        // label is a run of spaces as long as the formatted maximum; a formatted maximum of seven
        // characters, for example, yields seven spaces.
        BarData dados = new BarData(Collections.singletonList(formatter.getFormattedValue(max).replaceAll(".", " ")), Arrays.asList(set, set2, set3, set4));
        dados.setValueFormatter(formatter);
        hbc = (HorizontalBarChart) findViewById(R.id.chart);
        hbc.setDescription("");
        hbc.setData(dados);
        // invalidate forces a redraw with the new data; the total below sums all four groups with
        // the same formatter.
        hbc.invalidate();
        ((TextView) findViewById(R.id.total)).setText(getResources().getString(R.string.total) + ": " + formatter.getFormattedValue(cartao + dinheiro + cheque + pix));

        // Must run after hbc is assigned above, because setListeners registers a click listener on
        // the chart.
        setListeners();
    }

    /**
     * Looks up the date views and registers the listeners; setData, showDatePickerDialog and
     * changeCursor all use fields assigned here, so none of them may run before this method.
     */
    private void setListeners() {

        hbc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataList.setVisibility(View.GONE);
            }
        });

        data = (TextView) findViewById(R.id.data);
        dataList = findViewById(R.id.data_list);

        data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is false when the view or any ancestor is not visible, so a click opens
                // the list in that case and closes it otherwise.
                if (dataList.isShown()) {
                    dataList.setVisibility(View.GONE);
                } else {
                    dataList.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each shortcut fills the start and end fields and copies the button's own caption into
        // the summary label through setData.
        findViewById(R.id.hoje).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hoje = sdf.format(new Date());
                setData(hoje, hoje, ((TextView) v).getText());
            }
        });

        findViewById(R.id.semana).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar de = Calendar.getInstance();
                // Setting DAY_OF_WEEK stays in the current Calendar week and moves to its Sunday;
                // only the formatted date is used, so the time of day does not matter.
                de.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String dataDe = sdf.format(de.getTime());

                String dataAte = sdf.format(new Date());
                setData(dataDe, dataAte, ((TextView) v).getText());
            }
        });

        findViewById(R.id.mes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar de = Calendar.getInstance();
                // Day 1 of the current month is the start; the end is always today.
                de.set(Calendar.DATE, 1);
                String dataDe = sdf.format(de.getTime());

                String dataAte = sdf.format(new Date());
                setData(dataDe, dataAte, ((TextView) v).getText());
            }
        });

        findViewById(R.id.ano).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar de = Calendar.getInstance();
                de.set(Calendar.DATE, 1);
                // Day 1 followed by January gives the first day of the current year.
                de.set(Calendar.MONTH, Calendar.JANUARY);
                String dataDe = sdf.format(de.getTime());

                String dataAte = sdf.format(new Date());
                setData(dataDe, dataAte, ((TextView) v).getText());
            }
        });

        findViewById(R.id.todas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty strings clear both fields, which changeCursor turns into null bounds.
                setData("", "", ((TextView) v).getText());
            }
        });

        // One listener serves both date fields; showDatePickerDialog tells them apart by view id.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    showDatePickerDialog(v);
                }
            }
        };
        dataInicial = (TextView) findViewById(R.id.data_inicio);
        dataFinal = (TextView) findViewById(R.id.data_fim);
        dataInicial.setOnClickListener(click);
        dataFinal.setOnClickListener(click);

        // Only afterTextChanged acts; setData changes both fields, so one shortcut click runs
        // changeCursor twice, the first time with the new start and the old end.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                changeCursor();
            }
        };
        dataInicial.addTextChangedListener(textWatcher);
        dataFinal.addTextChangedListener(textWatcher);
    }

    /**
     * Called by the shortcut buttons with dd/MM/yyyy strings or empty strings; performClick on the
     * summary label runs its toggle listener, which closes the shortcut list when it is showing.
     */
    public void setData(String de, String ate, CharSequence text) {
        dataInicial.setText(de);
        dataFinal.setText(ate);
        data.setText(text);
        data.performClick();
    }

    /**
     * These accessors let DatePickerFragment write into this activity's views.
     */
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
     * Seeds the picker with the clicked field's current date, or with today when the field is
     * empty, and tags the fragment with the view id so onDateSet knows which field to write.
     */
    public void showDatePickerDialog(View view) {
        String data = "";
        if (view.getId() == R.id.data_inicio) {
            data = dataInicial.getText().toString();
        } else if (view.getId() == R.id.data_fim) {
            data = dataFinal.getText().toString();
        }

        DatePickerFragment df;
        if (data.equals("")) {
            df = new DatePickerFragment().setArguments(this, Calendar.getInstance());
        } else {
            // In dd/MM/yyyy, characters 6 to 10 are the year, 3 to 5 the month and 0 to 2 the day;
            // the month is reduced by one because Calendar months start at zero.
            df = new DatePickerFragment().setArguments(this,
                    Integer.parseInt(data.substring(6, 10)), //ano
                    Integer.parseInt(data.substring(3, 5)) - 1, //mês
                    Integer.parseInt(data.substring(0, 2))); //dia
        }
        // The tag is the decimal text of the view id; onDateSet compares it against the same
        // string form of data_inicio and data_fim.
        df.show(getFragmentManager(), "" + view.getId());
    }

    /**
     * Re-runs the payment query for the current field values and replaces the chart data and the
     * total; it is reached only through the text watcher on the two date fields.
     */
    private void changeCursor() {
        Cursor c;

        // One builder serves both bounds and is emptied after each; an empty field becomes a null
        // bound, otherwise dd/MM/yyyy is rearranged into yyyy-MM-dd.
        StringBuilder sb = new StringBuilder();
        String inicio = dataInicial.getText().toString();
        if (inicio.equals("")) {
            inicio = null;
        } else {
            sb.append(inicio.substring(6, 10));
            sb.append('-');
            sb.append(inicio.substring(3, 5));
            sb.append('-');
            sb.append(inicio.substring(0, 2));
            inicio = sb.toString();
        }
        sb.delete(0, sb.length());

        String fim = dataFinal.getText().toString();
        if (fim.equals("")) {
            fim = null;
        } else {
            sb.append(fim.substring(6, 10));
            sb.append('-');
            sb.append(fim.substring(3, 5));
            sb.append('-');
            sb.append(fim.substring(0, 2));
            // Only the end bound gets this fixed suffix after its yyyy-MM-dd date; the start bound
            // carries the date alone.
            sb.append("TXX:XX:XX-XX:XX");
            fim = sb.toString();
        }
        sb.delete(0, sb.length());

        c = NotasFiscaisDB.listarPagamentos(inicio, fim, false);

        int qtdCartao = 0, qtdDinheiro = 0, qtdCheque = 0, qtdPix = 0;
        float max;
        float cartao = 0, dinheiro = 0, cheque = 0, pix = 0;

        // Groups and sums the same way as onCreate: CRT to card, DNR to cash, PIX or CTD to the
        // PIX bar, and everything else to cheque.
        while (c.moveToNext()) {
            String forma = c.getString(c.getColumnIndex("TP_FORMA_PAGAMENTO"));
            if (forma.equals("CRT")) {
                qtdCartao++;
                cartao += c.getFloat(c.getColumnIndex("VALOR"));
            } else if (forma.equals("DNR")) {
                qtdDinheiro++;
                dinheiro += c.getFloat(c.getColumnIndex("VALOR"));
            } else if (forma.equals("PIX") || forma.equals("CTD")) {
                qtdPix++;
                pix += c.getFloat(c.getColumnIndex("VALOR"));
            } else {
                qtdCheque++;
                cheque += c.getFloat(c.getColumnIndex("VALOR"));
            }
        }
        c.close();

        BarEntry value = new BarEntry(cartao, 0);
        BarDataSet set = new BarDataSet(Collections.singletonList(value),
                getResources().getString(R.string.cartao) + " (" + qtdCartao + ")");
        set.setColor(getColorById(R.color.button_blue));

        value = new BarEntry(dinheiro, 0);
        BarDataSet set2 = new BarDataSet(Collections.singletonList(value),
                getResources().getString(R.string.pagto_btn_dinheiro) + " (" + qtdDinheiro + ")");
        set2.setColor(getColorById(R.color.button_green));

        value = new BarEntry(cheque, 0);
        BarDataSet set3 = new BarDataSet(Collections.singletonList(value),
                getResources().getString(R.string.pagto_btn_cheque) + " (" + qtdCheque + ")");
        set3.setColor(getColorById(R.color.yellow));

        value = new BarEntry(pix, 0);
        BarDataSet set4 = new BarDataSet(Collections.singletonList(value),
                getResources().getString(R.string.pagto_pix) + " (" + qtdPix + ")");
        set4.setColor(getColorById(R.color.orange));

        max = Math.max(Math.max(cartao, cheque), Math.max(dinheiro, pix));
        MoneyFormatter formatter = new MoneyFormatter();
        // As in onCreate, the x label is the formatted maximum with every character replaced by a
        // space.
        BarData dados = new BarData(Collections.singletonList(
                formatter.getFormattedValue(max).replaceAll(".", " ")),
                Arrays.asList(set, set2, set3, set4));
        dados.setValueFormatter(formatter);

        ((TextView) findViewById(R.id.total)).setText(getResources().getString(R.string.total)
                + ": " + formatter.getFormattedValue(cartao + dinheiro + cheque + pix));

        // setData swaps in the new data and invalidate redraws; the empty description set in
        // onCreate is not touched here.
        hbc.setData(dados);
        hbc.invalidate();
    }

    /**
     * The class is static, so it keeps no implicit activity reference; the activity is held in
     * parent and refreshed from getActivity when the dialog is created.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private VendasActivity parent;
        /**
         * Initial picker position with a zero-based month, filled by setArguments before show.
         */
        private int year, month, day;

        /**
         * Reads the year, zero-based month and day of month from the calendar and delegates to the
         * other overload; both return this for chaining.
         */
        public DatePickerFragment setArguments(VendasActivity activity, Calendar c) {
            this.setArguments(activity, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            return this;
        }

        public DatePickerFragment setArguments(VendasActivity activity, int year, int month, int day) {
            this.parent = activity;
            this.year = year;
            this.month = month;
            this.day = day;
            return this;
        }

        /**
         * Set only by the clear button; when true, onDateSet empties the tagged field and ignores
         * its date arguments.
         */
        private boolean limpar = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            parent = (VendasActivity) getActivity();
            final DatePickerDialog dpd = new DatePickerDialog(this.getActivity(), this, year, month, day);

            // The flag is set before onDateSet is called, so onDateSet empties the field instead
            // of writing a date.
            dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, getResources().getString(R.string.limpar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    limpar = true;
                    onDateSet(dpd.getDatePicker(), 0, 0, 0);
                }
            });

            // The positive button hands the click back to the DatePickerDialog's own handler,
            // which reports the picker's current date to onDateSet through this listener.
            dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, getResources().getString(R.string.concluido), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dpd.onClick(dialog, which);
                }
            });

            return dpd;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The tag set in showDatePickerDialog selects which field to write; writing it fires
            // the activity's text watcher and so re-queries the chart.
            if (getTag().equals("" + R.id.data_inicio)) {
                if (limpar) {
                    parent.getTextViewDataInicial().setText("");
                } else {
                    // Calendar.set leaves the current time of day in place; only the date part is
                    // formatted.
                    Calendar c = Calendar.getInstance();
                    c.set(year, month, day);
                    parent.getTextViewDataInicial().setText(sdf.format(c.getTime()));
                }
            } else if (getTag().equals("" + R.id.data_fim)) {
                if (limpar) {
                    parent.getTextViewDataFinal().setText("");
                } else {
                    Calendar c = Calendar.getInstance();
                    c.set(year, month, day);
                    parent.getTextViewDataFinal().setText(sdf.format(c.getTime()));
                }
            }

            // Rebuilds the summary label from both fields: with an end date it reads de_u, the
            // start, ate and the end, even when the start is empty; with only a start it shows the
            // start alone; with both empty it shows the pesquisa_data prompt.
            String data = parent.getTextViewDataInicial().getText().toString();
            String dataFim = parent.getTextViewDataFinal().getText().toString();
            if (!dataFim.equals("")) {
                data = getResources().getString(R.string.de_u) + " " + data + " " +
                        getResources().getString(R.string.ate) + " " + dataFim;
            }

            if (data.equals("")) {
                parent.getTextViewData().setText(R.string.pesquisa_data);
            } else {
                parent.getTextViewData().setText(data);
            }
        }
    }

    /**
     * Inner class, so each instance belongs to an activity instance; every chart value and the
     * total pass through the shared Util.df format.
     */
    public class MoneyFormatter implements ValueFormatter {

        @Override
        public String getFormattedValue(float value) {
            return Util.df.format(value);
        }

    }

}
