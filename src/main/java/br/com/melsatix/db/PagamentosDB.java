/*
 * Static data access for payments on sales, their typed attributes, card BIN-to-acquirer rules,
 * other acquirers and SEFAZ card brands, all run against the shared SQLiteDatabase in db. Each
 * sale has payment rows, and each payment has attribute rows keyed by a type code. Reports join
 * payments with VENDAS, FORMAS_PAGAMENTOS and NOTAS_FISCAIS. db must be assigned before any method
 * is called, and callers must close the Cursors they are given.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PagamentosDB {
	/**
	 * Shared handle used by every method; it is never opened or closed here.
	 */
	public static SQLiteDatabase db;
	
	/**
	 * Payment-method codes stored in PAGAMENTOS.TP_FORMA_PAGAMENTO and matched against
	 * FORMAS_PAGAMENTOS.
	 */
	public static final String DINHEIRO = "DNR";
	public static final String CARTAO = "CRT";
	public static final String OUTROS_CARTOES = "OCR";
	public static final String CARTEIRA_DIGITAL = "CTD";
	public static final String PIX = "PIX";
	public static final String CHEQUE = "CHQ";
	
	/**
	 * Plain holder pairing an attribute type code with its text value; nothing in this class reads
	 * or writes it.
	 */
	public static class AtributoPagamento {
		private String atributo;
		private String valor;
		
		public AtributoPagamento(String atributo, String valor) {
			this.atributo = atributo;
			this.valor = valor;
		}
		
		public String getAtributo() {
			return atributo;
		}
		public void setAtributo(String atributo) {
			this.atributo = atributo;
		}
		public String getValor() {
			return valor;
		}
		public void setValor(String valor) {
			this.valor = valor;
		}
	}
	
	/**
	 * Inserts one payment for a sale and returns its new row id narrowed to int;
	 * SQLiteDatabase.insert reports a failed insert as -1.
	 */
	public static int pagar(int ID_VENDA, String TP_FORMA_PAGAMENTO, float VALOR) throws SQLiteException {
		ContentValues cv = new ContentValues();
		cv.put("ID_VENDA", ID_VENDA);
		cv.put("TP_FORMA_PAGAMENTO", TP_FORMA_PAGAMENTO);
		cv.put("VALOR", VALOR);
		long ID_PAGAMENTO = db.insert("PAGAMENTOS", null, cv);
		return ((int)ID_PAGAMENTO);
	}
	
	public static int adicionarAtributo(int ID_PAGAMENTO, String TP_ATRIBUTO_PAGAMENTO, String VALOR) throws SQLiteException {
		ContentValues cv = new ContentValues();
		cv.put("ID_PAGAMENTO", ID_PAGAMENTO);
		cv.put("TP_ATRIBUTO_PAGAMENTO", TP_ATRIBUTO_PAGAMENTO);
		// A null value is stored as an explicit SQL NULL.
		if (VALOR != null)
			cv.put("VALOR", VALOR);
		else
			cv.putNull("VALOR");
		long ID_ATRIBUTO_PAGAMENTO = db.insert("ATRIBUTOS_PAGAMENTOS", null, cv);
		return ((int)ID_ATRIBUTO_PAGAMENTO);
	}
	
	/**
	 * Returns one row per payment of the sale that has an attribute of the given type, so a sale
	 * paid in parts can yield several rows.
	 */
	public static Cursor listarAtributos(int ID_VENDA, String TP_ATRIBUTO_PAGAMENTO) throws SQLiteException {
		String query = "SELECT " +
					   "AP.ID_ATRIBUTO_PAGAMENTO," +
					   "AP.TP_ATRIBUTO_PAGAMENTO," +
					   "AP.ID_PAGAMENTO," +
					   "AP.VALOR " +
					   "FROM ATRIBUTOS_PAGAMENTOS AP " +
					   "INNER JOIN PAGAMENTOS P ON AP.ID_PAGAMENTO=P.ID_PAGAMENTO " +
					   "WHERE P.ID_VENDA=? AND AP.TP_ATRIBUTO_PAGAMENTO=?";
		return db.rawQuery(query, new String[] {
			Integer.toString(ID_VENDA),
			TP_ATRIBUTO_PAGAMENTO
		});
	}
	
	/**
	 * Reads only the first matching row and returns null both when none exists and when the stored
	 * value is NULL.
	 */
	public static String obterAtributo(int ID_PAGAMENTO, String TP_ATRIBUTO_PAGAMENTO) throws SQLiteException {
		String query = "SELECT " +
				"AP.VALOR " +
				"FROM ATRIBUTOS_PAGAMENTOS AP " +
				"WHERE AP.ID_PAGAMENTO=? AND AP.TP_ATRIBUTO_PAGAMENTO=?";
		Cursor C = db.rawQuery(query, new String[] {
			Integer.toString(ID_PAGAMENTO),
			TP_ATRIBUTO_PAGAMENTO
		});
		String VALOR = null;
		if (C.moveToFirst()) {
			VALOR = C.getString(C.getColumnIndex("VALOR"));
		}
		C.close();
		return VALOR;
	}
	
	/**
	 * Rows come back ascending by ORDEM, the order in which BIN rules are listed.
	 */
	public static Cursor listarBinsAdquirentes() throws SQLiteException {
		String query = "SELECT " +
					   "ID_BIN_ADQUIRENTE," +
					   "BIN," +
					   "ADQUIRENTE," +
					   "ORDEM " +
					   "FROM BINS_ADQUIRENTES " +
					   "ORDER BY ORDEM";
		return db.rawQuery(query, null);
	}
	
	public static int cadastrarBinAdquirente(int ORDEM, String BIN, String ADQUIRENTE) throws SQLiteException {
		ContentValues cv = new ContentValues();
		cv.put("BIN", BIN);
		cv.put("ADQUIRENTE", ADQUIRENTE);
		cv.put("ORDEM", ORDEM);
		long ID_BIN_ADQUIRENTE = db.insert("BINS_ADQUIRENTES", null, cv);
		return ((int)ID_BIN_ADQUIRENTE);
	}
	
	/**
	 * Returns the number of rows changed; 0 means no row has that id.
	 */
	public static int atualizarBinAdquirente(int ID_BIN_ADQUIRENTE, int ORDEM, String BIN, String ADQUIRENTE) throws SQLiteException {
		ContentValues cv = new ContentValues();
		cv.put("BIN", BIN);
		cv.put("ADQUIRENTE", ADQUIRENTE);
		cv.put("ORDEM", ORDEM);
		String where = "ID_BIN_ADQUIRENTE=?";
		String[] filtros = {Integer.toString(ID_BIN_ADQUIRENTE)};
		return (db.update("BINS_ADQUIRENTES", cv, where, filtros));
	}
	
	public static Cursor obterBinAdquirente(int ID_BIN_ADQUIRENTE) throws SQLiteException {
		String query = "SELECT " +
			   		   "ID_BIN_ADQUIRENTE," + 
			   		   "BIN," +
			   		   "ADQUIRENTE," +
			   		   "ORDEM " + 
			   		   "FROM BINS_ADQUIRENTES " +
			   		   "WHERE ID_BIN_ADQUIRENTE=?";
		String[] args = {
			Integer.toString(ID_BIN_ADQUIRENTE)
		};
		return db.rawQuery(query, args);
	}
	
	/**
	 * MAX over an empty table still yields one row holding NULL, so moveToFirst succeeds even
	 * then; the initial 0 is returned only if no row comes back at all.
	 */
	public static int obterOrdemUltimoAdquirente() throws SQLiteException {
		int ORDEM = 0;
		String query = "SELECT MAX(ORDEM) ORDEM FROM BINS_ADQUIRENTES";
		Cursor C = db.rawQuery(query, null);
		if (C.moveToFirst()) {
			ORDEM = C.getInt(C.getColumnIndex("ORDEM"));
		}
		C.close();
		return ORDEM;
	}
	
	/**
	 * Returns the number of rows deleted.
	 */
	public static int excluirBinAdquirente(int ID_BIN_ADQUIRENTE) throws SQLiteException {
		String where = "ID_BIN_ADQUIRENTE=?";
		String[] args = {
			Integer.toString(ID_BIN_ADQUIRENTE)
		};
		return db.delete("BINS_ADQUIRENTES", where, args);
	}
	
	/**
	 * Totals finished sales (status FIM) per payment method within the date range, ascending by
	 * total.
	 */
	public static Cursor resumirFormaPagamento(Date dataInicial, Date dataFinal) throws SQLiteException {

		// Dates are passed as yyyy-MM-dd text so SQLite compares them as strings.
		String DT_INICIAL = (String) DateFormat.format("yyyy-MM-dd", dataInicial);
		String DT_FINAL = (String) DateFormat.format("yyyy-MM-dd", dataFinal);

		// The lower bound compares the raw V.DATA, so a timestamp on the first day still sorts
		// after the bare date and is included. The upper bound applies DATE() to strip the time,
		// so any sale on the final day also passes.
		String query = "SELECT " +
					   "FP.TP_FORMA_PAGAMENTO," +
					   "FP.DESCRICAO," +
					   "SUM(P.VALOR) VALOR " +
					   "FROM FORMAS_PAGAMENTOS FP " +
					   "INNER JOIN PAGAMENTOS P " +
					   "ON FP.TP_FORMA_PAGAMENTO=P.TP_FORMA_PAGAMENTO " +
					   "INNER JOIN VENDAS V ON P.ID_VENDA=V.ID_VENDA " +
					   "WHERE V.CD_STATUS_VENDA='FIM' AND V.DATA>=? AND DATE(V.DATA)<=? " +
					   "GROUP BY FP.TP_FORMA_PAGAMENTO,FP.DESCRICAO " +
					   "ORDER BY VALOR";
		return db.rawQuery(query, new String[] {DT_INICIAL, DT_FINAL});
	}
	
	/**
	 * Lists each payment of finished sales in the range with its fiscal note and method
	 * description, by sale date. The inner join drops sales without a NOTAS_FISCAIS row.
	 */
	public static Cursor detalharFormaPagamento(Date dataInicial, Date dataFinal) {
		String DT_INICIAL = (String) DateFormat.format("yyyy-MM-dd", dataInicial);
		String DT_FINAL = (String) DateFormat.format("yyyy-MM-dd", dataFinal);
		String query = "SELECT " +
					   "V.DATA," +
					   "NF.MODELO," +
					   "NF.SERIE," +
					   "NF.NUMERO," +
					   "P.TP_FORMA_PAGAMENTO," +
					   "FP.DESCRICAO TP_DESCRICAO," +
					   "P.VALOR " +
					   "FROM PAGAMENTOS P " +
					   "INNER JOIN FORMAS_PAGAMENTOS FP ON P.TP_FORMA_PAGAMENTO=FP.TP_FORMA_PAGAMENTO " +
					   "INNER JOIN VENDAS V ON P.ID_VENDA=V.ID_VENDA " +
					   "INNER JOIN NOTAS_FISCAIS NF ON V.ID_VENDA=NF.ID_VENDA " +
					   "WHERE V.CD_STATUS_VENDA='FIM' AND V.DATA>=? AND DATE(V.DATA)<=? " +
					   "ORDER BY V.DATA ";
		return db.rawQuery(query, new String[] {DT_INICIAL, DT_FINAL});
	}

	/**
	 * Sums payment values of sales with fiscal notes, optionally bounded by emission date. When
	 * diferencaTotal is positive, that many of the newest payment rows are skipped before summing.
	 */
	public static Cursor somar(String dataInicial, String dataFinal, int diferencaTotal) throws SQLiteException {
		List<String> parametros = new ArrayList<String>();
		List<String> filtros = new ArrayList<String>();
		// Each filter and its parameter are appended together, so placeholders and arguments stay
		// in the same order whichever bounds are null.
		if (dataInicial != null) {
			filtros.add("NF.DT_EMISSAO>=?");
			parametros.add(dataInicial);
		}
		if (dataFinal != null) {
			filtros.add("NF.DT_EMISSAO<=?");
			parametros.add(dataFinal);
		}
		int tamanho = filtros.size();
		String query = "SELECT " +
				"ROUND(SUM(VALOR),2) VALOR FROM (SELECT P.VALOR " +
				"FROM PAGAMENTOS P " +
				"INNER JOIN VENDAS V ON P.ID_VENDA=V.ID_VENDA " +
				"INNER JOIN NOTAS_FISCAIS NF ON V.ID_VENDA=NF.ID_VENDA ";
		if (tamanho > 0) {
			query += "WHERE ";
			for (int i = 0; i < filtros.size(); i++) {
				if (i > 0)
					query += " AND ";
				query += filtros.get(i);
			}
		}
		// The ordering matters only when OFFSET is used: it decides which rows are skipped. For
		// example, diferencaTotal 3 drops the three payments with the latest emission dates.
		query += " ORDER BY NF.DT_EMISSAO DESC ";
		// In SQLite, LIMIT -1 means no limit, which is needed because OFFSET is only valid after a
		// LIMIT clause. The offset is a formatted int, not a bound parameter.
		if (diferencaTotal > 0)
			query += "LIMIT -1 OFFSET " + String.valueOf(diferencaTotal);
		query += ") ";
		return db.rawQuery(query, parametros.toArray(new String[0]));
	}

	/**
	 * Dumps every payment that has a fiscal note, with its note number, rounded value and method,
	 * with no date filter.
	 */
	public static Cursor exportar() throws SQLiteException {
		String query = "SELECT " +
					   "NF.NUMERO," +
					   "ROUND(P.VALOR,2) VALOR," +
					   "P.TP_FORMA_PAGAMENTO " +
					   "FROM PAGAMENTOS P " +
					   "INNER JOIN VENDAS V ON P.ID_VENDA=V.ID_VENDA " +
					   "INNER JOIN NOTAS_FISCAIS NF ON V.ID_VENDA=NF.ID_VENDA ";
		return db.rawQuery(query, null);
	}

	public static Cursor listarOutrosAdquirentes() {
		// CNPJ is aliased to _id, the column Android CursorAdapter requires.
		String query = "SELECT CNPJ _id,NOME FROM OUTROS_ADQUIRENTES ORDER BY _id DESC";
		return db.rawQuery(query, null);
	}
	
	/**
	 * Returns the CNPJ of the first other acquirer whose stored NOME occurs inside the given text,
	 * or a fixed default when none matches.
	 */
	public static String obterCnpj(String Nome) {
		String CNPJ = "12345678912345";
		// The LIKE is reversed: the argument is tested against a pattern built from each stored
		// name. A stored name ABC therefore matches an argument of ABC CREDITO, and which of
		// several matches wins is not defined by the query.
		String query = "SELECT CNPJ FROM OUTROS_ADQUIRENTES WHERE ? LIKE '%'||NOME||'%'";
		Cursor C = db.rawQuery(query, new String[]{Nome});
		if (C.moveToFirst()) {
			CNPJ = C.getString(C.getColumnIndex("CNPJ"));
		}
		C.close();
		return CNPJ;
	}

	/**
	 * Same reversed containment match as obterCnpj, returning the brand code or a fixed default
	 * code.
	 */
	public static String obterBandeira(String Nome) {
		String CD_BANDEIRA = "99";
		String query = "SELECT CD_BANDEIRA FROM SEFAZ_BANDEIRAS WHERE ? LIKE '%'||NOME||'%'";
		Cursor C = db.rawQuery(query, new String[]{Nome});
		if (C.moveToFirst()) {
			CD_BANDEIRA = C.getString(C.getColumnIndex("CD_BANDEIRA"));
		}
		C.close();
		return CD_BANDEIRA;
	}
	
	public static Cursor listarBandeirasSefaz() {
		// CD_BANDEIRA is aliased to _id for use in adapters.
		String query = "SELECT CD_BANDEIRA _id,NOME FROM SEFAZ_BANDEIRAS ORDER BY CD_BANDEIRA ";
		return db.rawQuery(query, null);
	}

	/**
	 * Only NOME changes, since CNPJ identifies the row; returns the count of rows updated.
	 */
	public static int atualizarOutrosAdquirentes(String CNPJ, String NOME) {
		ContentValues cv = new ContentValues();
		cv.put("NOME", NOME);
		return db.update("OUTROS_ADQUIRENTES",cv,"CNPJ=?", new String[] {CNPJ});
	}

	/**
	 * The caller supplies CNPJ as the key; the returned value is the row id from insert, or -1 on
	 * failure.
	 */
	public static int cadastrarOutrosAdquirentes(String CNPJ,String NOME) {
		ContentValues cv = new ContentValues();
		cv.put("CNPJ", CNPJ);
		cv.put("NOME", NOME);
		long ID_ADQUIRENTE = db.insert("OUTROS_ADQUIRENTES", null, cv);
		return ((int)ID_ADQUIRENTE);
	}

	public static int excluirOutrosAdquirentes(String CNPJ) {
		return db.delete("OUTROS_ADQUIRENTES","CNPJ=?",new String[] {CNPJ});
	}

	public static Cursor obterOutrosAdquirentes(String CNPJ) {
		String query = "SELECT CNPJ,NOME FROM OUTROS_ADQUIRENTES WHERE CNPJ=? ";
		String[] param = {CNPJ};
		return db.rawQuery(query, param );
	}

	/**
	 * Lists the payments of one sale with method description. Two LEFT JOINs turn the CAU and QNM
	 * attribute rows into AUTORIZACAO and NSU columns, which are NULL when absent. A payment with
	 * two attributes of the same type would appear twice.
	 */
	public static Cursor listarPagamentos(int ID_VENDA) throws SQLiteException {
		String query = "SELECT " +
					   "P.ID_PAGAMENTO _id, " +
					   "P.TP_FORMA_PAGAMENTO, " +
					   "P.VALOR VALOR, " +
					   "FP.DESCRICAO FP_DESCRICAO, " +
					   "A2.NSU NSU, " +
					   "A.AUTORIZACAO AUTORIZACAO " +
					   "FROM PAGAMENTOS P " +
					   "INNER JOIN FORMAS_PAGAMENTOS FP ON P.TP_FORMA_PAGAMENTO=FP.TP_FORMA_PAGAMENTO " +
					   "LEFT JOIN (" +
							  "SELECT " +
							  "A.ID_PAGAMENTO," +
							  "A.VALOR AUTORIZACAO " +
							  "FROM ATRIBUTOS_PAGAMENTOS A " +
							  "WHERE A.TP_ATRIBUTO_PAGAMENTO='CAU'" +
					   ") A ON P.ID_PAGAMENTO=A.ID_PAGAMENTO " +
					   "LEFT JOIN (" +
							  "SELECT " +
							  "A2.ID_PAGAMENTO," +
							  "A2.VALOR NSU " +
							  "FROM ATRIBUTOS_PAGAMENTOS A2 " +
							  "WHERE A2.TP_ATRIBUTO_PAGAMENTO='QNM'" +
					   ") A2 ON P.ID_PAGAMENTO=A2.ID_PAGAMENTO " +
					   "WHERE P.ID_VENDA=? ";
		return db.rawQuery(query, new String[] { Integer.toString(ID_VENDA) });
	}
	
	public static Cursor listarFormasPagamentos() throws SQLiteException {
		// Only four method codes are offered. Sorting on the boolean _id = 'DNR' descending puts
		// DNR first, and the order of the rest is left to SQLite.
		String query = "SELECT " +
					   "TP_FORMA_PAGAMENTO _id, " +
					   "DESCRICAO NOME " +
					   "FROM FORMAS_PAGAMENTOS " +
					   "WHERE TP_FORMA_PAGAMENTO IN ('DNR', 'CRT', 'CHQ', 'PIX') " +
					   "ORDER BY _id = 'DNR' DESC";
		return db.rawQuery(query, null);
	}
	
	/**
	 * Removes a payment's attributes first and then the payment itself, so no attribute rows are
	 * left pointing at a deleted payment.
	 */
	public static void estornar(int ID_PAGAMENTO) {
		String where = "ID_PAGAMENTO=?";
		String[] args = { 
				Integer.toString(ID_PAGAMENTO)
		};
		db.delete("ATRIBUTOS_PAGAMENTOS", where, args);
		db.delete("PAGAMENTOS", where, args);
	}
}
