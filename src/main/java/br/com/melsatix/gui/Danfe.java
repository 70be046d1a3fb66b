/*
 * Builds the text of a 42-column receipt for a stored fiscal note. danfeSimplificado and
 * danfeRascunho read the note, issuer, item, payment and client rows through NotasFiscaisDB,
 * EmissoresDB and ClientesDB, and return a list of lines that carry inline markers.
 * danfeSimplificadoEnviar, or formatar for the draft, then turns those markers into spaces,
 * underscores and dashes and joins everything into one printable string. The full layout adds a
 * title, the access key, a consultation address, approximate taxes and the authorisation protocol,
 * while the draft stops after the emission data and the consumer. Every list line ends in "\n",
 * and the width arithmetic in the formatter counts on that.
 */
package br.com.melsatix.gui;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.Util;

import java.util.ArrayList;

/**
 * Only static members; apart from reading NotasFiscaisDB.tipoAmbiente, nothing is kept between
 * calls.
 */
public class Danfe{

	/**
	 * Marks a line to be centred: the marker is removed and half of the free width is padded on
	 * each side.
	 */
	final static String CENTER = "^C";
	/**
	 * Replaced by a run of underscores framed by spaces, so the text before and after it reaches
	 * column 42. Its own two characters stay in the width count on purpose, together with the
	 * newline.
	 */
	final static String LEFTPAD = "^L";
	/**
	 * Always written as REPEAT + "-" and replaced as a unit by a rule of 40 dashes.
	 */
	final static String REPEAT = "^R";
	/**
	 * HEIGHT2 and HEIGHT3 surround emphasised text. Both are left out of the width count and
	 * stripped before output, so they only tag lines in the list.
	 */
	private final static String HEIGHT2 = "^H";
	private final static String HEIGHT3 = "^I";

	/**
	 * Renders the full layout. With split true, every rule gets its own line, with a newline
	 * before and after it. With split false, the rule stays inline after a single space.
	 */
	public static String danfeSimplificadoEnviar(int id, boolean split) throws SQLiteException {
		String danfe = "";
		
			for (String s : danfeSimplificado(id)) {
	
				// Free columns plus the 3 characters of LEFTPAD and "\n" that are still counted.
				// For "TOTAL^L9\n" the stripped length is 9, so size is 34, and " " + 34
				// underscores + " " gives 5 + 36 + 1 = 42 visible columns.
				int size = 42 + 1 - s.replace(CENTER, "").replace(HEIGHT2, "").replace(HEIGHT3, "").replace(REPEAT + "-", "").length();
	
				String hline = "";
				for (int i = 0; i < size; i++) {
					hline = hline + "_";
				}
	
				// Must run before the centring step, which removes every "\n" on a centred line
				// and would also merge the newlines that split adds.
				if (s.contains(REPEAT)) {
					String ihline = split ? "\n " : " ";
					for (int i = 0; i < 40; i++) {
						ihline = ihline + "-";
					}
					s = s.replace(REPEAT + "-", ihline + (split ? "\n" : ""));
				}
	
				// For "^CABC\n" size is 39 and padding is 19, so the line becomes 19 spaces, ABC,
				// 19 spaces and a newline. Integer division drops the odd column.
				if (s.contains(CENTER)) {
					String padding = "";
					for (int i = 0; i < size / 2; i++) {
						padding = padding + " ";
					}
					s = padding + s.replace(CENTER, "").replace("\n", "") + padding + "\n";
				}
				// LEFTPAD is expanded last, after the markers have been removed; lines without it
				// only lose their height markers.
				danfe += s.replace(HEIGHT2, "").replace(HEIGHT3, "").replace(LEFTPAD, " " + hline + " ");
			}
		return danfe;
	}

	/**
	 * Width passed to breakLine and used in the item fit test; the formatters use the same 42 as a
	 * literal.
	 */
	private final static int MAXLEN = 42;

