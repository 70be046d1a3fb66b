/*
 * Records a card payment taken outside the app, from the authorization code, card brand and
 * acquirer that the cashier enters. onCreate fills the total and balance labels from the extras,
 * prefills the amount with the balance and loads the brand and acquirer spinners from PagamentosDB
 * cursors. onClickPagtoCarOk validates the entries, stores a "CRT" payment with its attributes
 * through processarPagamento, and then calls pagtoAvancar with the remaining balance. onDestroy
 * closes both spinner cursors.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.util.CnpjCpfMask;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.MoneyMaskFactory;
import br.com.melsatix.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PagtoCarOutrosActivity extends ActivityDefault {

	private int idVenda;
	private String total;
	private Spinner bandeiraSpinner;
	private Spinner adquirenteSpinner;
	private EditText edAdquirente;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pagto_car_outros);

		// encher labels totais e saldo
		idVenda = getIntent().getExtras().getInt("ID_VENDA");
		total = getIntent().getExtras().getString("TOTAL_VENDA");
		((TextView) findViewById(R.id.total_valor)).setText(total);
		// The balance from "SALDO_VENDA" goes into the label, and onClickPagtoCarOk later parses
		// it back from there as the upper limit.
		float saldo = getIntent().getExtras().getFloat("SALDO_VENDA");
		((TextView) findViewById(R.id.saldo_valor)).setText(new Money(saldo)
				.toString());

		// configurar botão continuar
		View botao = findViewById(R.id.pagto_car_continuar);
		botao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (oneClick()) {
					onClickPagtoCarOk();
				}
			}
		});

		// configurar máscara do item valor
		EditText itemValor = (EditText) findViewById(R.id.item_valor);
		// The money mask is given the continue button as well as the field it formats.
		itemValor.addTextChangedListener(MoneyMaskFactory.getInstance(itemValor,
				botao));
		// Prefills the full balance, which the mask added above also processes, and puts the
		// cursor after the last character.
		itemValor.setText(new Money(saldo).toString());
		itemValor.setSelection(itemValor.getText().length());

		edAdquirente = (EditText) findViewById(R.id.ed_adquirente);

		// configurar clicks
		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
		findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div2_1).setOnClickListener(clickHideKeyboard);
		findViewById(R.id.div3).setOnClickListener(clickHideKeyboard);

		// preencher e configurar "spinner" de bandeira
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this,
				R.layout.item_spinner, PagamentosDB.listarBandeirasSefaz(),
				new String[] { "NOME" }, new int[] { R.id.text1 }, 0);

		bandeiraSpinner = (Spinner) findViewById(R.id.bandeira_spinner);
		bandeiraSpinner.setAdapter(cursorAdapter);

		// PREENCHE SPINNER DE ADQUIRENTE
		SimpleCursorAdapter cursorAdapter2 = new SimpleCursorAdapter(this,
				R.layout.item_spinner, PagamentosDB.listarOutrosAdquirentes(),
				new String[] { "NOME" }, new int[] { R.id.text1 }, 0);

		adquirenteSpinner = (Spinner) findViewById(R.id.adquirente_spinner);
		adquirenteSpinner.setAdapter(cursorAdapter2);
		adquirenteSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int i, long l) {
						Cursor cursor2 = (Cursor) adapterView
								.getItemAtPosition(i);
						// Acquirer rows carry their value in "_id"; row "0" shows the free-text
						// CNPJ field and any other row hides it.
						String valor = cursor2.getString(cursor2
								.getColumnIndex("_id"));
						// id "0" indica adquirente digitado pelo usuário
						edAdquirente.setVisibility(valor.equals("0") ? View.VISIBLE
								: View.GONE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});

		// The typed acquirer is masked as a CNPJ here and unmasked in onClickPagtoCarOk before it
		// is validated.
		edAdquirente.addTextChangedListener(new CnpjCpfMask(
				"##.###.###/####-##", edAdquirente));
	}

	private void onClickPagtoCarOk() {

		String autorizacao = ((EditText) findViewById(R.id.ed_autorizacao))
				.getText().toString().trim();

		Cursor cursor1 = (Cursor) bandeiraSpinner
				.getItemAtPosition(bandeiraSpinner.getSelectedItemPosition());
		// The brand is stored by its "_id", not by the name shown in the spinner.
		String bandeira = cursor1.getString(cursor1.getColumnIndex("_id"));

		Cursor cursor2 = (Cursor) adquirenteSpinner
				.getItemAtPosition(adquirenteSpinner.getSelectedItemPosition());
		String adquirente;

		// The text field's visibility, set by the spinner listener, decides whether the typed or
		// the listed acquirer is used.
		if (edAdquirente.getVisibility() == View.VISIBLE)
			adquirente = CnpjCpfMask.unmask(edAdquirente.getText().toString());
		else
			adquirente = cursor2.getString(cursor2.getColumnIndex("_id"));

		// tratamento
		if (autorizacao.equals("") || adquirente.equals("")) {
			toastLong(R.string.preencha_todos_campos);
		} else {

			// Valida Cnpj Adquirente
			if (!Util.checkCNPJ(adquirente)) {
				// Every acquirer, typed or listed, must pass Util.checkCNPJ, so the "_id" values
				// of listed rows must be valid CNPJ digits or the payment is refused.
				toastLong(R.string.cnpj_digitos);
				return;
			}

			// tratamento
			Money valor = new Money(((EditText) findViewById(R.id.item_valor))
					.getText().toString());
			// The limit is read back from the label text, so the label must keep a format that
			// Money can parse.
			Money saldo = new Money(((TextView) findViewById(R.id.saldo_valor))
					.getText().toString());

			int cond = valor.compareTo(saldo);
			// The comparison picks one of three cases: above the balance is refused, equal settles
			// it, below leaves a remainder. For example, a balance of 100.00 and an amount of
			// 60.00 give cond < 0 and pass 40.00 on, while an amount of 100.00 gives cond 0 and
			// 0.00.
			if (cond > 0) {

				// valor maior que saldo, bloquear pagamento
				toastLong(R.string.valor_maior_saldo);

			} else {

				// grava pagamento
				try {
					List<PagamentosDB.AtributoPagamento> atributos = new ArrayList<PagamentosDB.AtributoPagamento>();
					atributos.add(new PagamentosDB.AtributoPagamento("CAU", Util
							.padLeft(autorizacao, '0', 6)));
					atributos.add(new PagamentosDB.AtributoPagamento("CAQ", adquirente));
					atributos.add(new PagamentosDB.AtributoPagamento("CBD", bandeira));
					// "QNM" records "outros" as the card-app name for this payment.
					atributos.add(new PagamentosDB.AtributoPagamento("QNM", "outros"));

					if (processarPagamento(idVenda, "CRT", valor.toFloat(),
							atributos)) {
						pagtoAvancar(cond < 0, PagtoCarOutrosActivity.this,
								idVenda, total,
								saldo.add(valor.negate()).toFloat());
					}
				} catch (Exception e) {
					// Any exception while building or storing the payment shows an error toast and
					// calls abortarPagamento.
					e.printStackTrace();
					toastLong(R.string.erro_pagamento);
					abortarPagamento();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This screen closes whatever result comes back.
		finish();
	}

	/**
	 * Passing null to changeCursor closes both PagamentosDB cursors before the activity is torn
	 * down.
	 */
	@Override
	protected void onDestroy() {
		((SimpleCursorAdapter) bandeiraSpinner.getAdapter()).changeCursor(null);
		((SimpleCursorAdapter) adquirenteSpinner.getAdapter()).changeCursor(null);
		super.onDestroy();
	}
}
