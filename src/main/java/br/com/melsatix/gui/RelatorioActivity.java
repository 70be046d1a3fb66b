/*
 * Lists the movements that MovimentosDB.listar returns for Util.idEmpresa, filtered by a start and
 * end date held in two TextViews as dd/MM/yyyy text. Preset buttons and DatePickerFragment write
 * those two fields and then the summary label data. A TextWatcher on that label calls
 * updateAdapter, which turns the fields into yyyy-MM-dd limits and replaces the list adapter.
 * Tapping a row opens MovimentoActivity with that movement. Every reload depends on the label
 * changing after the fields, so the fields must always be written first.
 */
package br.com.melsatix.gui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.MovimentosDB;
import br.com.melsatix.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RelatorioActivity extends ActivityDefault {

    private TextView data, dataInicial, dataFinal;

    private ListView list;

    private View dataList;

    /**
     * Shared by the activity and its static DatePickerFragment. showDatePickerDialog and
     * updateAdapter read its output by fixed positions: day at characters 0-1, month at 3-4, year
     * at 6-9.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Util.locale);

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relatorio);
		setListeners();
	}

    /**
     * Must run after setContentView, because every view here is looked up by id.
     */
    private void setListeners(){
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        data = (TextView) findViewById(R.id.data);
        dataList = findViewById(R.id.data_list);
        // The same toggle is reached from setData through performClick, so choosing a preset
        // closes the open panel.
        data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dataList.isShown())
                    dataList.setVisibility(View.GONE);
                else
                    dataList.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.hoje).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String date = sdf.format(new Date());
                setData(date, date, ((TextView)view).getText());
            }
        });

        findViewById(R.id.semana).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                // Resolves within the current week as Calendar defines it from the default
                // locale's first day of week, so the start can differ between locales.
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String dtIni = sdf.format(cal.getTime());
                String dtFim = sdf.format(new Date());
                setData(dtIni, dtFim, ((TextView)view).getText());
            }
        });

        findViewById(R.id.mes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                String dtIni = sdf.format(cal.getTime());
                String dtFim = sdf.format(new Date());
                setData(dtIni, dtFim, ((TextView)view).getText());
            }
        });

        findViewById(R.id.ano).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                // Day 1 together with month 0 gives the first day of the current year, with the
                // end at today.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, 0);
                String dtIni = sdf.format(cal.getTime());
                String dtFim = sdf.format(new Date());
                setData(dtIni, dtFim, ((TextView)view).getText());
            }
        });

        findViewById(R.id.todas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty fields make updateAdapter pass null for both limits, which is the same
                // unfiltered query as the first load.
                String date = "";
                setData(date, date, ((TextView)view).getText());
            }
        });

        //Eventos
        View.OnClickListener dateFieldListener = new View.OnClickListener() {
            public void onClick(View v) {
                if(oneClick())
                    showDatePickerDialog(v);
            }
        };

        dataInicial =(TextView) findViewById(R.id.data_inicio);
        dataFinal = (TextView) findViewById(R.id.data_fim);
        dataInicial.setOnClickListener(dateFieldListener);
        dataFinal.setOnClickListener(dateFieldListener);

        //Eventos dos campos de filtro
        TextWatcher attTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // The arguments are unused; updateAdapter reads the date fields directly. Only the
                // summary label is watched, so the date fields must already hold their new values
                // when this runs.
                updateAdapter(0, 0, null);
            }
        };
        data.addTextChangedListener(attTextWatcher);

        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_list));
        // First load with no limits, before any filter is chosen.
        list.setAdapter(new RelatorioArrayAdapter(this, R.layout.item_nota,
                MovimentosDB.listar(Util.idEmpresa, null, null)));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Hides the preset panel before the detail screen opens.
                dataList.setVisibility(View.GONE);

                MovimentosDB.Movimento movimento = (MovimentosDB.Movimento)adapterView.getItemAtPosition(i);
                Intent intent = new Intent(RelatorioActivity.this, MovimentoActivity.class);
                intent.putExtra("br.com.melsatix.MOVIMENTO", movimento);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Writes both date fields before the label, because the label's TextWatcher reloads from the
     * fields. The final performClick runs the data listener and flips dataList's visibility.
     */
    public void setData(String dtInicial, String dtFinal, CharSequence txt){
        this.dataInicial.setText(dtInicial);
        this.dataFinal.setText(dtFinal);
        this.data.setText(txt);
        this.data.performClick();
    }

    /** RETORNAM OBJETOS NECESSÁRIOS */
    public TextView getTextViewDataInicial(){
        return dataInicial;
    }
    public TextView getTextViewDataFinal(){
        return dataFinal;
    }
    public TextView getTextViewData(){
        return data;
    }

    /** DATEPICKER QUE DEVOLVE A DATA ESCOLHIDA AOS CAMPOS DA ACTIVITY */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private RelatorioActivity parent;

        private int year, month, day;

        /**
         * Set only by the neutral button. It makes onDateSet empty the field instead of writing
         * the picked date.
         */
        private boolean limpar = false;

        public DatePickerFragment setArguments(RelatorioActivity parent, Calendar cal){
            // Unpacks the calendar into year, month and day, with month 0-based as Calendar and
            // DatePickerDialog both use it.
            setArguments(parent, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            return this;
        }

        public DatePickerFragment setArguments(RelatorioActivity parent, int year, int month, int day){
            this.parent = parent;
            this.year = year;
            this.month = month;
            this.day = day;
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day);
            // Sets limpar before forwarding the click to the dialog as a positive one, so that
            // onDateSet runs and clears the field instead of writing a date.
            dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, getResources().getString(R.string.limpar),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    limpar = true;
                    dpd.onClick(dialog, DatePickerDialog.BUTTON_POSITIVE);
                }
            });
            // The positive button forwards to the dialog's own handler, and that handler is what
            // calls onDateSet.
            dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, getResources().getString(R.string.concluido),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dpd.onClick(dialog, which);
                        }
                    });
            return dpd;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Parent is read again from the hosting activity instead of the value given to
            // setArguments.
            parent = (RelatorioActivity) getActivity();
            // The tag was set in showDatePickerDialog to the clicked view's id as a string.
            // Comparing it against each field's id selects the field to write.
            if(getTag().equals(parent.getTextViewDataInicial().getId()+"")){
                if(limpar)
                    parent.getTextViewDataInicial().setText("");
                else {
                    Calendar calendar = Calendar.getInstance();
                    // Only the date part is set, and the current time of day is kept. Only the
                    // date is formatted.
                    calendar.set(year, month, day);
                    parent.getTextViewDataInicial().setText(sdf.format(calendar.getTime()));
                }
            } else if(getTag().equals(parent.getTextViewDataFinal().getId()+"")) {
                if(limpar)
                    parent.getTextViewDataFinal().setText("");
                else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, day);
                    parent.getTextViewDataFinal().setText(sdf.format(calendar.getTime()));
                }
            }
            // Builds the summary from both fields. If the end is set it reads "de_u start ate
            // end", even when the start is empty. If only the start is set it is just the start.
            // If both are empty the pesquisa_data placeholder is shown. Setting the label after
            // the field keeps the reload order that the TextWatcher needs.
            String txt = parent.getTextViewDataInicial().getText().toString();
            String txtF = parent.getTextViewDataFinal().getText().toString();
            if(!txtF.equals(""))
                txt = getResources().getString(R.string.de_u)+" "+txt+" "+
                        getResources().getString(R.string.ate)+" "+txtF;
            if(txt.equals(""))
                parent.getTextViewData().setText(R.string.pesquisa_data);
            else
                parent.getTextViewData().setText(txt);
        }
    }

    /**
     * Método para mostrar um DatePickerDialog ao clicar em uma TextView
     * @param v a TextView utilizada como gatilho
     */
    public void showDatePickerDialog(View v) {
        // Reads the current text of whichever date field was clicked. Any other view leaves the
        // text empty, so the picker opens on today.
        String date = "";
        if(v.getId() == R.id.data_inicio){
            date = dataInicial.getText().toString();
        } else if(v.getId() == R.id.data_fim) {
            date = dataFinal.getText().toString();
        }

        //Usando a data do campo ou, se vazio, a data atual
        DatePickerFragment frag;
        if(date.equals(""))
            frag = new DatePickerFragment().setArguments(this, Calendar.getInstance());
        else
            frag = new DatePickerFragment().setArguments(this, Integer.parseInt(date.substring(6, 10)),
                    Integer.parseInt(date.substring(3, 5))-1, Integer.parseInt(date.substring(0, 2)));

        //Mostrando o DatePickerDialog
        frag.show(getFragmentManager(), v.getId()+"");
    }

    /**
     * Método para atualizar a lista conforme o filtro de datas é alterado.
     */
    protected void updateAdapter(int req, int res, Intent data) {
        //Pegando informações dos filtros
        String dtIni = dataInicial.getText().toString();
        // Rearranges dd/MM/yyyy into yyyy-MM-dd by position. An empty field becomes null, meaning
        // no limit on that side.
        dtIni = (dtIni.equals("") ? null :
                dtIni.substring(6, 10)+"-"+
                dtIni.substring(3, 5)+"-"+
                dtIni.substring(0, 2));
        String dtFim = dataFinal.getText().toString();
        // Same rearrangement as the start date, with the fixed suffix shown appended before the
        // value is passed to MovimentosDB.listar.
        dtFim = (dtFim.equals("") ? null :
                dtFim.substring(6, 10)+"-"+
                dtFim.substring(3, 5)+"-"+
                dtFim.substring(0, 2)+"TXX:XX:XX-XX:XX");
        // A new adapter is built on every reload, so the today and yesterday labels are recomputed
        // each time.
        list.setAdapter(new RelatorioArrayAdapter(this, R.layout.item_nota,
                MovimentosDB.listar(Util.idEmpresa, dtIni, dtFim)));
    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
     */
    protected class ViewHolder {
        protected TextView data;
        protected TextView nome;
        protected TextView total;
        protected TextView txtStatus;
        protected ImageView status;
    }

    private class RelatorioArrayAdapter extends ArrayAdapter<MovimentosDB.Movimento> {

        /**
         * Today's and yesterday's dates in dd/MM/yyyy, fixed when the adapter is built, to compare
         * against each row's opening date.
         */
        private String hoje, ontem;

        public RelatorioArrayAdapter(Context context,
                                     int resource, List<MovimentosDB.Movimento> objects) {
            super(context, resource, objects);

            //Pegando alguns Strings importantes
            Date d1 = new Date();
            // Subtracting one DATE rolls across month and year boundaries, so on the 1st this
            // gives the last day of the previous month.
            Calendar c = Calendar.getInstance();c.add(Calendar.DATE, -1);
            Date d2 = c.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Util.locale);
            hoje = sdf.format(d1);
            ontem = sdf.format(d2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            //Verifica se convertView é nulo
            if (v == null) {
                //Lendo o layout predefinido
                v = getLayoutInflater().inflate(R.layout.item_nota, parent, false);
                //Criando o objeto holder para guardar as visualizações
                holder = new ViewHolder();
                //Guardando as informações de visualização
                holder.txtStatus = (TextView)v.findViewById(R.id.item_nota_slash);
                holder.status = (ImageView) v.findViewById(R.id.item_nota_status);
                holder.nome = (TextView) v.findViewById(R.id.item_nota_chave);
                holder.data = (TextView) v.findViewById(R.id.item_nota_data);
                holder.total = (TextView) v.findViewById(R.id.item_nota_total);
                //Definindo o objeto holder na View atual
                v.setTag(holder);
            } else {
                // Recycled row: reuse the holder stored when it was first inflated.
                holder = (ViewHolder) v.getTag();
            }
            //Obtendo o item na posição atual
            MovimentosDB.Movimento item = getItem(position);
            //Adaptando as informações de acordo com o item atual
            if(item.dtFechamento==null) {
                holder.txtStatus.setText(getResources().getString(R.string.em_aberto));
                // The icon is cleared explicitly because a recycled row may still show the
                // closed-status icon from an earlier item.
                holder.status.setImageDrawable(null);
            } else {
                holder.txtStatus.setText(getResources().getString(R.string.encerrado));
                holder.status.setImageResource(R.drawable.nf_emitida);
            }

            // Expects dtAbertura as yyyy-MM-dd followed by HH:mm at characters 11-15. The date
            // part is rebuilt as dd/MM/yyyy so it can be compared with hoje and ontem, which gives
            // output such as "<hoje text>, 14:30".
            String dtAbertura = item.dtAbertura;
            String data = dtAbertura.substring(8, 10)+"/"+dtAbertura.substring(5, 7)+"/"+dtAbertura.substring(0, 4);
            String hora = dtAbertura.substring(11, 16);
            hora = ", "+hora;
            if(data.equals(hoje))
                data = getResources().getString(R.string.hoje);
            else if(data.equals(ontem))
                data = getResources().getString(R.string.ontem);
            data = data+hora;
            holder.data.setText(data);

            holder.nome.setText(item.nomeOperador);

            holder.total.setText(Util.formatMoney(item.total));
            //Retorna a View atual
            return v;
        }
    }

}