	/**
	 * Builds the marked line list for note id, block by block: header, items and totals, note
	 * data, consumer, then messages. Each query opens its own cursor and closes it before the next
	 * query reuses the variable.
	 */
	private static ArrayList<String> danfeSimplificado(int id) throws SQLiteException {

			ArrayList<String> danfe = new ArrayList<String>();

			Cursor cursor = NotasFiscaisDB.obter(id);
			// Assumes the note exists: the result of moveToFirst is not checked before the columns
			// are read.
			cursor.moveToFirst();
			String chaveAcesso = cursor.getString(cursor.getColumnIndex("CHAVE_ACESSO"));
			String autorizacao = cursor.getString(cursor.getColumnIndex("AUTORIZACAO"));
			String dtAutorizacao = cursor.getString(cursor.getColumnIndex("DT_AUTORIZACAO"));
			int idEmissor = cursor.getInt(cursor.getColumnIndex("ID_EMPRESA"));
			int numero = cursor.getInt(cursor.getColumnIndex("NUMERO"));
			int idCliente = cursor.getInt(cursor.getColumnIndex("ID_CLIENTE"));
			String serie = cursor.getString(cursor.getColumnIndex("SERIE"));
			String dateEmissao = cursor.getString(cursor.getColumnIndex("DT_EMISSAO"));
			float valorTotal = cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL"));
			float desconto = cursor.getFloat(cursor.getColumnIndex("DESCONTO"));
			float acrescimo = cursor.getFloat(cursor.getColumnIndex("ACRESCIMO"));
			String tpEmissao = cursor.getString(cursor.getColumnIndex("TP_EMISSAO"));
			String modelo = cursor.getString(cursor.getColumnIndex("MODELO"));
			String mensagem = cursor.getString(cursor.getColumnIndex("MENSAGEM"));
			cursor.close();

			// Reorders a stored "yyyy-MM-dd HH:mm:ss" text into "dd/MM/yyyy HH:mm:ss" by character
			// positions, so any shorter value throws StringIndexOutOfBoundsException.
			String emissao = dateEmissao.substring(8, 10) + "/" + dateEmissao.substring(5, 7) + "/" + dateEmissao.substring(0, 4) + " "
					+ dateEmissao.substring(11, 19);
			
			// A note without authorisation keeps null here, which later selects the blank
			// placeholder lines.
			if(dtAutorizacao!=null) {
				dtAutorizacao = dtAutorizacao.substring(8, 10) + "/" + dtAutorizacao.substring(5, 7) + "/" + dtAutorizacao.substring(0, 4)
						+ " " + dtAutorizacao.substring(11, 19);
			}
			// DADOS DO EMISSOR
			cursor = EmissoresDB.obter(idEmissor);
			String nomeEmissor = "";
			String ufEmissor = "";
			String cnpjEmissor = "";
			String inscrEstadualEmissor = "";
			String inscrMunicipalEmissor = "";
			// These three rates are assigned only inside the try. Java accepts their later use
			// because the code after the try is reached only when the try block completed
			// normally.
			float aliqimpmunicipais, aliqimpestaduais, aliqimpfederais;
			String cidadeEmissor = "";
			String logradouroEmissor = "";
			String numeroEmissor = "";
			String complementoEmissor = "";
			String cepEmissor = "";
			String foneEmissor = "";
			String bairroEmissor = "";
			try {
				cursor.moveToFirst();
				nomeEmissor = cursor.getString(cursor.getColumnIndex("RAZAO_SOCIAL"));
				ufEmissor = cursor.getString(cursor.getColumnIndex("UF"));
				cnpjEmissor = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
				inscrEstadualEmissor = cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL"));
				inscrMunicipalEmissor = cursor.getString(cursor.getColumnIndex("INSCR_MUNICIPAL"));
				cidadeEmissor = cursor.getString(cursor.getColumnIndex("C_NOME"));
				logradouroEmissor = cursor.getString(cursor.getColumnIndex("LOGRADOURO"));
				numeroEmissor = cursor.getString(cursor.getColumnIndex("NUMERO"));
				complementoEmissor = cursor.getString(cursor.getColumnIndex("COMPLEMENTO"));
				cepEmissor = cursor.getString(cursor.getColumnIndex("CEP"));
				foneEmissor = cursor.getString(cursor.getColumnIndex("FONE"));
				bairroEmissor = cursor.getString(cursor.getColumnIndex("BAIRRO"));
				aliqimpmunicipais = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_MUNICIPAIS"));
				aliqimpestaduais = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_ESTADUAIS"));
				aliqimpfederais = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_FEDERAIS"));
			} finally {
				cursor.close();
			}

			String codigoQrcode = "";
			// Looks for the consultation address under "WEB" with "NFCE" for model 65 and "NFE"
			// otherwise, and falls back to the "QRCODE" entry. HOST and CAMINHO are concatenated,
			// and the value stays empty if neither lookup finds a row.
			cursor = NotasFiscaisDB.obterEnderecoServico("WEB", modelo.equals("65")?"NFCE":"NFE");
			try {
				if (cursor.moveToFirst()) {
					codigoQrcode = cursor.getString(cursor.getColumnIndex("HOST")) + cursor.getString(cursor.getColumnIndex("CAMINHO"));
				} else {
					// The first cursor is closed before the variable is reassigned; the finally
					// block closes only the second.
					cursor.close();
					cursor = NotasFiscaisDB.obterEnderecoServico("QRCODE");
					if (cursor.moveToFirst()) {
						codigoQrcode = cursor.getString(cursor.getColumnIndex("HOST")) + cursor.getString(cursor.getColumnIndex("CAMINHO"));
					}
				}
			} finally {
				cursor.close();
			}

			// bloco CABECALHO
			{
				for (String s : breakLine(nomeEmissor)) {
					// Each wrapped piece of the issuer name gets its own pair of height markers,
					// so every printed line is emphasised.
					danfe.add(HEIGHT2 + s + HEIGHT3 + "\n");
				}
				danfe.add("CNPJ: " + cnpjEmissor + "\n");
				danfe.add("Inscr.Estadual: " + inscrEstadualEmissor + "\n");
				if (inscrMunicipalEmissor != null && inscrMunicipalEmissor.length() > 0)
					danfe.add("Inscr.Municipal: " + inscrMunicipalEmissor + "\n");

				String endereco = logradouroEmissor + ", " + numeroEmissor + ((complementoEmissor != null && complementoEmissor.length() > 0) ?"/" + complementoEmissor : "");
				for (String s : breakLine(endereco)) {
					danfe.add(s + "\n");
				}
				danfe.add("Bairro: " + bairroEmissor + "\n");
				danfe.add("Cidade: " + cidadeEmissor + "/" + ufEmissor + "\n");
				danfe.add("CEP: " + cepEmissor + "\n");
				if (foneEmissor != null && foneEmissor.isEmpty() == false)
					danfe.add("Telefone: " + foneEmissor + "\n");
				danfe.add(REPEAT + "-\n");
				// Model 55 gets the three-line "DANFE Simplificado" title; any other model gets
				// the NFC-e title with the note about ICMS credit.
				if(modelo.equals("55"))danfe.add(HEIGHT2 + CENTER + "DANFE Simplificado" + HEIGHT3 + "\n");
				else danfe.add(HEIGHT2 + CENTER + "DANFE NFC-e" + HEIGHT3 + "\n");
				if(modelo.equals("55"))danfe.add(CENTER +"Documento Auxiliar da" + "\n");
				if(modelo.equals("55"))danfe.add(CENTER +"Nota Fiscal Eletrônica" + "\n");
				if(modelo.equals("55")==false) {
					danfe.add(CENTER +"Documento Auxiliar da Nota Fiscal de" + "\n");
					danfe.add(CENTER +"Consumidor Eletrônica - Não permite" + "\n");
					danfe.add(CENTER +"aproveitamento de crédito de ICMS" + "\n");
				}
				danfe.add(REPEAT + "-\n");
			}

			Money total;

			// bloco DETALHE
			{
				cursor = NotasFiscaisDB.listarItens(id);
				int qtdeItens = 0;
				// qtdeItens serves as both the printed item number and the total count shown after
				// the loop.
				while (cursor.moveToNext()) {
					qtdeItens++;

					// DESCRIÇÃO
					ArrayList<String> lines = breakLine(qtdeItens + ":[" + cursor.getString(cursor.getColumnIndex("CD_PRODUTO")) + "]"
							+ cursor.getString(cursor.getColumnIndex("DESCRICAO")));
					// Every wrapped description line except the last is printed as is; the last
					// one may share a line with the quantity and price text.
					for (int i = 0; i < lines.size() - 1; i++) {
						danfe.add(lines.get(i) + "\n");
					}

					// ITENS
					String s = lines.get(lines.size() - 1);
					String s2 = new Money(cursor.getFloat(cursor.getColumnIndex("QTDE")), 3, 0) + " "
							+ cursor.getString(cursor.getColumnIndex("UNIDADE")) + " x "
							+ new Money(cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO")), 3, 2) + " = "
							+ new Money(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 3, 2);
					// The 3 columns keep room for the underscore filler. A last line of 25
					// characters and a price text of 15 gives 43, which is over 42, so they are
					// printed on two lines, each filled out by LEFTPAD.
					if (s.length() + s2.length() + 3 > MAXLEN) {
						danfe.add(s + LEFTPAD +"\n");
						danfe.add(LEFTPAD + s2 + "\n");
					} else {
						danfe.add(s + LEFTPAD + s2 + "\n");
					}
				}
				cursor.close();
				danfe.add("QUANTIDADE TOTAL DE ITENS" + LEFTPAD +String.valueOf(qtdeItens) + "\n");
				// The printed total is the stored total minus the discount plus the surcharge. For
				// 100, 5 and 2 the receipt shows 97.
				total = new Money(valorTotal - desconto + acrescimo, 2);
				
				danfe.add(HEIGHT2+"VALOR TOTAL" + LEFTPAD + "R$ " + total + HEIGHT3 + "\n");
				if (desconto != 0)
					danfe.add(HEIGHT2+"VALOR DESCONTO" + LEFTPAD + "R$ " + new Money(desconto, 2) + HEIGHT3 + "\n");
				if (acrescimo != 0)
					danfe.add(HEIGHT2+"VALOR ACRESCIMO" + LEFTPAD + "R$ " + new Money(acrescimo, 2) + HEIGHT3 + "\n");

				danfe.add("FORMA DE PAGAMENTO" + LEFTPAD +"\n");
				cursor = NotasFiscaisDB.listarFormaPagamento(id);
				// Prints one line per payment method, with the description on the left and the
				// amount on the right.
				while (cursor.moveToNext()==true) {
					danfe.add(cursor.getString(cursor.getColumnIndex("FP_DESCRICAO")) + LEFTPAD +new Money(cursor.getFloat(cursor.getColumnIndex("VALOR")), 3, 2)+"\n");
					if(cursor.isLast()) break;
				}
				cursor.close();

			}

			// bloco DADOS NOTA
			{
				danfe.add(REPEAT + "-\n");
				// Environment "2" adds the two test-environment lines; the draft layout prints
				// only the second of them.
				if (NotasFiscaisDB.tipoAmbiente.equals("2")) {
					danfe.add(CENTER +"EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO\n");
					danfe.add(CENTER +"SEM VALOR FISCAL\n");
				}
				// Any emission type other than "1" is flagged as contingency.
				if(tpEmissao.equals("1")==false) {
					danfe.add(CENTER + HEIGHT2+ "EMITIDA EM CONTINGÊNCIA"+HEIGHT3+ "\n");
				}
				
				danfe.add(HEIGHT2 + CENTER + "Número: " + String.valueOf(numero) + " " + "Série: "	+ serie + HEIGHT3 + "\n");
				danfe.add(CENTER +"Emissão: " + emissao + "\n");
				danfe.add(CENTER +"Consulte pela chave de acesso em" + "\n");
				for (String s : breakLine(codigoQrcode)) {
					danfe.add(CENTER + s + "\n");
				}
				danfe.add(CENTER +"CHAVE DE ACESSO" + "\n");
				String ls = "";
				// Groups the access key in blocks of 4 separated by spaces. Its length must be a
				// multiple of 4, or substring throws.
				for (int i = 0; i < chaveAcesso.length(); i += 4) {
					if (ls.equals("") == false)
						ls += " ";
					ls += chaveAcesso.substring(i, i + 4);
				}
				// For a 44-digit key the grouped text has 54 characters. The first 39 hold 8
				// groups, index 39 is a space that is skipped, and the remaining 3 groups go on
				// the second line.
				danfe.add(CENTER + ls.substring(0, 39) + "\n");
				danfe.add(CENTER + ls.substring(40, ls.length()) + "\n");
			}

			// bloco CONSUMIDOR
			{
				danfe.add(REPEAT + "-\n");
				// A client id of 0 means no client is linked to the note.
				if (idCliente == 0)
					danfe.add(CENTER +"CONSUMIDOR NÃO IDENTIFICADO\n");
				else {
					cursor = ClientesDB.obter(idCliente);
					String clienteNome, cidade, uf, cnpjCpf;
					try {
						cursor.moveToFirst();
						clienteNome = cursor.getString(cursor.getColumnIndex("C_NOME"));
						cidade = cursor.getString(cursor.getColumnIndex("CI_NOME"));
						uf = cursor.getString(cursor.getColumnIndex("UF"));
						cnpjCpf = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
					} finally {
						cursor.close();
					}
					danfe.add(CENTER +"CONSUMIDOR\n");
					danfe.add(HEIGHT2 + clienteNome + HEIGHT3 + "\n");
					// A null city or state is left out instead of printed as "null".
					danfe.add("Cidade: " + (cidade != null ? cidade + "/" : "") + (uf == null ? "" : uf) + "\n");
					danfe.add("CNPJ/CPF: " + (cnpjCpf == null ? "" : cnpjCpf) + "\n");
				}
			}

			// bloco MENSAGENS
			{
				danfe.add(REPEAT + "-\n");
				
				// Applies each stored rate, taken as a percentage, to the final total. The
				// resulting texts are compared against "0,00" so that only non-zero shares are
				// printed.
				String s = "Tributos aprox. (Lei Fed. 12.741/2012)", taf = total.mult(aliqimpfederais / 100).toString(), tae = total.mult(aliqimpestaduais / 100)
						.toString(), tam = total.mult(aliqimpmunicipais / 100).toString();
				if(taf.equals("0,00")==false||tae.equals("0,00")==false||tam.equals("0,00")==false) {
					String taprox = "";
					if (taf.equals("0,00") == false) taprox +=" Fed: R$ " + taf;
					if (tae.equals("0,00") == false) taprox += " Est: R$ " + tae;
					if (tam.equals("0,00") == false) taprox += " Mun: R$ " + tam;
					
					String s2 = "";
					// Greedy word wrap. A word starts a new line when the current text plus the
					// word would pass 42 characters; the trailing space counts toward the line
					// length.
					for(String word:(s+taprox).split(" ")) {
						if(s2.length()+word.length()>42) {
							danfe.add(CENTER + s2.trim()+"\n");
							s2 = word+" ";
						}else {
							s2 += word+" ";
						}
					}
					// Prints the last partial line. The check is needed because the loop emits a
					// line only when the next word overflows.
					if(!s2.trim().equals("")) danfe.add(CENTER + s2.trim()+"\n");
					danfe.add(REPEAT + "-\n");
				}
				
				if (autorizacao != null) {
					danfe.add(CENTER + "Protocolo de Autorização: " + autorizacao + "\n");
					danfe.add(CENTER + dtAutorizacao + "\n");
				} else {
					// Two blank centred lines take the place of the protocol and its date, so the
					// lines that follow keep their position.
					danfe.add(CENTER + " \n");
					danfe.add(CENTER + " \n");
				}
				if (mensagem != null && mensagem.length() > 0)
					danfe.add(CENTER +mensagem + " \n");
				String rodape = modelo.equals("55")?"NFE emitida por Vero NFC-e":"NFC-e emitida por Vero NFC-e";
				danfe.add(REPEAT + "-\n");
				danfe.add(CENTER +rodape + "\n");
			}
			// Closes the cursor variable once more; at this point it refers to the cursor opened
			// last, which was already closed above.
			cursor.close();
		return danfe;
	}

	/**
	 * Produces the draft receipt: the same markers rendered by formatar with the same split
	 * behaviour as the full layout.
	 */
	public static String danfeRascunhoEnviar(int id, boolean split) throws SQLiteException {
		return formatar(danfeRascunho(id), split);
	}

	/**
	 * The rendering rules of the 42-column layouts: markers turned into centring, rules and
	 * padding. Also used for the CF-e extract (ExtratoCFe).
	 */
	static String formatar(ArrayList<String> linhas, boolean split) {
		String danfe = "";
		
		for (String s : linhas) {

			// Same width rule as danfeSimplificadoEnviar: 43 minus the stripped length, with
			// LEFTPAD and "\n" still counted, gives the filler or the centring space.
			int size = 42 + 1 - s.replace(CENTER, "").replace(HEIGHT2, "").replace(HEIGHT3, "").replace(REPEAT + "-", "").length();

			String hline = "";
			for (int i = 0; i < size; i++) {
				hline = hline + "_";
			}

			// Rule expansion comes before centring because centring deletes newlines.
			if (s.contains(REPEAT)) {
				String ihline = split ? "\n " : " ";
				for (int i = 0; i < 40; i++) {
					ihline = ihline + "-";
				}
				s = s.replace(REPEAT + "-", ihline + (split ? "\n" : ""));
			}

			if (s.contains(CENTER)) {
				String padding = "";
				for (int i = 0; i < size / 2; i++) {
					padding = padding + " ";
				}
				s = padding + s.replace(CENTER, "").replace("\n", "") + padding + "\n";
			}
			danfe += s.replace(HEIGHT2, "").replace(HEIGHT3, "").replace(LEFTPAD, " " + hline + " ");
		}
		return danfe;
	}

	/**
	 * Builds a shortened line list: the issuer header without a title, the items, totals and
	 * payments, the environment and contingency notices, the emission date and the consumer. There
	 * is no access key, address, tax or protocol.
	 */
	private static ArrayList<String> danfeRascunho(int id) throws SQLiteException {

		ArrayList<String> danfe = new ArrayList<String>();

		Cursor cursor = NotasFiscaisDB.obter(id);
		cursor.moveToFirst();
		// The authorisation date is read and reformatted here but not printed in this layout.
		String dtAutorizacao = cursor.getString(cursor.getColumnIndex("DT_AUTORIZACAO"));
		int idEmissor = cursor.getInt(cursor.getColumnIndex("ID_EMPRESA"));
		int numero = cursor.getInt(cursor.getColumnIndex("NUMERO"));
		int idCliente = cursor.getInt(cursor.getColumnIndex("ID_CLIENTE"));
		String serie = cursor.getString(cursor.getColumnIndex("SERIE"));
		String dateEmissao = cursor.getString(cursor.getColumnIndex("DT_EMISSAO"));
		float valorTotal = cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL"));
		float desconto = cursor.getFloat(cursor.getColumnIndex("DESCONTO"));
		float acrescimo = cursor.getFloat(cursor.getColumnIndex("ACRESCIMO"));
		String tpEmissao = cursor.getString(cursor.getColumnIndex("TP_EMISSAO"));
		cursor.close();

		String emissao = dateEmissao.substring(8, 10) + "/" + dateEmissao.substring(5, 7) + "/" + dateEmissao.substring(0, 4) + " "
				+ dateEmissao.substring(11, 19);
		
		if(dtAutorizacao!=null) {
			dtAutorizacao = dtAutorizacao.substring(8, 10) + "/" + dtAutorizacao.substring(5, 7) + "/" + dtAutorizacao.substring(0, 4)
					+ " " + dtAutorizacao.substring(11, 19);
		}
		// The finally block closes whichever cursor was assigned last, including when a read
		// throws partway through.
		try {
			// DADOS DO EMISSOR
			cursor = EmissoresDB.obter(idEmissor);
			String nomeEmissor = "";
			String ufEmissor = "";
			String cnpjEmissor = "";
			String inscrEstadualEmissor = "";
			String inscrMunicipalEmissor = "";
			String cidadeEmissor = "";
			String logradouroEmissor = "";
			String numeroEmissor = "";
			String complementoEmissor = "";
			String cepEmissor = "";
			String foneEmissor = "";
			String bairroEmissor = "";
			// As in the full layout, the issuer row is assumed to exist.
			cursor.moveToFirst();
			nomeEmissor = cursor.getString(cursor.getColumnIndex("RAZAO_SOCIAL"));
			ufEmissor = cursor.getString(cursor.getColumnIndex("UF"));
			cnpjEmissor = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
			inscrEstadualEmissor = cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL"));
			inscrMunicipalEmissor = cursor.getString(cursor.getColumnIndex("INSCR_MUNICIPAL"));
			cidadeEmissor = cursor.getString(cursor.getColumnIndex("C_NOME"));
			logradouroEmissor = cursor.getString(cursor.getColumnIndex("LOGRADOURO"));
			numeroEmissor = cursor.getString(cursor.getColumnIndex("NUMERO"));
			complementoEmissor = cursor.getString(cursor.getColumnIndex("COMPLEMENTO"));
			cepEmissor = cursor.getString(cursor.getColumnIndex("CEP"));
			foneEmissor = cursor.getString(cursor.getColumnIndex("FONE"));
			bairroEmissor = cursor.getString(cursor.getColumnIndex("BAIRRO"));
			cursor.close();

			// bloco CABECALHO
			{
				for (String s : breakLine(nomeEmissor))
					danfe.add(HEIGHT2 + s + HEIGHT3 + "\n");
				danfe.add("CNPJ: " + cnpjEmissor + "\n");
				danfe.add("Inscr.Estadual: " + inscrEstadualEmissor + "\n");
				if (inscrMunicipalEmissor != null && inscrMunicipalEmissor.length() > 0)
					danfe.add("Inscr.Municipal: " + inscrMunicipalEmissor + "\n");

				String endereco = logradouroEmissor + ", " + numeroEmissor + ((complementoEmissor != null && complementoEmissor.length() > 0) ?"/" + complementoEmissor : "");
				for (String s : breakLine(endereco)) {
					danfe.add(s + "\n");
				}
				danfe.add("Bairro: " + bairroEmissor + "\n");
				danfe.add("Cidade: " + cidadeEmissor + "/" + ufEmissor + "\n");
				danfe.add("CEP: " + cepEmissor + "\n");
				if (foneEmissor != null && foneEmissor.isEmpty() == false)
					danfe.add("Telefone: " + foneEmissor + "\n");
				danfe.add(REPEAT + "-\n");
			}

			// bloco DETALHE
			{
				cursor = NotasFiscaisDB.listarItens(id);
				int qtdeItens = 0;
				while (cursor.moveToNext()) {
					qtdeItens++;

					// DESCRIÇÃO
					ArrayList<String> lines = breakLine(qtdeItens + ":[" + cursor.getString(cursor.getColumnIndex("CD_PRODUTO")) + "]"
							+ cursor.getString(cursor.getColumnIndex("DESCRICAO")));
					for (int i = 0; i < lines.size() - 1; i++) {
						danfe.add(lines.get(i) + "\n");
					}

					// ITENS
					String s = lines.get(lines.size() - 1);
					String s2 = new Money(cursor.getFloat(cursor.getColumnIndex("QTDE")), 3, 0) + " "
							+ cursor.getString(cursor.getColumnIndex("UNIDADE")) + " x "
							+ new Money(cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO")), 3, 2) + " = "
							+ new Money(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 3, 2);
					// Same fit test as in the full layout: the description's last line and the
					// price text share a line only when their lengths plus 3 stay within MAXLEN.
					if (s.length() + s2.length() + 3 > MAXLEN) {
						danfe.add(s + LEFTPAD +"\n");
						danfe.add(LEFTPAD + s2 + "\n");
					} else {
						danfe.add(s + LEFTPAD + s2 + "\n");
					}
				}
				cursor.close();
				danfe.add("QUANTIDADE TOTAL DE ITENS" + LEFTPAD +String.valueOf(qtdeItens) + "\n");
				// Total shown as stored total minus discount plus surcharge, as in the full
				// layout.
				Money total = new Money(valorTotal - desconto + acrescimo, 2);
				
				danfe.add(HEIGHT2+"VALOR TOTAL" + LEFTPAD + "R$ " + total + HEIGHT3 + "\n");
				if (desconto != 0)
					danfe.add(HEIGHT2+"VALOR DESCONTO" + LEFTPAD + "R$ " + new Money(desconto, 2) + HEIGHT3 + "\n");
				if (acrescimo != 0)
					danfe.add(HEIGHT2+"VALOR ACRESCIMO" + LEFTPAD + "R$ " + new Money(acrescimo, 2) + HEIGHT3 + "\n");

				danfe.add("FORMA DE PAGAMENTO" + LEFTPAD +"\n");
				cursor = NotasFiscaisDB.listarFormaPagamento(id);
				while (cursor.moveToNext()==true) {
					danfe.add(cursor.getString(cursor.getColumnIndex("FP_DESCRICAO")) + LEFTPAD +new Money(cursor.getFloat(cursor.getColumnIndex("VALOR")), 3, 2)+"\n");
					if(cursor.isLast()) break;
				}
				cursor.close();

			}

			// bloco DADOS NOTA
			{
				danfe.add(REPEAT + "-\n");
				if (NotasFiscaisDB.tipoAmbiente.equals("2")) {
					danfe.add(CENTER +"SEM VALOR FISCAL\n");
				}
				if(tpEmissao.equals("1")==false) {
					danfe.add(CENTER + HEIGHT2+ "EMITIDA EM CONTINGÊNCIA"+HEIGHT3+ "\n");
				}
				danfe.add(CENTER +"Emissão: " + emissao + "\n");
			}

			// bloco CONSUMIDOR
			if (idCliente != 0) {
				// The client row is assumed to exist for any id other than 0.
				cursor = ClientesDB.obter(idCliente);
				String clienteNome, cidade, uf, cnpjCpf;
				cursor.moveToFirst();
				clienteNome = cursor.getString(cursor.getColumnIndex("C_NOME"));
				cidade = cursor.getString(cursor.getColumnIndex("CI_NOME"));
				uf = cursor.getString(cursor.getColumnIndex("UF"));
				cnpjCpf = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
				cursor.close();
				danfe.add(CENTER +"CONSUMIDOR\n");
				danfe.add(HEIGHT2 + clienteNome + HEIGHT3 + "\n");
				danfe.add("Cidade: " + (cidade != null ? cidade + "/" : "") + (uf == null ? "" : uf) + "\n");
				danfe.add("CNPJ/CPF: " + (cnpjCpf == null ? "" : cnpjCpf) + "\n");
			} else {
				danfe.add(CENTER +"CONSUMIDOR NÃO IDENTIFICADO\n");
			}

			// Closing rule, present whether or not a client is identified.
			danfe.add(REPEAT + "-\n");

		} finally {
			cursor.close();
		}
		return danfe;
	}

	/**
	 * Wraps text with Util.breakLine at MAXLEN, so issuer names, addresses, descriptions and the
	 * consultation address all use the 42-column width.
	 */
	private static ArrayList<String> breakLine(String s) {
		return Util.breakLine(s, MAXLEN);
	}

}
