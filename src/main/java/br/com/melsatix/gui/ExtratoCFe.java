package br.com.melsatix.gui;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.Util;

import java.util.ArrayList;

import xmljava.XMLDocument;
import xmljava.XMLElement;

/**
 * Builds the extract of a CF-e SAT as plain text 42 columns wide, the SAT counterpart of
 * Danfe.danfeSimplificadoEnviar. Lines carry Danfe's CENTER, LEFTPAD and REPEAT markers and are
 * rendered by the same rules. The last four rows (two split) are the ones the renderers place
 * below the QR code.
 */
public class ExtratoCFe {

	private final static int MAXLEN = 42;

	public static String getExtratoCFeFormatado(int idNotaFiscal, boolean split) throws SQLiteException {
		return Danfe.formatar(extratoCFe(idNotaFiscal), split);
	}

	/**
	 * One string per printed row, each ending in "\n". The extract number and the SAT serial
	 * number come from the CF-e the SAT returned, which Venda.autorizaSat stored as the note's XML.
	 */
	private static ArrayList<String> extratoCFe(int idNotaFiscal) throws SQLiteException {
		ArrayList<String> extrato = new ArrayList<String>();

		Cursor cursor = NotasFiscaisDB.obter(idNotaFiscal);
		cursor.moveToFirst();
		String chaveAcesso = cursor.getString(cursor.getColumnIndex("CHAVE_ACESSO"));
		int idEmissor = cursor.getInt(cursor.getColumnIndex("ID_EMPRESA"));
		String dateEmissao = cursor.getString(cursor.getColumnIndex("DT_EMISSAO"));
		float valorTotal = cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL"));
		float desconto = cursor.getFloat(cursor.getColumnIndex("DESCONTO"));
		float acrescimo = cursor.getFloat(cursor.getColumnIndex("ACRESCIMO"));
		String cnpjCpfConsumidor = cursor.getString(cursor.getColumnIndex("C_CNPJCPF"));
		String nomeConsumidor = cursor.getString(cursor.getColumnIndex("C_NOME"));
		String mensagem = cursor.getString(cursor.getColumnIndex("MENSAGEM"));
		cursor.close();

		String emissao = dateEmissao.substring(8, 10) + "/" + dateEmissao.substring(5, 7) + "/" + dateEmissao.substring(0, 4) + " - "
				+ dateEmissao.substring(11, 19);

		XMLDocument d = new XMLDocument();
		d.loadFromString(NotasFiscaisDB.obterXML(idNotaFiscal), XMLDocument.XMLLOADOPT_NONE);
		XMLElement ide = d.getRootElement().getFirstChild("infCFe").getFirstChild("ide");
		String nCFe = ide.getFirstChild("nCFe").getText();
		String nserieSAT = ide.getFirstChild("nserieSAT").getText();

		// DADOS DO EMITENTE
		String nomeEmissor, cnpjEmissor, inscrEstadualEmissor, inscrMunicipalEmissor, logradouroEmissor, numeroEmissor,
				complementoEmissor, bairroEmissor, cidadeEmissor, ufEmissor, cepEmissor;
		float aliqimpmunicipais, aliqimpestaduais, aliqimpfederais;
		cursor = EmissoresDB.obter(idEmissor);
		try {
			cursor.moveToFirst();
			nomeEmissor = cursor.getString(cursor.getColumnIndex("RAZAO_SOCIAL"));
			cnpjEmissor = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
			inscrEstadualEmissor = cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL"));
			inscrMunicipalEmissor = cursor.getString(cursor.getColumnIndex("INSCR_MUNICIPAL"));
			logradouroEmissor = cursor.getString(cursor.getColumnIndex("LOGRADOURO"));
			numeroEmissor = cursor.getString(cursor.getColumnIndex("NUMERO"));
			complementoEmissor = cursor.getString(cursor.getColumnIndex("COMPLEMENTO"));
			bairroEmissor = cursor.getString(cursor.getColumnIndex("BAIRRO"));
			cidadeEmissor = cursor.getString(cursor.getColumnIndex("C_NOME"));
			ufEmissor = cursor.getString(cursor.getColumnIndex("UF"));
			cepEmissor = cursor.getString(cursor.getColumnIndex("CEP"));
			aliqimpmunicipais = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_MUNICIPAIS"));
			aliqimpestaduais = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_ESTADUAIS"));
			aliqimpfederais = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_FEDERAIS"));
		} finally {
			cursor.close();
		}

		// bloco CABECALHO
		for (String s : Util.breakLine(nomeEmissor, MAXLEN)) {
			extrato.add(s + "\n");
		}
		String endereco = logradouroEmissor + ", " + numeroEmissor + ((complementoEmissor != null && complementoEmissor.length() > 0) ? "/" + complementoEmissor : "");
		for (String s : Util.breakLine(endereco, MAXLEN)) {
			extrato.add(s + "\n");
		}
		extrato.add(bairroEmissor + " - " + cidadeEmissor + "/" + ufEmissor + "\n");
		extrato.add("CEP: " + cepEmissor + "\n");
		extrato.add("CNPJ: " + cnpjEmissor + "\n");
		extrato.add("IE: " + inscrEstadualEmissor + "\n");
		if (inscrMunicipalEmissor != null && inscrMunicipalEmissor.length() > 0)
			extrato.add("IM: " + inscrMunicipalEmissor + "\n");
		extrato.add(Danfe.REPEAT + "-\n");
		extrato.add(Danfe.CENTER + "Extrato No. " + nCFe + "\n");
		extrato.add(Danfe.CENTER + "CUPOM FISCAL ELETRÔNICO - SAT\n");
		// Ambient "2" is homologation, so the extract is marked as a test without fiscal value.
		if (NotasFiscaisDB.tipoAmbiente.equals("2")) {
			extrato.add(Danfe.CENTER + "= T E S T E =\n");
			extrato.add(Danfe.CENTER + "SEM VALOR FISCAL\n");
		}
		extrato.add(Danfe.REPEAT + "-\n");

		// bloco CONSUMIDOR: printed only when the sale names one.
		if (cnpjCpfConsumidor != null && cnpjCpfConsumidor.length() > 0) {
			extrato.add("CPF/CNPJ do Consumidor: " + cnpjCpfConsumidor + "\n");
			if (nomeConsumidor != null && nomeConsumidor.length() > 0) {
				for (String s : Util.breakLine("Razão Social/Nome: " + nomeConsumidor, MAXLEN)) {
					extrato.add(s + "\n");
				}
			}
			extrato.add(Danfe.REPEAT + "-\n");
		}

		// bloco DETALHE
		extrato.add("#|COD|DESC|QTD|UN|VL UN R$|VL ITEM R$\n");
		cursor = NotasFiscaisDB.listarItens(idNotaFiscal);
		int qtdeItens = 0;
		while (cursor.moveToNext()) {
			qtdeItens++;
			ArrayList<String> lines = Util.breakLine(qtdeItens + ":[" + cursor.getString(cursor.getColumnIndex("CD_PRODUTO")) + "]"
					+ cursor.getString(cursor.getColumnIndex("DESCRICAO")), MAXLEN);
			for (int i = 0; i < lines.size() - 1; i++) {
				extrato.add(lines.get(i) + "\n");
			}
			String s = lines.get(lines.size() - 1);
			String s2 = new Money(cursor.getFloat(cursor.getColumnIndex("QTDE")), 3, 0) + " "
					+ cursor.getString(cursor.getColumnIndex("UNIDADE")) + " x "
					+ new Money(cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO")), 3, 2) + " = "
					+ new Money(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 3, 2);
			// Values share the row with the last description line when at least one underscore
			// fits between them, as in Danfe.
			if (s.length() + s2.length() + 3 > MAXLEN) {
				extrato.add(s + Danfe.LEFTPAD + "\n");
				extrato.add(Danfe.LEFTPAD + s2 + "\n");
			} else {
				extrato.add(s + Danfe.LEFTPAD + s2 + "\n");
			}
		}
		cursor.close();

		// VALOR_TOTAL is the sum of the items, before discount and surcharge.
		Money total = new Money(valorTotal - desconto + acrescimo, 2);
		if (desconto != 0 || acrescimo != 0)
			extrato.add("Total bruto de itens" + Danfe.LEFTPAD + new Money(valorTotal, 2) + "\n");
		if (desconto != 0)
			extrato.add("Desconto" + Danfe.LEFTPAD + "-" + new Money(desconto, 2) + "\n");
		if (acrescimo != 0)
			extrato.add("Acréscimo" + Danfe.LEFTPAD + new Money(acrescimo, 2) + "\n");
		extrato.add("TOTAL R$" + Danfe.LEFTPAD + total + "\n");

		cursor = NotasFiscaisDB.listarFormaPagamento(idNotaFiscal);
		while (cursor.moveToNext()) {
			extrato.add(cursor.getString(cursor.getColumnIndex("FP_DESCRICAO")) + Danfe.LEFTPAD + new Money(cursor.getFloat(cursor.getColumnIndex("VALOR")), 3, 2) + "\n");
		}
		cursor.close();

		// bloco OBSERVACOES DO CONTRIBUINTE
		extrato.add(Danfe.REPEAT + "-\n");
		extrato.add("OBSERVAÇÕES DO CONTRIBUINTE\n");
		String tributos = total.mult((aliqimpfederais + aliqimpestaduais + aliqimpmunicipais) / 100).toString();
		if (!tributos.equals("0,00")) {
			extrato.add("Valor aprox. dos tributos" + Danfe.LEFTPAD + "R$ " + tributos + "\n");
			extrato.add("(Lei Fed. 12.741/2012)\n");
		}
		if (mensagem != null && mensagem.length() > 0) {
			for (String s : Util.breakLine(mensagem, MAXLEN)) {
				extrato.add(s + "\n");
			}
		}

		// bloco DADOS DO CF-e
		extrato.add(Danfe.REPEAT + "-\n");
		extrato.add(Danfe.CENTER + "SAT No. " + nserieSAT + "\n");
		extrato.add(Danfe.CENTER + emissao + "\n");
		// The 44-digit key in 11 groups of 4: 8 groups on the first row, 3 on the second.
		String ls = "";
		for (int i = 0; i < chaveAcesso.length(); i += 4) {
			if (!ls.equals(""))
				ls += " ";
			ls += chaveAcesso.substring(i, i + 4);
		}
		extrato.add(Danfe.CENTER + ls.substring(0, 39) + "\n");
		extrato.add(Danfe.CENTER + ls.substring(40) + "\n");

		// Rows below the QR code.
		extrato.add(Danfe.CENTER + "Consulte o QR Code pelo aplicativo\n");
		extrato.add(Danfe.CENTER + "\"De olho na nota\" (AppStore/PlayStore)\n");
		extrato.add(Danfe.REPEAT + "-\n");
		extrato.add(Danfe.CENTER + "CF-e SAT emitido por Vero NFC-e\n");

		return extrato;
	}
}
