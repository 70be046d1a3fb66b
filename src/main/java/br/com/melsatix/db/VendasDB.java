/*
 * Stores sales in VENDAS, their items in VENDAS_DETALHES, and reads payments, fiscal notes and
 * CFOP options, all through one static database handle that must be assigned before any call. A
 * sale is created by cadastrar, filled by adicionarItem, and later edited with alterarItem,
 * alterarCliente, alterarStatus or the delete methods. When an item is added, the product's unit
 * and tax data are copied into the item row, so later product changes do not alter recorded items.
 * obter rebuilds a Venda with its items, while obterPorStatus and calcularSaldoPagar total the
 * same item columns in SQL. Quantities and prices are rounded through Money before they are
 * stored.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.format.DateFormat;

import br.com.melsatix.util.Money;

import java.math.RoundingMode;
import java.util.Date;
import java.util.Vector;

public class VendasDB {

	/**
	 * Shared by every method in the class; calling any of them while it is null throws
	 * NullPointerException.
	 */
	public static SQLiteDatabase db;
	
	/**
	 * Holder for a sale and its items; obter derives valorTotal, desconto and acrescimo from the
	 * items rather than reading them from VENDAS.
	 */
	public static class Venda {
		public int idVenda, idEmpresa, idCliente;
		public String data, status;
		public float valorTotal, desconto, acrescimo;		
		public Vector<VendaItem> itens = new Vector<>();
		public Venda() {}
	}
	
	/**
	 * On input to adicionarItem, valorTotal is the amount actually charged, discount or surcharge
	 * included; when read back by obter, it is the stored gross quantity times unit price.
	 */
	public static class VendaItem
	{
		public int idVendaItem;
		public String descricao,cdProduto,gtin,unidade,cfop;
		public int idProduto;
		public float qtde,precoUnitario,valorTotal,desconto,acrescimo;
	}
	/**
	 * Filled only by obterNotaFiscal; indCancelada is true only when IND_CANCELADA holds exactly
	 * 1.
	 */
	public static class NotaFiscal {
		int idVenda;
		String numero,serie,modelo,chaveAcesso,dtTransmissao,dtEmissao,dtAutorizacao,dtImpressao,recibo,autorizacao;
		boolean indCancelada;
	}
	
	/**
	 * New sales default to status "PRE".
	 */
	public static int cadastrar(int idEmpresa, int idCliente ) throws SQLiteException
	{
		return cadastrar( idEmpresa, idCliente, "PRE");
	}
	/**
	 * Returns the new ID_VENDA, or -1 when SQLiteDatabase.insert fails. The current time is stored
	 * as text in the given pattern, and a client id of 0 or less is stored as NULL.
	 */
	public static int cadastrar(int idEmpresa, int idCliente, String status) throws SQLiteException
	{
		ContentValues values = new ContentValues();
		values.put("ID_EMPRESA", idEmpresa);
		values.put("DATA", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
		values.put("CD_STATUS_VENDA", status);
		if (idCliente > 0 )
			values.put("ID_CLIENTE", idCliente);
		else
			values.putNull("ID_CLIENTE");
		return (int) db.insert("VENDAS", null, values);
	}
	/**
	 * Returns null when no sale has this id, in which case the item query never runs; otherwise it
	 * returns the header plus every item row.
	 */
	public static Venda obter(int idVenda) throws SQLiteException {
		Cursor cursor = db.rawQuery("SELECT ID_VENDA,ID_EMPRESA,DATA,CD_STATUS_VENDA,IDENTIFICACAO,ID_CLIENTE FROM VENDAS WHERE ID_VENDA=?",
				new String[] { Integer.toString(idVenda) });
		Venda venda = null;
		if (cursor.moveToFirst()) {
			venda = new Venda();
			venda.idVenda = cursor.getInt(cursor.getColumnIndex("ID_VENDA"));
			venda.idEmpresa = cursor.getInt(cursor.getColumnIndex("ID_EMPRESA"));
			// A NULL ID_CLIENTE, which cadastrar writes for ids of 0 or less, reads back as 0
			// here.
			venda.idCliente = cursor.getInt(cursor.getColumnIndex("ID_CLIENTE"));
			venda.data = cursor.getString(cursor.getColumnIndex("DATA"));
			venda.status = cursor.getString(cursor.getColumnIndex("CD_STATUS_VENDA"));
			// Totals start at zero and are built up in the item loop, so a sale with no items
			// keeps 0 for valorTotal, desconto and acrescimo.
			venda.valorTotal = 0;
		}
		cursor.close();
		if (venda == null)
			return null;
		cursor = db.rawQuery("SELECT VD.ID_VENDA_DETALHE,VD.ID_PRODUTO,VD.QTDE,VD.VALOR_TOTAL,VD.CD_PRODUTO,VD.DESCRICAO,VD.GTIN,VD.PRECO_UNITARIO,VD.UNIDADE,VD.DESCONTO,VD.ACRESCIMO FROM VENDAS_DETALHES VD WHERE ID_VENDA=?",
				new String[] { Integer.toString(idVenda) });
		VendaItem item;
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			item = new VendaItem();
			item.idVendaItem = cursor.getInt(cursor.getColumnIndex("ID_VENDA_DETALHE"));
			item.qtde = cursor.getFloat(cursor.getColumnIndex("QTDE"));
			item.valorTotal = cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL"));
			item.idProduto = cursor.getInt(cursor.getColumnIndex("ID_PRODUTO"));
			item.cdProduto = cursor.getString(cursor.getColumnIndex("CD_PRODUTO"));
			item.descricao = cursor.getString(cursor.getColumnIndex("DESCRICAO"));
			item.gtin = cursor.getString(cursor.getColumnIndex("GTIN"));
			item.unidade = cursor.getString(cursor.getColumnIndex("UNIDADE"));
			item.precoUnitario = cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO"));
			item.desconto = cursor.getFloat(cursor.getColumnIndex("DESCONTO"));
			item.acrescimo = cursor.getFloat(cursor.getColumnIndex("ACRESCIMO"));
			venda.itens.add(item);
			// valorTotal adds up gross item totals, while discounts and surcharges are summed
			// separately. The net value is valorTotal - desconto + acrescimo, the same as TOTAL in
			// obterPorStatus.
			// Added as Money, as the sale screen adds them: a float sum can fall a cent short.
			venda.valorTotal = new Money(venda.valorTotal).add(item.valorTotal).toFloat();
			venda.desconto += cursor.getFloat(cursor.getColumnIndex("DESCONTO"));
			venda.acrescimo += cursor.getFloat(cursor.getColumnIndex("ACRESCIMO"));
		}
		cursor.close();
		return venda;
	}

	/**
	 * Returns the number of rows changed, which is 0 when the sale does not exist.
	 */
	public static int atualizarIdentificacao(int idVenda, String identificacao) throws SQLiteException {
		ContentValues values = new ContentValues();
		values.put("IDENTIFICACAO", identificacao);
		return db.update("VENDAS", values, "ID_VENDA=?", new String[] { Integer.toString(idVenda) });
	}
	/**
	 * Gives "" both when the sale does not exist and when IDENTIFICACAO is NULL, so callers never
	 * receive null.
	 */
	public static String obterIdentificacao(int idVenda) throws SQLiteException {
		String identificacao = "";
		Cursor cursor = db.rawQuery("SELECT IDENTIFICACAO FROM VENDAS WHERE ID_VENDA=?", new String[] { Integer.toString(idVenda) });
		if (cursor.moveToFirst())
			identificacao = cursor.getString(cursor.getColumnIndex("IDENTIFICACAO"));
		cursor.close();
		return identificacao==null ? "" : identificacao;
	}
	/**
	 * Adiciona um item à venda, com os dados fiscais obtidos do cadastro do produto
	 * @param idVenda
	 * @param item
	 * @return id do item inserido
	 */
	public static int adicionarItem(int idVenda, VendaItem item)
			throws SQLiteException {

		// The inner join means a product whose ID_UNIDADE_PRODUTO matches no unit is treated the
		// same as a missing product.
		Cursor cursor = db.rawQuery("SELECT U.NOME U_NOME,P.NCM,P.CEST,P.EX_TIPI,P.TP_SERVICO,P.TAXA_ICMS,P.TAXA_ISSQN,P.TAXA_PIS,P.TAXA_COFINS,P.TAXA_IPI,P.CST,P.CST_PIS,P.CST_COFINS,P.CD_ORIGEM, P.FCP"
				+ " FROM PRODUTOS P INNER JOIN UNIDADES_PRODUTOS U ON P.ID_UNIDADE_PRODUTO=U.ID_UNIDADE_PRODUTO"
				+ " WHERE P.ID_PRODUTO=?",
				new String[] { Integer.toString(item.idProduto) });
		// The cursor is closed before throwing, so nothing is inserted for an unknown product.
		if (!cursor.moveToFirst()) {
			cursor.close();
			throw new SQLiteException("Produto desconhecido");
		}
		String unidade = cursor.getString(cursor.getColumnIndex("U_NOME"));
		String ncm = cursor.getString(cursor.getColumnIndex("NCM"));
		String cest = cursor.getString(cursor.getColumnIndex("CEST"));
		String exTipi = cursor.getString(cursor.getColumnIndex("EX_TIPI"));
		String tpServico = cursor.getString(cursor.getColumnIndex("TP_SERVICO"));
		String cst = cursor.getString(cursor.getColumnIndex("CST"));
		String cstPis = cursor.getString(cursor.getColumnIndex("CST_PIS"));
		String cstCofins = cursor.getString(cursor.getColumnIndex("CST_COFINS"));
		float taxaIcms = cursor.getFloat(cursor.getColumnIndex("TAXA_ICMS"));
		float taxaIssqn= cursor.getFloat(cursor.getColumnIndex("TAXA_ISSQN"));
		float taxaPis = cursor.getFloat(cursor.getColumnIndex("TAXA_PIS"));
		float taxaCofins = cursor.getFloat(cursor.getColumnIndex("TAXA_COFINS"));
		String cdOrigem = cursor.getString(cursor.getColumnIndex("CD_ORIGEM"));
		int fcp = cursor.getInt(cursor.getColumnIndex("FCP"));
		cursor.close();
		
		ContentValues values = new ContentValues();
		values.put("ID_VENDA", idVenda);
		values.put("ID_PRODUTO", item.idProduto);
		values.put("DESCRICAO", item.descricao);
		if (item.gtin != null && item.gtin.length() > 0 )
			values.put("GTIN", item.gtin);
		values.put("CD_PRODUTO", item.cdProduto);
		// Gross total uses the rounded quantity and price, e.g. qtde 2 and price 3.50 give
		// VALOR_TOTAL 7.00; a charged valorTotal of 6.50 then stores DESCONTO 0.50, 7.20 stores
		// ACRESCIMO 0.20, and exactly 7.00 stores neither.
		float qtde = (new Money(item.qtde)).toFloat();
		float precoUnitario = (new Money(item.precoUnitario)).toFloat();
		float valorTotal = (new Money(qtde)).mult(precoUnitario).toFloat();
		values.put("QTDE", qtde);
		values.put("PRECO_UNITARIO", precoUnitario);
		values.put("VALOR_TOTAL", valorTotal);
		if ( item.valorTotal < valorTotal) // Desconto
		{
			values.put("DESCONTO", ( new Money(valorTotal)).add(-item.valorTotal).toFloat());
		}
		else if ( item.valorTotal > valorTotal ) // Acrescimo
		{
			values.put("ACRESCIMO",  ( new Money(item.valorTotal)).add(-valorTotal).toFloat());
			
		}
		values.put("IND_CANCELADO", 0);
		// A missing CFOP falls back to "5102".
		values.put("CFOP", item.cfop == null ? "5102" : item.cfop);
		values.put("UNIDADE", unidade);
		values.put("CD_ORIGEM",cdOrigem);
		// inserir dados fiscais apenas se for diferente de nulo
		if (ncm != null) {
			values.put("NCM", ncm);
			if (exTipi != null)
				values.put("EX_TIPI", exTipi);
		}
		if (cest != null)
			values.put("CEST", cest);
		if (tpServico != null)
			values.put("TP_SERVICO", tpServico);
		if (cst != null)
			values.put("CST", cst);
		if (cstPis != null )
			values.put("CST_PIS", cstPis);
		if (cstCofins != null )
			values.put("CST_COFINS", cstCofins);
		// Tax bases use the charged amount, not the gross total, and rates are percentages. For
		// example, 6.50 charged at an ICMS rate of 18 gives VALOR_ICMS 6.50 * 18 / 100 = 1.17,
		// rounded HALF_UP. A rate of zero or below leaves that tax's columns unset, and only ICMS
		// gets a base column.
		if (taxaIcms > 0)
		{
			values.put("BASE_ICMS",	new Money(item.valorTotal).toFloat());
			values.put("TAXA_ICMS", new Money(taxaIcms).toFloat());
			values.put("VALOR_ICMS", new Money(item.valorTotal * taxaIcms /100).toFloat(RoundingMode.HALF_UP) );
		}
		if (taxaIssqn > 0 )
		{
			values.put("TAXA_ISSQN", new Money(taxaIssqn).toFloat());
			values.put("VALOR_ISSQN", new Money(item.valorTotal * taxaIssqn /100).toFloat(RoundingMode.HALF_UP) );
		}
		if (taxaPis > 0 )
		{
			values.put("TAXA_PIS", new Money(taxaPis).toFloat());
			values.put("VALOR_PIS", new Money(item.valorTotal * taxaPis /100).toFloat(RoundingMode.HALF_UP) );
		}
		if (taxaCofins > 0 )
		{
			values.put("TAXA_COFINS", new Money(taxaCofins).toFloat());
			values.put("VALOR_COFINS", new Money(item.valorTotal * taxaCofins /100).toFloat(RoundingMode.HALF_UP) );
		}
		// Copied unconditionally; a NULL FCP on the product was read by getInt and is stored as 0.
		values.put("FCP",fcp);
		
		// Returns the new ID_VENDA_DETALHE, or -1 when the insert fails.
		return (int) db.insert("VENDAS_DETALHES", null, values);
	}
	
	/**
	 * Returns null when the sale has no fiscal note; if there are several, only the first row
	 * returned is used.
	 */
	public static NotaFiscal obterNotaFiscal(int idVenda) throws SQLiteException {
		Cursor cursor = db.rawQuery("SELECT NUMERO,DT_EMISSAO,SERIE,MODELO,IND_CANCELADA,ID_VENDA,CHAVE_ACESSO,RECIBO,DT_TRANSMISSAO,AUTORIZACAO,DT_AUTORIZACAO,DT_IMPRESSAO FROM NOTAS_FISCAIS WHERE ID_VENDA=?",
				new String[] { Integer.toString(idVenda) });
		NotaFiscal notaFiscal = null;
		if (cursor.moveToFirst()) {
			notaFiscal = new NotaFiscal();
			notaFiscal.idVenda = cursor.getInt(cursor.getColumnIndex("ID_VENDA"));
			notaFiscal.numero = cursor.getString(cursor.getColumnIndex("NUMERO"));
			notaFiscal.serie = cursor.getString(cursor.getColumnIndex("SERIE"));
			notaFiscal.modelo = cursor.getString(cursor.getColumnIndex("MODELO"));
			notaFiscal.dtEmissao = cursor.getString(cursor.getColumnIndex("DT_EMISSAO"));
			notaFiscal.chaveAcesso = cursor.getString(cursor.getColumnIndex("CHAVE_ACESSO"));
			notaFiscal.recibo = cursor.getString(cursor.getColumnIndex("RECIBO"));
			notaFiscal.dtTransmissao = cursor.getString(cursor.getColumnIndex("DT_TRANSMISSAO"));
			notaFiscal.autorizacao = cursor.getString(cursor.getColumnIndex("AUTORIZACAO"));
			notaFiscal.dtAutorizacao = cursor.getString(cursor.getColumnIndex("DT_AUTORIZACAO"));
			notaFiscal.dtImpressao = cursor.getString(cursor.getColumnIndex("DT_IMPRESSAO"));
			notaFiscal.indCancelada = cursor.getInt(cursor.getColumnIndex("IND_CANCELADA")) == 1;
		}
		cursor.close();
		return notaFiscal;	
	}
	/**
	 * 
	 * @param status
	 * @return Cursor
	 * - _id
	 * - DATA
	 * - ID_CLIENTE
	 * - CD_STATUS_VENDA
	 * - ID_EMPRESA
	 * - IDENTIFICACAO
	 * - ITENS
	 * - TOTAL
	 */
	public static Cursor obterPorStatus(String... status)
	{
		// The LEFT JOIN keeps sales without items, with ITENS and TOTAL NULL. TOTAL is the gross
		// item sum minus discounts plus surcharges. The _id alias gives the cursor the column that
		// Android cursor adapters need.
		String sql = "SELECT V.ID_VENDA _id,V.DATA,V.ID_CLIENTE,V.CD_STATUS_VENDA,V.ID_EMPRESA, V.IDENTIFICACAO, VD.ITENS,VD.TOTAL"
				+ " FROM VENDAS V"
				+ " LEFT JOIN (SELECT ID_VENDA, COUNT(ID_VENDA_DETALHE) ITENS, SUM(VALOR_TOTAL)-IFNULL(SUM(DESCONTO),0)+IFNULL(SUM(ACRESCIMO),0) TOTAL FROM VENDAS_DETALHES GROUP BY ID_VENDA) VD ON V.ID_VENDA=VD.ID_VENDA"
				+ " WHERE V.CD_STATUS_VENDA=? ";
		// One placeholder per status value, since the varargs array is passed directly as bind
		// arguments; e.g. ("PRE", "X") builds "CD_STATUS_VENDA=? OR V.CD_STATUS_VENDA=?".
		for (int i=1;i<status.length;i++)				
			sql += "OR V.CD_STATUS_VENDA=? ";
	
		return db.rawQuery(sql, status);
	}

	/**
	 * Atualiza o status da Venda
	 * @param idVenda a Venda a ser atualizada
	 * @param status o Novo status da Venda
	 * @return true caso consiga alterar
	 */
	public static boolean alterarStatus(int idVenda, String status) throws SQLiteException {
		ContentValues values = new ContentValues();
		values.put("CD_STATUS_VENDA", status);
		// False when no sale has this id.
		return db.update("VENDAS", values, "ID_VENDA=?", new String[] { idVenda + "" }) > 0;
	}

	/**
	 * Uses the same rule as cadastrar: a client id of 0 or less clears the client to NULL.
	 */
	public static boolean alterarCliente(int idVenda, int idCliente ) throws SQLiteException {
		ContentValues values = new ContentValues();
		if (idCliente > 0)
			values.put("ID_CLIENTE", idCliente);
		else
			values.putNull("ID_CLIENTE");
		return db.update("VENDAS", values, "ID_VENDA=?", new String[] { idVenda + "" }) > 0;
	}	
	/**
	 * Returns false when the sale had no items, even though the call then succeeded.
	 */
	public static boolean excluirItens(int idVenda) throws SQLiteException {
		return db.delete("VENDAS_DETALHES", "ID_VENDA=?", new String[] { idVenda + "" }) > 0;
	}
	
	public static boolean excluirItem(int idVendaDetalhe) throws SQLiteException
	{
		return db.delete("VENDAS_DETALHES", "ID_VENDA_DETALHE=?", new String[] { idVendaDetalhe + "" }) > 0;
	}
	
	/**
	 * Rounds quantity and price, then recomputes VALOR_TOTAL from them, e.g. 1.5 × 4.00 gives
	 * 6.00. Discount and surcharge are stored exactly as passed, and the tax columns written by
	 * adicionarItem are left untouched.
	 */
	public static boolean alterarItem(int idVendaDetalhe, float qtde, float precoUnitario, float valorTotal, float desconto, float acrescimo) throws SQLiteException
	{
		ContentValues values = new ContentValues();
		qtde = (new Money(qtde)).toFloat();
		precoUnitario = (new Money(precoUnitario)).toFloat();
		values.put("QTDE", qtde);
		values.put("PRECO_UNITARIO", precoUnitario);
		values.put("VALOR_TOTAL", new Money(qtde * precoUnitario).toFloat());
		values.put("DESCONTO", desconto);
		values.put("ACRESCIMO", acrescimo);
		return db.update("VENDAS_DETALHES", values,"ID_VENDA_DETALHE=?",new String[]{ idVendaDetalhe+"" })>0;
	}
	
	/**
	 * Obtém a primeira venda com status pendente.
	 * @return o ID_VENDA, ou 0 se não houver
	 */
	public static int obterPendente() throws SQLiteException {
		// Takes the lowest ID_VENDA among sales whose status row has IND_PENDENTE=1; sales whose
		// status is missing from STATUS_VENDAS are excluded by the inner join.
		Cursor cursor = db.rawQuery("SELECT V.ID_VENDA FROM VENDAS V INNER JOIN STATUS_VENDAS SV ON V.CD_STATUS_VENDA=SV.CD_STATUS_VENDA WHERE IND_PENDENTE=1 ORDER BY V.ID_VENDA",null);
		int idVenda = 0;
		if ( cursor.moveToFirst() ) {
			idVenda = cursor.getInt(cursor.getColumnIndex("ID_VENDA"));
		}
		cursor.close();			
		return idVenda;
	}
	/**
	 * Returns the net item value minus payments, each rounded to 2 decimals. For example, items of
	 * 7.00 with a 0.50 discount give 6.50, and 5.00 paid leaves 1.50. Overpayment yields a
	 * negative result.
	 */
	public static float calcularSaldoPagar(int idVenda) throws SQLiteException {
		
		Cursor cursor = db.rawQuery("SELECT ROUND(SUM(VALOR_TOTAL-IFNULL(DESCONTO,0)+IFNULL(ACRESCIMO,0)),2) VALOR FROM VENDAS_DETALHES WHERE ID_VENDA=?",
				new String[] { Integer.toString(idVenda) });
		// SUM over no rows still returns one row holding NULL, which getFloat reads as 0, so a
		// sale without items or payments yields 0.
		Money saldoVenda = cursor.moveToFirst() ? new Money(cursor.getFloat(cursor.getColumnIndex("VALOR"))) : new Money(0.0F);
		cursor.close();
		cursor = db.rawQuery("SELECT ROUND(SUM(VALOR),2) VALOR FROM PAGAMENTOS WHERE ID_VENDA=?",
				new String[] { Integer.toString(idVenda) });
		Money saldoPagar = cursor.moveToFirst() ? saldoVenda.add(-cursor.getFloat(cursor.getColumnIndex("VALOR"))) : saldoVenda;
		cursor.close();
		return saldoPagar.toFloat();
	}
	/**
	 * Returns false when no operation has this code.
	 */
	public static boolean selecionarCfop(String cdOperacao, boolean selecionado) {
		ContentValues values = new ContentValues();
		values.put("IND_SELECIONADO", selecionado ? 1 : 0);
		return db.update("OPERACOES_PRESTACAO", values,"CD_OPERACAO=?",new String[]{ cdOperacao })>0;
	}
	/**
	 * CODIGO_DESCRICAO joins code and description with a hyphen, and CD_OPERACAO doubles as the
	 * adapter's _id.
	 */
	public static Cursor listarCfop(boolean apenasSelecionados) {
		String sql="SELECT CD_OPERACAO _id, DESCRICAO, CD_OPERACAO||'-'||DESCRICAO CODIGO_DESCRICAO, IND_SELECIONADO FROM OPERACOES_PRESTACAO ";
		if (apenasSelecionados)
			sql+="WHERE IND_SELECIONADO=1 ";
		return db.rawQuery(sql,null);
	}
	
	/**
	 * The int argument is read as ID_NOTA_FISCAL when fromNf is true and as ID_VENDA otherwise;
	 * either way the cursor has one row per item with its product code and quantity.
	 */
	public static Cursor obterQtde(boolean fromNf, int cdOperacaoPrestacaoOuIdNotaFiscal)
	{
		String sql = fromNf ?
				"SELECT V.ID_VENDA, VD.CD_PRODUTO, VD.QTDE FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA = V.ID_VENDA INNER JOIN VENDAS_DETALHES VD ON V.ID_VENDA = VD.ID_VENDA WHERE NF.ID_NOTA_FISCAL =" + cdOperacaoPrestacaoOuIdNotaFiscal + " "				:
				"SELECT V.ID_VENDA, VD.CD_PRODUTO, VD.QTDE FROM VENDAS V INNER JOIN VENDAS_DETALHES VD ON V.ID_VENDA = VD.ID_VENDA WHERE V.ID_VENDA =" + cdOperacaoPrestacaoOuIdNotaFiscal + " ";
		return db.rawQuery(sql, null);		
	}
}
