/*
 * Stores fiscal-note rows in SQLite, reads them back, and turns a sale into the field trees used
 * for authorization. popularCFe and popularCFeV4 fill a CfeGrupo, and popularNFe fills an NfeNota.
 * A note is normally created by gerar and then populated. The outcome is written back through the
 * registrar methods, salvarXML, salvarQrCode and the contingency methods. Every query method uses
 * the static db handle, and several also read the static tipoAmbiente, which picks the service
 * rows and the homologation texts; both must be set before these methods run. Each populate method
 * reads the note, issuer, customer, items, totals and payments in that order, closing each cursor
 * before opening the next.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.melsatix.gui.ActivityDefault;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.Util;

import jalraVio.nfe.CfeGrupo;
import jalraVio.nfe.NfeGrupo;
import jalraVio.nfe.NfeNota;

import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotasFiscaisDB {
	/**
	 * Emission-type codes are written into TP_EMISSAO and ide/tpEmis. colocarEmContingencia stamps
	 * CONTINGENCIA_OFFLINE, and popularNFe adds dhCont and xJust whenever the stored TP_EMISSAO
	 * differs from EMISSAO_NORMAL.
	 */
	public final static String CONTINGENCIA_FSDA 	= "5";
	public final static String CONTINGENCIA_SVCAN 	= "6";
	public final static String CONTINGENCIA_SVCRS 	= "7";
	public final static String CONTINGENCIA_OFFLINE = "9";
	public final static String CONTINGENCIA_FS 		= "2";
	public final static String CONTINGENCIA_DPEC 	= "4";
	public final static String CONTINGENCIA_SCAN 	= "3";
	/**
	 * These are the values for tipoAmbiente. AMBIENTE_HOMOLOGACAO makes every populate method
	 * replace the customer name and the first item's description with fixed test texts.
	 */
	public final static String AMBIENTE_PRODUCAO 	= "1";
	public final static String AMBIENTE_HOMOLOGACAO = "2";
	public final static String EMISSAO_NORMAL 		= "1";
	/**
	 * The database is shared by all static methods and is never opened or closed here. It must be
	 * assigned before the first query, because no method checks it for null.
	 */
	public static SQLiteDatabase db;
	/**
	 * Goes into ide/tpAmb and into the QR-code content, and is the first parameter of
	 * obterEnderecoServico. Changing it therefore also changes which SEFAZ_SERVICOS rows are found
	 * for host, port and path.
	 */
	public static String tipoAmbiente = AMBIENTE_PRODUCAO;
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Util.locale);
	
	/**
	 * Returns the id of an open note for the sale and model. If a row for the same sale and model
	 * still has no DT_AUTORIZACAO, it is reused with a fresh DT_EMISSAO. Otherwise a new row is
	 * inserted with the model's current PROXIMO_NUMERO, MODELO and SERIE. PROXIMO_NUMERO is not
	 * advanced here; incrementarNumero does that as a separate call. Throws SQLiteException when
	 * the model code is unknown or the insert fails.
	 */
	public static int gerar(int idVenda, String cdModelo, String tpEmissao) throws SQLiteException {
		int idNota = 0;
		Cursor cursor;
		// Only unauthorized notes match, so retrying the same sale keeps the number it already has
		// instead of taking a new one. When several rows match, moveToFirst takes the first row
		// SQLite returns.
		cursor = db.rawQuery("SELECT ID_NOTA_FISCAL FROM NOTAS_FISCAIS WHERE ID_VENDA=? AND CD_MODELO=? AND DT_AUTORIZACAO IS NULL ", new String[]{ Integer.toString(idVenda), cdModelo });
		if (cursor.moveToFirst()) {
			idNota = cursor.getInt(cursor.getColumnIndex("ID_NOTA_FISCAL"));
		}
		cursor.close();
		String dtEmissao = Util.dataPadrao(new Date());
		if (idNota != 0) {
			ContentValues values = new ContentValues();
			values.put("DT_EMISSAO", dtEmissao);
			// On reuse only DT_EMISSAO changes. Number, series and TP_EMISSAO stay as first
			// stored, so the tpEmissao argument has no effect in this branch.
			db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
		}
		else {
			cursor = db.rawQuery("SELECT PROXIMO_NUMERO,MODELO,SERIE,CD_MODELO FROM MODELOS_NOTAS_FISCAIS WHERE CD_MODELO=? ",  new String[]{ cdModelo });
			if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("ID_VENDA", idVenda);
				// The new note takes the model's PROXIMO_NUMERO as it stands. Two calls for
				// different sales before incrementarNumero runs would read the same number.
				values.put("NUMERO", cursor.getInt(cursor.getColumnIndex("PROXIMO_NUMERO")));
				values.put("MODELO", cursor.getString(cursor.getColumnIndex("MODELO")));
				values.put("SERIE", cursor.getString(cursor.getColumnIndex("SERIE")));
				values.put("DT_EMISSAO", dtEmissao);
				values.put("IND_CANCELADA", 0);
				values.put("CD_MODELO", cursor.getString(cursor.getColumnIndex("CD_MODELO")));
				values.put("TP_EMISSAO", tpEmissao);
				values.put("TP_FINALIDADE", "1");// Gerando uma nota comum
				// SQLiteDatabase.insert returns the new rowid, or -1 on failure. The -1 case is
				// turned into an SQLiteException just below.
				idNota = (int) db.insert("NOTAS_FISCAIS", null, values);
				if (idNota == -1) {
					throw new SQLiteException("Falha na definição de modelo para criação da nota fiscal");
				}
			}
			else {
				throw new SQLiteException("Falha na definição de modelo para criação da nota fiscal");
			}
		}
		return idNota;
	}
	
	/**
	 * Builds the CF-e input tree for a note. It sets the fixed ide values from configuration, then
	 * adds issuer, customer, one det group per sale item, one pgto/MP group per payment, and the
	 * tax-transparency text in infAdic/infCpl. Throws SQLiteException when the note row or the
	 * issuer row is missing. Unlike popularCFeV4, it neither reads the FCP column nor writes any
	 * FCP field.
	 */
	public static CfeGrupo popularCFe(int idNota, String versaoDados) throws SQLiteException {
		NfeGrupo grupo;
		Cursor cursor;
		String cpfCnpj;
		Money valor;
		
		CfeGrupo dadosCfe = new CfeGrupo(null, null);
		
		dadosCfe.atribuirCampo("versaoDadosEnt", versaoDados);
		
		// The ide block takes the CNPJ and the signature from the ConfiguracoesDB keys
		// software.house and sing.ac. The register number is always the text 001.
		dadosCfe.atribuirCampo("ide" + "/CNPJ", ConfiguracoesDB.obter("software.house"));
		dadosCfe.atribuirCampo("ide" + "/signAC", ConfiguracoesDB.obter("sing.ac"));
		dadosCfe.atribuirCampo("ide" + "/numeroCaixa", "001");
		
		
		// Only two values are read from this row. C_CD_IBGE later becomes ISSQN cMunFG, and
		// CD_MODELO decides whether the IPI block is written. The INNER JOINs make the note count
		// as unknown when its sale, model or issuing company is missing.
		cursor = db.rawQuery("SELECT UF.CD_IBGE UF_CD_IBGE,NF.MODELO,NF.SERIE,NF.NUMERO,NF.DT_EMISSAO, "
				+ "NF.TP_EMISSAO,M.AMBIENTE,NF.TP_FINALIDADE, C.CD_IBGE C_CD_IBGE, NF.DT_CONTINGENCIA,M.CLASSE,NF.CD_MODELO "
				+ "FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA INNER JOIN MODELOS_NOTAS_FISCAIS M "
				+ "ON NF.CD_MODELO=M.CD_MODELO INNER JOIN EMPRESAS_EMISSORAS E ON V.ID_EMPRESA=E.ID_EMPRESA "
				+ "LEFT JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE LEFT JOIN "
				+ "UFS UF ON C.ID_UF=UF.ID_UF WHERE NF.ID_NOTA_FISCAL=?", new String[]{ "" + idNota});
		if (!cursor.moveToFirst()) { 
			cursor.close();
			throw new SQLiteException("Nota fiscal desconhecida");
		}
		String codMunicipio = cursor.getString(cursor.getColumnIndex("C_CD_IBGE"));
		String modelo = cursor.getString(cursor.getColumnIndex("CD_MODELO"));
		cursor.close();
		//Emitente
		cursor = db.rawQuery("SELECT E.CNPJCPF,E.RAZAO_SOCIAL,E.NOME_FANTASIA,E.LOGRADOURO,E.NUMERO,E.COMPLEMENTO, "
								+ "E.BAIRRO,C.CD_IBGE C_CD_IBGE,C.NOME C_NOME,UF.UF,E.CEP,P.CD_PAIS,P.NOME P_NOME, "
								+ "E.FONE,E.INSCR_ESTADUAL,E.INSCR_ESTADUAL_ST,E.INSCR_MUNICIPAL,E.CNAE,E.CRT, "
								+ "E.ALIQUOTA_IMP_MUNICIPAIS,E.ALIQUOTA_IMP_ESTADUAIS,E.ALIQUOTA_IMP_FEDERAIS, "
								+ "E.ALIQUOTA_IMP_FONTE "
								+ "FROM NOTAS_FISCAIS NF "
								+ "INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
								+ "INNER JOIN EMPRESAS_EMISSORAS E ON V.ID_EMPRESA=E.ID_EMPRESA "
								+ "LEFT JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE "
								+ "LEFT JOIN UFS UF ON C.ID_UF=UF.ID_UF "
								+ "LEFT JOIN PAISES P ON UF.ID_PAIS=P.ID_PAIS "
								+ "WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
		// The rates are declared without initial values. They are assigned only in the found-row
		// branch, and the else branch throws, which is what lets them be used when building the
		// tax text.
		float aliqImpMun, aliqImpEst, aliqImpFed;
		String aliqImpFon;
		if (cursor.moveToFirst()) { 
			cpfCnpj = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
			// A 14-character document is written as emit/CNPJ, and any other length as emit/CPF;
			// for example, an 11-character value goes to CPF.
			if (cpfCnpj.length() == 14)	dadosCfe.atribuirCampo("emit/CNPJ", cpfCnpj);
			else						dadosCfe.atribuirCampo("emit/CPF", cpfCnpj);
			aliqImpMun = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_MUNICIPAIS"));
			aliqImpEst = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_ESTADUAIS"));
			aliqImpFed = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_FEDERAIS"));
			aliqImpFon = cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_FONTE"));
			dadosCfe.atribuirCampo("emit/IE", cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL")));
			if (!cursor.isNull(cursor.getColumnIndex("INSCR_MUNICIPAL"))) {
				dadosCfe.atribuirCampo("emit/IM", cursor.getString(cursor.getColumnIndex("INSCR_MUNICIPAL")));
			}
			// The ISSQN regime setting is optional and is left out when it is empty. indRatISSQN
			// is always copied exactly as stored in the configuration.
			String cRegTribISSQN = ConfiguracoesDB.obter("cRegTribISSQN");
			if(!cRegTribISSQN.equals("")){
				dadosCfe.atribuirCampo("emit/cRegTribISSQN", cRegTribISSQN);
			}
			dadosCfe.atribuirCampo("emit/indRatISSQN", ConfiguracoesDB.obter("indRatISSQN"));
		}
		else {
			cursor.close();
			throw new SQLiteException("Nota fiscal desconhecida");
		}
		cursor.close();
		//Destinatário
		cursor= db.rawQuery("SELECT CL.CNPJCPF,CL.TIPO_PESSOA,CL.NOME,CL.NOME_FANTASIA,CL.LOGRADOURO,CL.NUMERO,CL.COMPLEMENTO, "+
	        		"CL.BAIRRO,C.CD_IBGE C_CD_IBGE,C.NOME C_NOME,UF.UF,CL.CEP,P.CD_PAIS,P.NOME P_NOME, "+
	        		"CL.FONE1,CL.INSCR_ESTADUAL,CL.INSCR_MUNICIPAL,CL.EMAIL "+
	        		"FROM NOTAS_FISCAIS NF "+
	        		"INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "+
	        		"LEFT JOIN CLIENTES CL ON V.ID_CLIENTE=CL.ID_CLIENTE "+
	        		"LEFT JOIN CIDADES C ON CL.ID_CIDADE=C.ID_CIDADE "+
	        		"LEFT JOIN UFS UF ON C.ID_UF=UF.ID_UF "+
	        		"LEFT JOIN PAISES P ON UF.ID_PAIS=P.ID_PAIS "+
	        		"WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
	        // CLIENTES is LEFT JOINed, so a sale without a customer still returns a row, with NULL
	        // CNPJCPF, and no dest field is written. Only a missing note makes this query return
	        // no row and throw.
	        if (cursor.moveToFirst()) {
				String tipoPessoa = cursor.getString(cursor.getColumnIndex("TIPO_PESSOA"));
				cpfCnpj = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
				if (cpfCnpj != null) {
					// A TIPO_PESSOA of J sends the document as CNPJ and F sends it as CPF. Any
					// other value is sent as idEstrangeiro.
					if (tipoPessoa.equals("J")) { 
						dadosCfe.atribuirCampo("dest/CNPJ", cpfCnpj);
					}
					else if (tipoPessoa.equals("F")) {
						dadosCfe.atribuirCampo("dest/CPF", cpfCnpj);
					}
					else {
						dadosCfe.atribuirCampo("dest/idEstrangeiro", cpfCnpj);
					}
					
					// In homologation the customer name is always replaced by the fixed text. In
					// production a NULL or empty NOME leaves xNome out.
					if (tipoAmbiente.equals(AMBIENTE_HOMOLOGACAO)) {
						dadosCfe.atribuirCampo("dest/xNome", "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
					}
					else if (!(cursor.isNull(cursor.getColumnIndex("NOME")) || cursor.getString(cursor.getColumnIndex("NOME")).equals(""))) {
						dadosCfe.atribuirCampo("dest/xNome", cursor.getString(cursor.getColumnIndex("NOME")));
					}
				}
			}
	        else {
	        	cursor.close();
	        	throw new SQLiteException("Nota fiscal desconhecida");
	        }
		cursor.close();
		//Informações dos itens
        cursor = db.rawQuery("SELECT D.CD_PRODUTO,D.GTIN,D.DESCRICAO,D.NCM,D.CEST,D.EX_TIPI,D.UNIDADE,D.CFOP, "+
        		"D.QTDE,D.PRECO_UNITARIO,D.VALOR_TOTAL,D.DESCONTO,D.ACRESCIMO,D.CST,D.CST_PIS,D.CST_COFINS, "+
        		"D.BASE_ICMS,D.TAXA_ICMS,D.VALOR_ICMS,D.TAXA_ISSQN,D.VALOR_ISSQN, "+
        		"D.TP_SERVICO,D.TAXA_PIS,D.VALOR_PIS,D.TAXA_COFINS,D.VALOR_COFINS, "+
        		"D.TAXA_IPI,D.VALOR_IPI,D.CD_ORIGEM "+
                "FROM NOTAS_FISCAIS NF INNER JOIN VENDAS_DETALHES D ON NF.ID_VENDA=D.ID_VENDA WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
        // Items are numbered from 1 in cursor order. A sale without items makes moveToFirst fail,
        // so no det group is written and the tree goes on to totals and payments.
        if (cursor.moveToFirst()) {
        	String cst, cstPis, cstCofins;
    		int nItem = 1;
        	while(!cursor.isAfterLast()) {
        		grupo = dadosCfe.criarGrupo("det");
        		grupo.atribuirCampo("nItem", String.valueOf(nItem));
        		// Only the item with nItem 1 gets the homologation text as its description. Later
        		// items keep their own description, passed through Util.replaceAmp.
        		grupo.atribuirCampo("prod/cProd", cursor.getString(cursor.getColumnIndex("CD_PRODUTO")));
        		//NF-E teste
        		grupo.atribuirCampo("prod/xProd", 
    					tipoAmbiente.equals(AMBIENTE_HOMOLOGACAO) && nItem==1 
                		? "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL"
                		: Util.replaceAmp(cursor.getString(cursor.getColumnIndex("DESCRICAO"))));
        		grupo.atribuirCampo("prod/NCM", cursor.getString(cursor.getColumnIndex("NCM")));
        		if (!cursor.isNull(cursor.getColumnIndex("CEST"))) {
        			grupo.atribuirCampo("prod/CEST", cursor.getString(cursor.getColumnIndex("CEST")));
        		}
        		grupo.atribuirCampo("prod/CFOP", cursor.getString(cursor.getColumnIndex("CFOP")));
        		grupo.atribuirCampo("prod/uCom", cursor.getString(cursor.getColumnIndex("UNIDADE")));
        		// Quantity is written with four decimals and unit price with two. For example,
        		// QTDE 1.5 becomes 1.5000 and PRECO_UNITARIO 3.2 becomes 3.20.
        		grupo.atribuirCampo("prod/qCom", format(cursor.getFloat(cursor.getColumnIndex("QTDE")), 4));
        		grupo.atribuirCampo("prod/vUnCom", format(cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO")), 2));
                grupo.atribuirCampo("prod/indRegra", "A"); 
        		// vDesc and vOutro are added only when the column is not NULL. A stored 0 is still
        		// written, as 0.00.
        		if (!cursor.isNull(cursor.getColumnIndex("DESCONTO"))) {
        			grupo.atribuirCampo("prod/vDesc", format(cursor.getFloat(cursor.getColumnIndex("DESCONTO")), 2));
        		}
        		if (!cursor.isNull(cursor.getColumnIndex("ACRESCIMO"))) {
        			grupo.atribuirCampo("prod/vOutro", format(cursor.getFloat(cursor.getColumnIndex("ACRESCIMO")), 2));
        		}
        		// The CST picks the ICMS group. 00 and 20 go under ICMS00 or ICMS20 with origin,
        		// CST and rate. 60 goes under ICMS60, and 500 under ICMSSN500 with the code in
        		// CSOSN. 102, 103, 300 and 400 all share the ICMSSN102 group, keeping their own
        		// code in CSOSN. Any other code writes no ICMS group, and a NULL CST also skips
        		// IPI, PIS and COFINS for the item.
        		cst = cursor.getString(cursor.getColumnIndex("CST"));
        		if (cst != null) {
                    // Every item with a CST gets the same vItem12741 text, 1.00. It is not
                    // computed from the item's values.
                    grupo.atribuirCampo("imposto/vItem12741", "1.00");
					if (cst.equals("00") || cst.equals("20")) {
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/Orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
			    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/CST", cst);
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/pICMS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_ICMS")), 2));
					}
					else if (cst.equals("60")) {
			    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
			    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/CST", cst);
			    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/pST", ".00");
					}
					else if (cst.equals("500")) {
						grupo.atribuirCampo("imposto/ICMS/ICMSSN"+cst+"/Orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
						grupo.atribuirCampo("imposto/ICMS/ICMSSN"+cst+"/CSOSN", cst);
					}
					else if (cst.equals("102") || cst.equals("103") || cst.equals("300") || cst.equals("400")) {
						grupo.atribuirCampo("imposto/ICMS/ICMSSN102/Orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
						grupo.atribuirCampo("imposto/ICMS/ICMSSN102/CSOSN", cst);
					}
        		}
				//ISSQN
        		if (!cursor.isNull(cursor.getColumnIndex("VALOR_ISSQN"))) {
					grupo.atribuirCampo("imposto/ISSQN/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
					grupo.atribuirCampo("imposto/ISSQN/vAliq", format(cursor.getFloat(cursor.getColumnIndex("TAXA_ISSQN")), 2));
					grupo.atribuirCampo("imposto/ISSQN/vISSQN", format(cursor.getFloat(cursor.getColumnIndex("VALOR_ISSQN")), 2));
					grupo.atribuirCampo("imposto/ISSQN/cMunFG", codMunicipio);
					grupo.atribuirCampo("imposto/ISSQN/cListServ", cursor.getString(cursor.getColumnIndex("TP_SERVICO")));
		            grupo.atribuirCampo("imposto/ISSQN/cSitTrib", "N");					
				}
				
				if (cst != null) {
					//IPI - NFE
					if (modelo.equals("NFE")) {
						grupo.atribuirCampo("imposto/IPI/cEnq", "999");
						grupo.atribuirCampo("imposto/IPI/IPITrib/CST", 
								cursor.getFloat(cursor.getColumnIndex("TAXA_IPI")) > 0.01f 
								? "50"	//TRIBUTADO
								: "99");//OUTRAS SAIDAS
						grupo.atribuirCampo("imposto/IPI/IPITrib/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/IPI/IPITrib/pIPI", format(cursor.getFloat(cursor.getColumnIndex("TAXA_IPI")), 4));					
					}
					//PIS
					cstPis = cursor.getString(cursor.getColumnIndex("CST_PIS"));
					if ("04".equals(cstPis) || "05".equals(cstPis) || "06".equals(cstPis) || 
					"07".equals(cstPis) || "08".equals(cstPis) || "09".equals(cstPis)) {
						grupo.atribuirCampo("imposto/PIS/PISNT/CST", cstPis);
					}
					else if ("49".equals(cstPis) || "50".equals(cstPis) || "51".equals(cstPis) || 
							"52".equals(cstPis) || "53".equals(cstPis) || "54".equals(cstPis) ||
							"55".equals(cstPis) || "56".equals(cstPis) || "60".equals(cstPis) || 
							"61".equals(cstPis) || "62".equals(cstPis) || "63".equals(cstPis) ||
							"64".equals(cstPis) || "65".equals(cstPis) || "66".equals(cstPis) || 
							"67".equals(cstPis) || "70".equals(cstPis) || "71".equals(cstPis) ||
							"72".equals(cstPis) || "73".equals(cstPis) || "74".equals(cstPis) || 
							"75".equals(cstPis) || "98".equals(cstPis) || "99".equals(cstPis)) {
						grupo.atribuirCampo("imposto/PIS/PISOutr/CST", cstPis);
						grupo.atribuirCampo("imposto/PIS/PISOutr/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/PIS/PISOutr/pPIS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_PIS")), 2));
						grupo.atribuirCampo("imposto/PIS/PISOutr/vPIS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_PIS")), 2));					
					}
					else { //Tributada normalmente
						grupo.atribuirCampo("imposto/PIS/PISAliq/CST", "01");
						grupo.atribuirCampo("imposto/PIS/PISAliq/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/PIS/PISAliq/pPIS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_PIS")), 4));					
					}
					//COFINS
					cstCofins = cursor.getString(cursor.getColumnIndex("CST_COFINS"));
					if ("04".equals(cstCofins) || "05".equals(cstCofins) || "06".equals(cstCofins) || 
							"07".equals(cstCofins) || "08".equals(cstCofins) || "09".equals(cstCofins)) {
						grupo.atribuirCampo("imposto/COFINS/COFINSNT/CST", cstCofins);
					}
					else if ("49".equals(cstCofins) || "50".equals(cstCofins) || "51".equals(cstCofins) || 
							"52".equals(cstCofins) || "53".equals(cstCofins) || "54".equals(cstCofins) ||
							"55".equals(cstCofins) || "56".equals(cstCofins) || "60".equals(cstCofins) || 
							"61".equals(cstCofins) || "62".equals(cstCofins) || "63".equals(cstCofins) ||
							"64".equals(cstCofins) || "65".equals(cstCofins) || "66".equals(cstCofins) || 
							"67".equals(cstCofins) || "70".equals(cstCofins) || "71".equals(cstCofins) ||
							"72".equals(cstCofins) || "73".equals(cstCofins) || "74".equals(cstCofins) || 
							"75".equals(cstCofins) || "98".equals(cstCofins) || "99".equals(cstCofins)) {
						grupo.atribuirCampo("imposto/COFINS/COFINSOutr/CST", cstCofins);
						grupo.atribuirCampo("imposto/COFINS/COFINSOutr/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/COFINS/COFINSOutr/pCOFINS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_COFINS")), 2));
						grupo.atribuirCampo("imposto/COFINS/COFINSOutr/vCOFINS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_COFINS")), 2));					
					}
					else { //Tributada normalmente
						grupo.atribuirCampo("imposto/COFINS/COFINSAliq/CST", "01");
						grupo.atribuirCampo("imposto/COFINS/COFINSAliq/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/COFINS/COFINSAliq/pCOFINS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_COFINS")), 4));					
					}
				}
				// The counter and moveToNext both sit at the end of the body, so each row is
				// handled once. isAfterLast then ends the loop after the last item.
				nItem += 1;
        		cursor.moveToNext();
        	}
        }
        cursor.close();
        //Totalizadores
        cursor = db.rawQuery("SELECT SUM(D.BASE_ICMS) BASE_ICMS,SUM(D.VALOR_ICMS) VALOR_ICMS, "+
        		"SUM(D.VALOR_TOTAL) VALOR_TOTAL,SUM(D.DESCONTO) DESCONTO,SUM(D.VALOR_PIS) VALOR_PIS, "+
        		"SUM(D.VALOR_COFINS) VALOR_COFINS,SUM(D.ACRESCIMO) ACRESCIMO, SUM(D.VALOR_IPI) VALOR_IPI " +
                "FROM NOTAS_FISCAIS NF "+
        		"INNER JOIN VENDAS_DETALHES D ON NF.ID_VENDA=D.ID_VENDA "+
        		"WHERE NF.ID_NOTA_FISCAL=?", new String[]{Integer.toString(idNota)});
        // An aggregate query without GROUP BY always returns exactly one row, so moveToFirst
        // succeeds even for a sale with no items.
        cursor.moveToFirst();
        // The note value is taken from the stored item sums, not from the det groups:
        // SUM(VALOR_TOTAL) minus SUM(DESCONTO) plus SUM(ACRESCIMO). For example, 100 − 10 + 5
        // gives 95.
        float valorNf = cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL"))	-cursor.getFloat(cursor.getColumnIndex("DESCONTO"))	+cursor.getFloat(cursor.getColumnIndex("ACRESCIMO"));
        cursor.close();
		//Pagamentos	
		cursor = db.rawQuery("SELECT P.ID_PAGAMENTO,P.TP_FORMA_PAGAMENTO,P.VALOR "
				+ "FROM PAGAMENTOS P "
				+ "INNER JOIN NOTAS_FISCAIS NF ON P.ID_VENDA=NF.ID_VENDA "
				+ "WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
        // The cursor starts before the first row, so moveToNext visits every payment, the first
        // one included. A sale with no payments writes no pgto/MP group.
        while(cursor.moveToNext()) {
        	grupo = dadosCfe.criarGrupo("pgto/MP");
        	String tipoPag = cursor.getString(cursor.getColumnIndex("TP_FORMA_PAGAMENTO"));
        	// OCR is turned into CRT before the mapping, so both end up as 03. DNR gives 01, CHQ
        	// gives 02, and any other type gives 99.
        	if(tipoPag.equals("OCR")){
        	    tipoPag = "CRT";
            }
			grupo.atribuirCampo("cMP",tipoPag.equals("DNR") ? "01"
                            : (tipoPag.equals("CRT") ? "03"
                            : (tipoPag.equals("CHQ") ? "02"
                            : "99")));
			// Only the row where isFirst is true gets one cent added. A first payment of 50.00 is
			// written as 50.01, while later payments are written as stored.
			grupo.atribuirCampo("vMP", format(cursor.getFloat(cursor.getColumnIndex("VALOR")) + (cursor.isFirst() ? 0.01f : 0), 2));
		}
        cursor.close();
        //Informações adicionais
        valor = new Money(valorNf);
        // Each tax share is valorNf times the issuer's rate divided by 100. With valorNf 95 and
        // municipal, state and federal rates of 2, 5 and 10, the shares are 1.9, 4.75 and 9.5.
        // Their sum is 16.15 and the combined percentage is 17.
        Money valor1 = valor.mult(aliqImpMun/100);
        Money valor2 = valor.mult(aliqImpEst/100);
        Money valor3 = valor.mult(aliqImpFed/100);
        Money alq = new Money(aliqImpMun + aliqImpEst + aliqImpFed);
        // The text lists the federal share first, then state, then municipal, then the total with
        // the combined percentage. ALIQUOTA_IMP_FONTE is appended unchanged as the source label.
        dadosCfe.atribuirCampo("infAdic/infCpl", 
            "Voce pagou aproximadamente: R$ "
            + valor3.toString() + " de tributos federais " 
            + "R$ " + valor2.toString() + " de tributos estaduais " 
            + "R$ " + valor1.toString() + " de tributos municipais "
            + "R$ " + valor3.add(valor2.add(valor1)).toString() 
            + "(" + alq.toString() + "%)" + " de tributos Fonte: " + aliqImpFon);
        return dadosCfe;
	}
	
	/**
	 * Runs the same steps and has the same error cases as popularCFe. In addition, the item query
	 * reads D.FCP, and items with CST 00, 20, 60 or 500 get FCP percentage and value fields from
	 * calculoFcp. ICMS60 also gets fixed zero retained-ST fields. ICMSSN500 writes its origin
	 * under a lower-case orig tag, where popularCFe uses Orig.
	 */
	public static CfeGrupo popularCFeV4(int idNota, String versaoDados) throws SQLiteException {
		NfeGrupo grupo;
		Cursor cursor;
		String cpfCnpj;
		Money valor;

		CfeGrupo dadosCfe = new CfeGrupo(null, null);

		dadosCfe.atribuirCampo("versaoDadosEnt", versaoDados);

		dadosCfe.atribuirCampo("ide" + "/CNPJ", ConfiguracoesDB.obter("software.house"));
		dadosCfe.atribuirCampo("ide" + "/signAC", ConfiguracoesDB.obter("sing.ac"));
		dadosCfe.atribuirCampo("ide" + "/numeroCaixa", "001");


		cursor = db.rawQuery("SELECT UF.CD_IBGE UF_CD_IBGE,NF.MODELO,NF.SERIE,NF.NUMERO,NF.DT_EMISSAO, "
				+ "NF.TP_EMISSAO,M.AMBIENTE,NF.TP_FINALIDADE, C.CD_IBGE C_CD_IBGE, NF.DT_CONTINGENCIA,M.CLASSE,NF.CD_MODELO "
				+ "FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA INNER JOIN MODELOS_NOTAS_FISCAIS M "
				+ "ON NF.CD_MODELO=M.CD_MODELO INNER JOIN EMPRESAS_EMISSORAS E ON V.ID_EMPRESA=E.ID_EMPRESA "
				+ "LEFT JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE LEFT JOIN "
				+ "UFS UF ON C.ID_UF=UF.ID_UF WHERE NF.ID_NOTA_FISCAL=?", new String[]{ "" + idNota});
		if (!cursor.moveToFirst()) {
			cursor.close();
			throw new SQLiteException("Nota fiscal desconhecida");
		}
		String codMunicipio = cursor.getString(cursor.getColumnIndex("C_CD_IBGE"));
		String modelo = cursor.getString(cursor.getColumnIndex("CD_MODELO"));
		cursor.close();
		//Emitente
		cursor = db.rawQuery("SELECT E.CNPJCPF,E.RAZAO_SOCIAL,E.NOME_FANTASIA,E.LOGRADOURO,E.NUMERO,E.COMPLEMENTO, "
				+ "E.BAIRRO,C.CD_IBGE C_CD_IBGE,C.NOME C_NOME,UF.UF,E.CEP,P.CD_PAIS,P.NOME P_NOME, "
				+ "E.FONE,E.INSCR_ESTADUAL,E.INSCR_ESTADUAL_ST,E.INSCR_MUNICIPAL,E.CNAE,E.CRT, "
				+ "E.ALIQUOTA_IMP_MUNICIPAIS,E.ALIQUOTA_IMP_ESTADUAIS,E.ALIQUOTA_IMP_FEDERAIS, "
				+ "E.ALIQUOTA_IMP_FONTE "
				+ "FROM NOTAS_FISCAIS NF "
				+ "INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
				+ "INNER JOIN EMPRESAS_EMISSORAS E ON V.ID_EMPRESA=E.ID_EMPRESA "
				+ "LEFT JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE "
				+ "LEFT JOIN UFS UF ON C.ID_UF=UF.ID_UF "
				+ "LEFT JOIN PAISES P ON UF.ID_PAIS=P.ID_PAIS "
				+ "WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
		float aliqImpMun, aliqImpEst, aliqImpFed;
		String aliqImpFon;
		if (cursor.moveToFirst()) {
			cpfCnpj = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
			if (cpfCnpj.length() == 14)	dadosCfe.atribuirCampo("emit/CNPJ", cpfCnpj);
			else						dadosCfe.atribuirCampo("emit/CPF", cpfCnpj);
			aliqImpMun = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_MUNICIPAIS"));
			aliqImpEst = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_ESTADUAIS"));
			aliqImpFed = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_FEDERAIS"));
			aliqImpFon = cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_FONTE"));
			dadosCfe.atribuirCampo("emit/IE", cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL")));
			if (!cursor.isNull(cursor.getColumnIndex("INSCR_MUNICIPAL"))) {
				dadosCfe.atribuirCampo("emit/IM", cursor.getString(cursor.getColumnIndex("INSCR_MUNICIPAL")));
			}
			String cRegTribISSQN = ConfiguracoesDB.obter("cRegTribISSQN");
			if(!cRegTribISSQN.equals("")){
				dadosCfe.atribuirCampo("emit/cRegTribISSQN", cRegTribISSQN);
			}
			dadosCfe.atribuirCampo("emit/indRatISSQN", ConfiguracoesDB.obter("indRatISSQN"));
		}
		else {
			cursor.close();
			throw new SQLiteException("Nota fiscal desconhecida");
		}
		cursor.close();
		//Destinatário
		cursor= db.rawQuery("SELECT CL.CNPJCPF,CL.TIPO_PESSOA,CL.NOME,CL.NOME_FANTASIA,CL.LOGRADOURO,CL.NUMERO,CL.COMPLEMENTO, "+
				"CL.BAIRRO,C.CD_IBGE C_CD_IBGE,C.NOME C_NOME,UF.UF,CL.CEP,P.CD_PAIS,P.NOME P_NOME, "+
				"CL.FONE1,CL.INSCR_ESTADUAL,CL.INSCR_MUNICIPAL,CL.EMAIL "+
				"FROM NOTAS_FISCAIS NF "+
				"INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "+
				"LEFT JOIN CLIENTES CL ON V.ID_CLIENTE=CL.ID_CLIENTE "+
				"LEFT JOIN CIDADES C ON CL.ID_CIDADE=C.ID_CIDADE "+
				"LEFT JOIN UFS UF ON C.ID_UF=UF.ID_UF "+
				"LEFT JOIN PAISES P ON UF.ID_PAIS=P.ID_PAIS "+
				"WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
		if (cursor.moveToFirst()) {
			String tipoPessoa = cursor.getString(cursor.getColumnIndex("TIPO_PESSOA"));
			cpfCnpj = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
			if (cpfCnpj != null) {
				if (tipoPessoa.equals("J")) {
					dadosCfe.atribuirCampo("dest/CNPJ", cpfCnpj);
				}
				else if (tipoPessoa.equals("F")) {
					dadosCfe.atribuirCampo("dest/CPF", cpfCnpj);
				}
				else {
					dadosCfe.atribuirCampo("dest/idEstrangeiro", cpfCnpj);
				}

				if (tipoAmbiente.equals(AMBIENTE_HOMOLOGACAO)) {
					dadosCfe.atribuirCampo("dest/xNome", "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
				}
				else if (!(cursor.isNull(cursor.getColumnIndex("NOME")) || cursor.getString(cursor.getColumnIndex("NOME")).equals(""))) {
					dadosCfe.atribuirCampo("dest/xNome", cursor.getString(cursor.getColumnIndex("NOME")));
				}
			}
		}
		else {
			cursor.close();
			throw new SQLiteException("Nota fiscal desconhecida");
		}
		cursor.close();
		//Informações dos itens
		cursor = db.rawQuery("SELECT D.CD_PRODUTO,D.GTIN,D.DESCRICAO,D.NCM,D.CEST,D.EX_TIPI,D.UNIDADE,D.CFOP, "+
				"D.QTDE,D.PRECO_UNITARIO,D.VALOR_TOTAL,D.DESCONTO,D.ACRESCIMO,D.CST,D.CST_PIS,D.CST_COFINS, "+
				"D.BASE_ICMS,D.TAXA_ICMS,D.VALOR_ICMS,D.TAXA_ISSQN,D.VALOR_ISSQN, "+
				"D.TP_SERVICO,D.TAXA_PIS,D.VALOR_PIS,D.TAXA_COFINS,D.VALOR_COFINS, "+
				"D.TAXA_IPI,D.VALOR_IPI,D.CD_ORIGEM, D.FCP "+
				"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS_DETALHES D ON NF.ID_VENDA=D.ID_VENDA WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
		if (cursor.moveToFirst()) {
			String cst, cstPis, cstCofins;
			int nItem = 1;
			while(!cursor.isAfterLast()) {
				// Discount and surcharge start as 0.00 so that calculoFcp can parse them when the
				// columns are NULL. When present, they hold the same two-decimal strings written
				// to vDesc and vOutro.
				String descDouble = "0.00", acessDouble = "0.00";
				grupo = dadosCfe.criarGrupo("det");
				grupo.atribuirCampo("nItem", String.valueOf(nItem));
				grupo.atribuirCampo("prod/cProd", cursor.getString(cursor.getColumnIndex("CD_PRODUTO")));

				grupo.atribuirCampo("prod/xProd",
						tipoAmbiente.equals(AMBIENTE_HOMOLOGACAO) && nItem==1
						? "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL"
						: Util.replaceAmp(cursor.getString(cursor.getColumnIndex("DESCRICAO"))));

				grupo.atribuirCampo("prod/NCM", cursor.getString(cursor.getColumnIndex("NCM")));
				if (!cursor.isNull(cursor.getColumnIndex("CEST"))) {
					grupo.atribuirCampo("prod/CEST", cursor.getString(cursor.getColumnIndex("CEST")));
				}
				grupo.atribuirCampo("prod/CFOP", cursor.getString(cursor.getColumnIndex("CFOP")));
				grupo.atribuirCampo("prod/uCom", cursor.getString(cursor.getColumnIndex("UNIDADE")));
				grupo.atribuirCampo("prod/qCom", format(cursor.getFloat(cursor.getColumnIndex("QTDE")), 4));
				grupo.atribuirCampo("prod/vUnCom", format(cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO")), 2));
				grupo.atribuirCampo("prod/indRegra", "A");
				if (!cursor.isNull(cursor.getColumnIndex("DESCONTO"))) {
					grupo.atribuirCampo("prod/vDesc", format(cursor.getFloat(cursor.getColumnIndex("DESCONTO")), 2));
					descDouble = format(cursor.getFloat(cursor.getColumnIndex("DESCONTO")), 2);
				}
				if (!cursor.isNull(cursor.getColumnIndex("ACRESCIMO"))) {
					grupo.atribuirCampo("prod/vOutro", format(cursor.getFloat(cursor.getColumnIndex("ACRESCIMO")), 2));
					acessDouble = format(cursor.getFloat(cursor.getColumnIndex("ACRESCIMO")), 2);
				}

				cst = cursor.getString(cursor.getColumnIndex("CST"));
				// FCP is read as text. The FCP fields below are written only when this text is not
				// exactly 0, so a value stored as 0.00 still leads to FCP fields.
				String FCP = cursor.getString(cursor.getColumnIndex("FCP"));
				if (cst != null) {
					grupo.atribuirCampo("imposto/vItem12741", "1.00");
					if (cst.equals("00")) {
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/Orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/CST", cst);
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/pICMS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_ICMS")), 2));

						// The FCP value is rounded down to two decimals. For example, FCP 2 on
						// total 100.00 with discount 10.00 and surcharge 5.00 gives 0.02 × 95 =
						// 1.9, written as 1.90. Commas from a comma-decimal locale are turned into
						// dots, and the percentage is reformatted the same way, so 2 becomes 2.00.
						if(!FCP.equals("0")){
							//Total Fcp
							DecimalFormat formato = new DecimalFormat("0.00");
							formato.setMaximumFractionDigits(2);
							formato.setRoundingMode(RoundingMode.DOWN);	//round's 2 digits to the lower bound
							String valorFinal = "";
							valorFinal = formato.format(calculoFcp(FCP,format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2),descDouble,acessDouble));
							valorFinal = valorFinal.replaceAll("\\,",".");
							FCP = formato.format(Double.parseDouble(FCP));
							FCP = FCP.replaceAll("\\,",".");
							//Percentual FCP
							grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/pFCP", FCP);
							//Valor fcp recolhido
							grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vFCP", valorFinal);
							Double.parseDouble(valorFinal);
						}

					}
					else if (cst.equals("20")) {
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/Orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/CST", cst);
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/pICMS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_ICMS")), 2));

						// CST 20 uses the same FCP computation as 00, but writes vBCFCP as a fixed
						// 0.00 before the percentage and the value.
						if(!FCP.equals("0")){
							//Total Fcp
							DecimalFormat formato = new DecimalFormat("0.00");
							formato.setMaximumFractionDigits(2);
							formato.setRoundingMode(RoundingMode.DOWN);	//round's 2 digits to the lower bound
							String valorFinal = "";
							valorFinal = formato.format(calculoFcp(FCP,format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2),descDouble,acessDouble));
							valorFinal = valorFinal.replaceAll("\\,",".");
							FCP = formato.format(Double.parseDouble(FCP));
							FCP = FCP.replaceAll("\\,",".");
							//Valor de base de calculo
							grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vBCFCP", "0.00");
							//Percentual FCP
							grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/pFCP", FCP);
							//Valor fcp recolhido
							grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vFCP", valorFinal);
							Double.parseDouble(valorFinal);
						}
					}
					else if (cst.equals("60")) {
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/CST", cst);
						// For ICMS60 the retained-ST base and value are fixed zeros. The FCP for
						// this CST goes to the retained-ST tags, vBCFCPSTRet, pFCPSTRet and
						// vFCPSTRet, instead of pFCP and vFCP.
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/vBCSTRet", "0.00");
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/pST", ".00");
						grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/vICMSSTRet", "0.00");

						if(!FCP.equals("0")){
							//Total Fcp
							DecimalFormat formato = new DecimalFormat("0.00");
							formato.setMaximumFractionDigits(2);
							formato.setRoundingMode(RoundingMode.DOWN);	//round's 2 digits to the lower bound
							String valorFinal = "";
							valorFinal = formato.format(calculoFcp(FCP,format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2),descDouble,acessDouble));
							valorFinal = valorFinal.replaceAll("\\,",".");
							FCP = formato.format(Double.parseDouble(FCP));
							FCP = FCP.replaceAll("\\,",".");
							//Valor de base de calculo
							grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vBCFCPSTRet", "0.00");
							//Percentual FCP
							grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/pFCPSTRet", FCP);
							//Valor fcp recolhido
							grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vFCPSTRet", valorFinal);

							Double.parseDouble(valorFinal);
						}

					}
					else if (cst.equals("500")) {
						grupo.atribuirCampo("imposto/ICMS/ICMSSN"+cst+"/orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
						grupo.atribuirCampo("imposto/ICMS/ICMSSN"+cst+"/CSOSN", cst);

						// Under CSOSN 500 the FCP likewise goes to the retained-ST tags of the
						// ICMSSN500 group, with a fixed zero base.
						if(!FCP.equals("0")){
							//Total Fcp
							DecimalFormat formato = new DecimalFormat("0.00");
							formato.setMaximumFractionDigits(2);
							formato.setRoundingMode(RoundingMode.DOWN);	//round's 2 digits to the lower bound
							String valorFinal = "";
							valorFinal = formato.format(calculoFcp(FCP,format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2),descDouble,acessDouble));
							valorFinal = valorFinal.replaceAll("\\,",".");
							FCP = formato.format(Double.parseDouble(FCP));
							FCP = FCP.replaceAll("\\,",".");
							//Valor de base de calculo
							grupo.atribuirCampo("imposto/ICMS/ICMSSN" + cst + "/vBCFCPSTRet", "0.00");
							//Percentual FCP
							grupo.atribuirCampo("imposto/ICMS/ICMSSN" + cst + "/pFCPSTRet", FCP);
							//Valor fcp recolhido
							grupo.atribuirCampo("imposto/ICMS/ICMSSN" + cst + "/vFCPSTRet", valorFinal);

							Double.parseDouble(valorFinal);
						}

					}
					else if (cst.equals("102") || cst.equals("103") || cst.equals("300") || cst.equals("400")) {
						grupo.atribuirCampo("imposto/ICMS/ICMSSN102/Orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
						grupo.atribuirCampo("imposto/ICMS/ICMSSN102/CSOSN", cst);
					}
				}
				//ISSQN
				if (!cursor.isNull(cursor.getColumnIndex("VALOR_ISSQN"))) {
					grupo.atribuirCampo("imposto/ISSQN/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
					grupo.atribuirCampo("imposto/ISSQN/vAliq", format(cursor.getFloat(cursor.getColumnIndex("TAXA_ISSQN")), 2));
					grupo.atribuirCampo("imposto/ISSQN/vISSQN", format(cursor.getFloat(cursor.getColumnIndex("VALOR_ISSQN")), 2));
					grupo.atribuirCampo("imposto/ISSQN/cMunFG", codMunicipio);
					grupo.atribuirCampo("imposto/ISSQN/cListServ", cursor.getString(cursor.getColumnIndex("TP_SERVICO")));
					grupo.atribuirCampo("imposto/ISSQN/cSitTrib", "N");
				}

				if (cst != null) {
					//IPI - NFE
					if (modelo.equals("NFE")) {
						grupo.atribuirCampo("imposto/IPI/cEnq", "999");
						grupo.atribuirCampo("imposto/IPI/IPITrib/CST",
								cursor.getFloat(cursor.getColumnIndex("TAXA_IPI")) > 0.01f
								? "50"	//TRIBUTADO
								: "99");//OUTRAS SAIDAS
						grupo.atribuirCampo("imposto/IPI/IPITrib/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/IPI/IPITrib/pIPI", format(cursor.getFloat(cursor.getColumnIndex("TAXA_IPI")), 4));
					}
					//PIS
					cstPis = cursor.getString(cursor.getColumnIndex("CST_PIS"));
					if ("04".equals(cstPis) || "05".equals(cstPis) || "06".equals(cstPis) ||
							"07".equals(cstPis) || "08".equals(cstPis) || "09".equals(cstPis)) {
						grupo.atribuirCampo("imposto/PIS/PISNT/CST", cstPis);
					}
					else if ("49".equals(cstPis) || "50".equals(cstPis) || "51".equals(cstPis) ||
							"52".equals(cstPis) || "53".equals(cstPis) || "54".equals(cstPis) ||
							"55".equals(cstPis) || "56".equals(cstPis) || "60".equals(cstPis) ||
							"61".equals(cstPis) || "62".equals(cstPis) || "63".equals(cstPis) ||
							"64".equals(cstPis) || "65".equals(cstPis) || "66".equals(cstPis) ||
							"67".equals(cstPis) || "70".equals(cstPis) || "71".equals(cstPis) ||
							"72".equals(cstPis) || "73".equals(cstPis) || "74".equals(cstPis) ||
							"75".equals(cstPis) || "98".equals(cstPis) || "99".equals(cstPis)) {
						grupo.atribuirCampo("imposto/PIS/PISOutr/CST", cstPis);
						grupo.atribuirCampo("imposto/PIS/PISOutr/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/PIS/PISOutr/pPIS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_PIS")), 2));
						grupo.atribuirCampo("imposto/PIS/PISOutr/vPIS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_PIS")), 2));
					}
					else { //Tributada normalmente
						grupo.atribuirCampo("imposto/PIS/PISAliq/CST", "01");
						grupo.atribuirCampo("imposto/PIS/PISAliq/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/PIS/PISAliq/pPIS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_PIS")), 4));
					}
					//COFINS
					cstCofins = cursor.getString(cursor.getColumnIndex("CST_COFINS"));
					if ("04".equals(cstCofins) || "05".equals(cstCofins) || "06".equals(cstCofins) ||
							"07".equals(cstCofins) || "08".equals(cstCofins) || "09".equals(cstCofins)) {
						grupo.atribuirCampo("imposto/COFINS/COFINSNT/CST", cstCofins);
					}
					else if ("49".equals(cstCofins) || "50".equals(cstCofins) || "51".equals(cstCofins) ||
							"52".equals(cstCofins) || "53".equals(cstCofins) || "54".equals(cstCofins) ||
							"55".equals(cstCofins) || "56".equals(cstCofins) || "60".equals(cstCofins) ||
							"61".equals(cstCofins) || "62".equals(cstCofins) || "63".equals(cstCofins) ||
							"64".equals(cstCofins) || "65".equals(cstCofins) || "66".equals(cstCofins) ||
							"67".equals(cstCofins) || "70".equals(cstCofins) || "71".equals(cstCofins) ||
							"72".equals(cstCofins) || "73".equals(cstCofins) || "74".equals(cstCofins) ||
							"75".equals(cstCofins) || "98".equals(cstCofins) || "99".equals(cstCofins)) {
						grupo.atribuirCampo("imposto/COFINS/COFINSOutr/CST", cstCofins);
						grupo.atribuirCampo("imposto/COFINS/COFINSOutr/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/COFINS/COFINSOutr/pCOFINS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_COFINS")), 2));
						grupo.atribuirCampo("imposto/COFINS/COFINSOutr/vCOFINS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_COFINS")), 2));
					}
					else { //Tributada normalmente
						grupo.atribuirCampo("imposto/COFINS/COFINSAliq/CST", "01");
						grupo.atribuirCampo("imposto/COFINS/COFINSAliq/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
						grupo.atribuirCampo("imposto/COFINS/COFINSAliq/pCOFINS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_COFINS")), 4));
					}
				}
				nItem += 1;
				cursor.moveToNext();
			}
		}
		cursor.close();
		//Totalizadores
		cursor = db.rawQuery("SELECT SUM(D.BASE_ICMS) BASE_ICMS,SUM(D.VALOR_ICMS) VALOR_ICMS, "+
						"SUM(D.VALOR_TOTAL) VALOR_TOTAL,SUM(D.DESCONTO) DESCONTO,SUM(D.VALOR_PIS) VALOR_PIS, "+
						"SUM(D.VALOR_COFINS) VALOR_COFINS,SUM(D.ACRESCIMO) ACRESCIMO, SUM(D.VALOR_IPI) VALOR_IPI " +
						"FROM NOTAS_FISCAIS NF "+
						"INNER JOIN VENDAS_DETALHES D ON NF.ID_VENDA=D.ID_VENDA "+
						"WHERE NF.ID_NOTA_FISCAL=?", new String[]{Integer.toString(idNota)});
		cursor.moveToFirst();
		float valorNf = cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL"))	-cursor.getFloat(cursor.getColumnIndex("DESCONTO"))	+cursor.getFloat(cursor.getColumnIndex("ACRESCIMO"));
		cursor.close();
		//Pagamentos
		cursor = db.rawQuery("SELECT P.ID_PAGAMENTO,P.TP_FORMA_PAGAMENTO,P.VALOR "
				+ "FROM PAGAMENTOS P "
				+ "INNER JOIN NOTAS_FISCAIS NF ON P.ID_VENDA=NF.ID_VENDA "
				+ "WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
		// The payment mapping matches popularCFe, including the cent added to the first row. PIX
		// and CTD have no code of their own here and fall into 99.
		while(cursor.moveToNext()) {
			grupo = dadosCfe.criarGrupo("pgto/MP");
			String tipoPag = cursor.getString(cursor.getColumnIndex("TP_FORMA_PAGAMENTO"));
			if(tipoPag.equals("OCR")){
				tipoPag = "CRT";
			}
			grupo.atribuirCampo("cMP",tipoPag.equals("DNR") ? "01"
					: (tipoPag.equals("CRT") ? "03"
					: (tipoPag.equals("CHQ") ? "02"
					: "99")));
			grupo.atribuirCampo("vMP", format(cursor.getFloat(cursor.getColumnIndex("VALOR")) + (cursor.isFirst() ? 0.01f : 0), 2));
		}
		cursor.close();
		//Informações adicionais
		valor = new Money(valorNf);
		Money valor1 = valor.mult(aliqImpMun/100);
		Money valor2 = valor.mult(aliqImpEst/100);
		Money valor3 = valor.mult(aliqImpFed/100);
		Money alq = new Money(aliqImpMun + aliqImpEst + aliqImpFed);
		dadosCfe.atribuirCampo("infAdic/infCpl",
				"Voce pagou aproximadamente: R$ "
						+ valor3.toString() + " de tributos federais "
						+ "R$ " + valor2.toString() + " de tributos estaduais "
						+ "R$ " + valor1.toString() + " de tributos municipais "
						+ "R$ " + valor3.add(valor2.add(valor1)).toString()
						+ "(" + alq.toString() + "%)" + " de tributos Fonte: " + aliqImpFon);
		return dadosCfe;
	}



	/**
	 * Convenience overload for a note that has no access key yet. Passing null makes popularNFe
	 * generate the key and store it in CHAVE_ACESSO.
	 */
	public static NfeNota popularNFe(int idNota, String cdModelo) throws SQLiteException {
		return popularNFe(idNota, null, cdModelo);
	}
	
	/**
	 * Builds the NF-e or NFC-e tree for cdModelo. It looks up the AUT service for host, version
	 * and UF, and fills ide, emit and dest. It then fixes or reuses the access key and adds the
	 * det items, the ICMS and ISSQN totals, payments, intermediary, tax text and technical
	 * contact. The key is generated after the header groups are filled and before any det group is
	 * added. Throws SQLiteException when the note or the issuer row is missing.
	 */
	public static NfeNota popularNFe(int idNota, String chaveAcesso, String cdModelo) throws SQLiteException {
		ActivityDefault.setProxy();
		String city, cnpjCpf, tipoPessoa, dtEmissao, dtContingencia, fone;
		NfeGrupo grupo;
		Cursor cursor;
		Money valor;
		NfeNota nota = new NfeNota();
		//Qual o servidor do SEFAZ? 
    	cursor = obterEnderecoServico("AUT", cdModelo);
    	cursor.moveToFirst();
    	String cVersao = cursor.getString(cursor.getColumnIndex("VERSAO"));
    	String sUf = cursor.getString(cursor.getColumnIndex("UF"));
    	nota.setSefazHost(
    			cursor.getString(cursor.getColumnIndex("HOST")), 
    			cursor.getInt(cursor.getColumnIndex("PORTA")),
    			cursor.getString(cursor.getColumnIndex("CAMINHO")),
    			sUf, cursor.getString(cursor.getColumnIndex("CD_IBGE"))
    	);
    	cursor.close();
		// indSinc is 0 only for model NFE when the service UF is SP, BA or GO. Every other
		// combination gets 1.
		if (cdModelo.equals("NFE") && (sUf.equals("SP") || sUf.equals("BA") || sUf.equals("GO"))) {
			nota.indSinc = "0";
		}
		else nota.indSinc = "1";

    	nota.fusoHorario = Util.obterFusoHorario(); 
	    nota.atribuirCampo("versao", cVersao);
	    cursor = db.rawQuery("SELECT MAX(FP.IND_PRAZO) IND_PRAZO FROM NOTAS_FISCAIS NF INNER JOIN PAGAMENTOS P ON NF.ID_VENDA=P.ID_VENDA INNER JOIN FORMAS_PAGAMENTOS FP ON P.TP_FORMA_PAGAMENTO=FP.TP_FORMA_PAGAMENTO WHERE NF.ID_NOTA_FISCAL=?", new String[]{ "" + idNota });
	    if (cursor.moveToFirst()) { 
    		cursor.getInt(cursor.getColumnIndex("IND_PRAZO"));
        }
        else {
        	cursor.close();
        	throw new SQLiteException("Nota fiscal desconhecida");
        }
        cursor.close();
        //ide
        String sTpEmis, classe, modelo, indIntermed;
        // Besides the ide fields, this row supplies four values used later. city becomes ISSQN
        // cMunFG, classe drives the dest IE rule, modelo decides the IPI block, and sTpEmis
        // decides whether dhCont and xJust are added.
        cursor = db.rawQuery("SELECT UF.CD_IBGE UF_CD_IBGE,NF.MODELO,NF.SERIE,NF.NUMERO,NF.DT_EMISSAO, "
        		+ "NF.TP_EMISSAO,M.AMBIENTE,NF.TP_FINALIDADE, C.CD_IBGE C_CD_IBGE, NF.DT_CONTINGENCIA,M.CLASSE,NF.CD_MODELO "
        		+ "FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA INNER JOIN MODELOS_NOTAS_FISCAIS M "
        		+ "ON NF.CD_MODELO=M.CD_MODELO INNER JOIN EMPRESAS_EMISSORAS E ON V.ID_EMPRESA=E.ID_EMPRESA "
        		+ "LEFT JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE LEFT JOIN "
        		+ "UFS UF ON C.ID_UF=UF.ID_UF WHERE NF.ID_NOTA_FISCAL=?", new String[]{ "" + idNota});
        if (cursor.moveToFirst()) { 
        	dtEmissao = cursor.getString(cursor.getColumnIndex("DT_EMISSAO"));
        	city = cursor.getString(cursor.getColumnIndex("C_CD_IBGE"));
        	sTpEmis = cursor.getString(cursor.getColumnIndex("TP_EMISSAO"));
        	classe = cursor.getString(cursor.getColumnIndex("CLASSE"));
        	modelo = cursor.getString(cursor.getColumnIndex("CD_MODELO"));
        	// indIntermed is computed once here and reused near the end to decide whether the
        	// infIntermed group is queried and written.
        	indIntermed = checkIntermediador(idNota);

	    	nota.atribuirCampo("ide/cUF", cursor.getString(cursor.getColumnIndex("UF_CD_IBGE")));
	    	nota.atribuirCampo("ide/natOp", "Venda");
	    	nota.atribuirCampo("ide/mod", cursor.getString(cursor.getColumnIndex("MODELO")));
	    	nota.atribuirCampo("ide/serie", cursor.getString(cursor.getColumnIndex("SERIE")));
	    	nota.atribuirCampo("ide/nNF", cursor.getString(cursor.getColumnIndex("NUMERO")));
	    	nota.atribuirCampo("ide/dhEmi", dtEmissao);
	    	nota.atribuirCampo("ide/tpNF", "1"); //Saida
			nota.atribuirCampo("ide/idDest", "1"); //Operacao interna
	    	nota.atribuirCampo("ide/cMunFG", city);
	    	// tpImp is 3 for model NFE and 4 for any other model.
	    	nota.atribuirCampo("ide/tpImp", cdModelo.equals("NFE") ? "3" : "4");
	    	nota.atribuirCampo("ide/tpEmis", sTpEmis);
	    	nota.atribuirCampo("ide/tpAmb", tipoAmbiente);
	    	nota.atribuirCampo("ide/finNFe", cursor.getString(cursor.getColumnIndex("TP_FINALIDADE")));
			nota.atribuirCampo("ide/indFinal", "1");
			nota.atribuirCampo("ide/indPres", "1"); // 1 = Presencial;
			nota.atribuirCampo("ide/indIntermed", indIntermed);
			nota.atribuirCampo("ide/procEmi", "0");
			nota.atribuirCampo("ide/verProc", "0.9");
	    	// Any TP_EMISSAO other than EMISSAO_NORMAL adds the stored DT_CONTINGENCIA and a fixed
	    	// justification. A normal note leaves both fields out.
	    	if (!sTpEmis.equals(EMISSAO_NORMAL)) {
	    		dtContingencia = cursor.getString(cursor.getColumnIndex("DT_CONTINGENCIA"));
				nota.atribuirCampo("ide/dhCont", dtContingencia);
				nota.atribuirCampo("ide/xJust", "Sem acesso a internet no momento da emissao");
		    }
        }
        else {
        	cursor.close();
        	throw new SQLiteException("Nota fiscal desconhecida");
        }
    	cursor.close();
    	//Emitente
    	cursor = db.rawQuery("SELECT E.CNPJCPF,E.RAZAO_SOCIAL,E.NOME_FANTASIA,E.LOGRADOURO,E.NUMERO,E.COMPLEMENTO, "
								+ "E.BAIRRO,C.CD_IBGE C_CD_IBGE,C.NOME C_NOME,UF.UF,E.CEP,P.CD_PAIS,P.NOME P_NOME, "
								+ "E.FONE,E.INSCR_ESTADUAL,E.INSCR_ESTADUAL_ST,E.INSCR_MUNICIPAL,E.CNAE,E.CRT, "
								+ "E.ALIQUOTA_IMP_MUNICIPAIS,E.ALIQUOTA_IMP_ESTADUAIS,E.ALIQUOTA_IMP_FEDERAIS, "
								+ "E.ALIQUOTA_IMP_FONTE,E.CNPJ_AUTORIZADO_XML "
								+ "FROM NOTAS_FISCAIS NF "
								+ "INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
								+ "INNER JOIN EMPRESAS_EMISSORAS E ON V.ID_EMPRESA=E.ID_EMPRESA "
								+ "LEFT JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE "
								+ "LEFT JOIN UFS UF ON C.ID_UF=UF.ID_UF "
								+ "LEFT JOIN PAISES P ON UF.ID_PAIS=P.ID_PAIS "
								+ "WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
    	String cnpjAutorizadoXml;
    	float aliqImpMun, aliqImpEst, aliqImpFed;
    	String aliqImpFon;
    	if (cursor.moveToFirst()) { 
			// CNPJ_AUTORIZADO_XML is used only later, for the autXML group of NFE notes whose
			// service UF is BA.
			cnpjAutorizadoXml = cursor.getString(cursor.getColumnIndex("CNPJ_AUTORIZADO_XML"));
    		cnpjCpf = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
	        if (cnpjCpf.length() == 14)	nota.atribuirCampo("emit/CNPJ", cnpjCpf);
	        else						nota.atribuirCampo("emit/CPF", cnpjCpf);
	        aliqImpMun = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_MUNICIPAIS"));
	        aliqImpEst = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_ESTADUAIS"));
	        aliqImpFed = cursor.getFloat(cursor.getColumnIndex("ALIQUOTA_IMP_FEDERAIS"));
	        aliqImpFon = cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_FONTE"));
	        // Free-text issuer fields pass through Util.replaceSpecials. Codes such as number,
	        // city, UF, CEP, country and phone are copied unchanged.
	        nota.atribuirCampo("emit/xNome", Util.replaceSpecials(cursor.getString(cursor.getColumnIndex("RAZAO_SOCIAL"))));
	        nota.atribuirCampo("emit/xFant", Util.replaceSpecials(cursor.getString(cursor.getColumnIndex("NOME_FANTASIA"))));
	        nota.atribuirCampo("emit/enderEmit/xLgr", Util.replaceSpecials(cursor.getString(cursor.getColumnIndex("LOGRADOURO"))));
	        nota.atribuirCampo("emit/enderEmit/nro", cursor.getString(cursor.getColumnIndex("NUMERO")));
	        nota.atribuirCampo("emit/enderEmit/xCpl", Util.replaceSpecials(cursor.getString(cursor.getColumnIndex("COMPLEMENTO"))));
	        nota.atribuirCampo("emit/enderEmit/xBairro", Util.replaceSpecials(cursor.getString(cursor.getColumnIndex("BAIRRO"))));
	        nota.atribuirCampo("emit/enderEmit/cMun", cursor.getString(cursor.getColumnIndex("C_CD_IBGE")));
	        nota.atribuirCampo("emit/enderEmit/xMun", cursor.getString(cursor.getColumnIndex("C_NOME")));
	        nota.atribuirCampo("emit/enderEmit/UF", cursor.getString(cursor.getColumnIndex("UF")));
	        nota.atribuirCampo("emit/enderEmit/CEP", cursor.getString(cursor.getColumnIndex("CEP")));
	        nota.atribuirCampo("emit/enderEmit/cPais", cursor.getString(cursor.getColumnIndex("CD_PAIS")));
	        nota.atribuirCampo("emit/enderEmit/xPais", cursor.getString(cursor.getColumnIndex("P_NOME")));
	        fone = cursor.getString(cursor.getColumnIndex("FONE"));
	        nota.atribuirCampo("emit/enderEmit/fone", fone);
	        nota.atribuirCampo("emit/IE", cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL")));
	        // IEST and IM are optional and are left out when NULL or empty. IE, by contrast, is
	        // always written as stored.
	        String inscrEstST = cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL_ST"));
	        if (inscrEstST != null && !inscrEstST.equals("")) {
	        	nota.atribuirCampo("emit/IEST", inscrEstST);
	        }
	        String inscrMunic = cursor.getString(cursor.getColumnIndex("INSCR_MUNICIPAL"));
	        if (inscrMunic != null && !inscrMunic.equals("")) {
	        	nota.atribuirCampo("emit/IM", inscrMunic);
	        }
	        nota.atribuirCampo("emit/CRT", cursor.getString(cursor.getColumnIndex("CRT")));
       }

        else {
        	cursor.close();
        	throw new SQLiteException("Nota fiscal desconhecida");
        }
    	cursor.close();
        //Destinatário

        cursor= db.rawQuery("SELECT CL.CNPJCPF,CL.TIPO_PESSOA,CL.NOME,CL.NOME_FANTASIA,CL.LOGRADOURO,CL.NUMERO,CL.COMPLEMENTO, "+
        		"CL.BAIRRO,C.CD_IBGE C_CD_IBGE,C.NOME C_NOME,UF.UF,CL.CEP,P.CD_PAIS,P.NOME P_NOME, "+
        		"CL.FONE1,CL.CELULAR,CL.INSCR_ESTADUAL,CL.INSCR_MUNICIPAL,CL.EMAIL "+
        		"FROM NOTAS_FISCAIS NF "+
        		"INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "+
        		"LEFT JOIN CLIENTES CL ON V.ID_CLIENTE=CL.ID_CLIENTE "+
        		"LEFT JOIN CIDADES C ON CL.ID_CIDADE=C.ID_CIDADE "+
        		"LEFT JOIN UFS UF ON C.ID_UF=UF.ID_UF "+
        		"LEFT JOIN PAISES P ON UF.ID_PAIS=P.ID_PAIS "+
        		"WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
        if (cursor.moveToFirst()) {
			tipoPessoa = cursor.getString(cursor.getColumnIndex("TIPO_PESSOA"));
			cnpjCpf = cursor.getString(cursor.getColumnIndex("CNPJCPF"));
			// A NULL customer document, which includes a sale without a customer, skips the whole
			// dest block. No name, address, IE indicator or email is written.
			if (cnpjCpf != null) {
				if (tipoPessoa.equals("J")) {
					nota.atribuirCampo("dest/CNPJ", cnpjCpf);
				}
				else if (tipoPessoa.equals("F")) {
					nota.atribuirCampo("dest/CPF", cnpjCpf);
				}
				else {
					nota.atribuirCampo("dest/idEstrangeiro",
							Util.replaceSpecials(cnpjCpf));
				}
				// In homologation xNome is always the fixed test text. In production it is left
				// out when NOME is NULL or empty.
				if (tipoAmbiente.equals(AMBIENTE_HOMOLOGACAO)) {
					nota.atribuirCampo("dest/xNome", "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
				}
				//Se Homologação não colocar nome neste campo.
				else if (!(cursor.isNull(cursor.getColumnIndex("NOME")) || cursor.getString(cursor
						.getColumnIndex("NOME")).equals(""))) {
					nota.atribuirCampo("dest/xNome", Util.replaceSpecials(cursor.getString(cursor
							.getColumnIndex("NOME"))));
				}
				// The address is written only when the customer's city has both an IBGE code and a
				// UF. Inside it, a missing street, number, district or city name becomes NAO
				// INFORMADO. A missing complement, CEP, country or phone is simply left out.
				if (!cursor.isNull(cursor.getColumnIndex("C_CD_IBGE"))
						&& !cursor.isNull(cursor.getColumnIndex("UF"))) {
					nota.atribuirCampo("dest/enderDest/xLgr",
							(validarCampo("LOGRADOURO", cursor) ? Util.replaceSpecials(cursor
									.getString(cursor.getColumnIndex("LOGRADOURO")))
									: "NAO INFORMADO"));
					nota.atribuirCampo("dest/enderDest/nro",
							(validarCampo("NUMERO", cursor) ? Util.replaceSpecials(cursor
									.getString(cursor.getColumnIndex("NUMERO")))
									: "NAO INFORMADO"));
					if (validarCampo("COMPLEMENTO", cursor)) {
						nota.atribuirCampo("dest/enderDest/xCpl", Util.replaceSpecials(cursor
								.getString(cursor.getColumnIndex("COMPLEMENTO"))));
					}

					nota.atribuirCampo("dest/enderDest/xBairro",
							(validarCampo("BAIRRO", cursor) ? Util.replaceSpecials(cursor
									.getString(cursor.getColumnIndex("BAIRRO")))
									: "NAO INFORMADO"));
					nota.atribuirCampo("dest/enderDest/cMun",
							(cursor.getString(cursor.getColumnIndex("C_CD_IBGE"))));
					nota.atribuirCampo("dest/enderDest/xMun",
							(validarCampo("C_NOME", cursor) ? Util.replaceSpecials(cursor
									.getString(cursor.getColumnIndex("C_NOME")))
									: "NAO INFORMADO"));
					nota.atribuirCampo("dest/enderDest/UF",
							(cursor.getString(cursor.getColumnIndex("UF"))));
					if (validarCampo("CEP", cursor)) {
						nota.atribuirCampo("dest/enderDest/CEP", (cursor.getString(cursor
								.getColumnIndex("CEP"))));
					}

					if (validarCampo("CD_PAIS", cursor)) {
						nota.atribuirCampo("dest/enderDest/cPais", (cursor.getString(cursor
								.getColumnIndex("CD_PAIS"))));
					}
					if (validarCampo("P_NOME", cursor)) {
						nota.atribuirCampo("dest/enderDest/xPais", (cursor.getString(cursor
								.getColumnIndex("P_NOME"))));
					}
					// FONE1 is preferred. CELULAR is used only when FONE1 is blank, and no fone is
					// written when both are blank.
					if (validarCampo("FONE1", cursor)) {
						nota.atribuirCampo("dest/enderDest/fone",
								(cursor.getString(cursor.getColumnIndex("FONE1"))));
					}
					else if (validarCampo("CELULAR", cursor)) {
						nota.atribuirCampo("dest/enderDest/fone",
								(cursor.getString(cursor.getColumnIndex("CELULAR"))));
					}
				}
				// IE is sent with indIEDest 1 only when the model's class is NFE and the customer
				// has a non-blank IE. Every other case, including any other class, sends 9 and no
				// IE.
				if(classe.equals("NFE") && validarCampo("INSCR_ESTADUAL", cursor)){
					nota.atribuirCampo("dest/indIEDest", "1");
					nota.atribuirCampo("dest/IE", cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL")));
				}else{
					nota.atribuirCampo("dest/indIEDest", "9");
				}

				if (validarCampo("EMAIL", cursor)) {
					nota.atribuirCampo("dest/email", Util.replaceSpecials(cursor.getString(cursor
							.getColumnIndex("EMAIL")) + ";"));
				}
			}
		}
        else {
        	cursor.close();
        	throw new SQLiteException("Nota fiscal desconhecida");
        }
        cursor.close();
        //Identificação da nota na tabela notas_fiscais
		if (chaveAcesso == null) {
	        chaveAcesso = nota.gerarChaveAcesso();
	        ContentValues values = new ContentValues();
	        values.put("CHAVE_ACESSO", chaveAcesso);
	        db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });			
		}
		else {
        	// The passed key is split by position. For a 44-digit key, positions 36 to 43 give cNF
        	// and position 44 gives cDV, and Id becomes NFe followed by the key.
        	nota.atribuirCampo("ide/cDV", chaveAcesso.substring(43));
        	nota.atribuirCampo("ide/cNF", chaveAcesso.substring(35, 43));
        	nota.atribuirCampo("Id", "NFe"+chaveAcesso);
		}

		// Only NFE notes whose service UF is BA get an autXML group. When the issuer has no
		// CNPJ_AUTORIZADO_XML, the fixed CNPJ below is used.
		if(cdModelo.equals("NFE") && sUf.equals("BA")) {
			NfeGrupo nfeGrupoAutXml = nota.criarGrupo("autXML");
			if(cnpjAutorizadoXml == null || cnpjAutorizadoXml.length() <= 0){
				cnpjAutorizadoXml = "13937073000156";
			}
			nfeGrupoAutXml.atribuirCampo("CNPJ", cnpjAutorizadoXml);
		}
		//Informações dos itens
        cursor = db.rawQuery("SELECT D.CD_PRODUTO,D.GTIN,D.DESCRICAO,D.NCM,D.CEST,D.EX_TIPI,D.UNIDADE,D.CFOP, "+
        		"D.QTDE,D.PRECO_UNITARIO,D.VALOR_TOTAL,D.DESCONTO,D.ACRESCIMO,D.CST,D.CST_PIS,D.CST_COFINS, "+
        		"D.BASE_ICMS,D.TAXA_ICMS,D.VALOR_ICMS,D.TAXA_ISSQN,D.VALOR_ISSQN, "+
        		"D.TP_SERVICO,D.TAXA_PIS,D.VALOR_PIS,D.TAXA_COFINS,D.VALOR_COFINS, "+
        		"D.TAXA_IPI,D.VALOR_IPI,D.CD_ORIGEM, D.FCP "+
                "FROM NOTAS_FISCAIS NF INNER JOIN VENDAS_DETALHES D ON NF.ID_VENDA=D.ID_VENDA WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
        String cst, cstPis, cstCofins;
		// nItem starts at 0 and is incremented before use, so the first det is numbered 1.
		// fcpConta collects item FCP for CST 00 and 20, and fcpContaSt collects it for 60 and 500;
		// both are written into total/ICMSTot.
		int nItem = 0;
		double fcpConta = 0;
		double fcpContaSt = 0;

		// One formatter, rounding down at two decimals, serves every item and both totals, so each
		// total equals the sum of the rounded-down item values. For example, 1.259 and 0.507
		// become 1.25 and 0.50, and the total is 1.75.
		DecimalFormat formato = new DecimalFormat("0.00");
		formato.setMaximumFractionDigits(2);
		formato.setRoundingMode(RoundingMode.DOWN);	//round's 2 digits to the lower bound

		while(cursor.moveToNext()) {
			nItem++;
			//Informações do produto
    		grupo = nota.criarGrupo("det");
    		grupo.atribuirCampo("nItem", String.valueOf(nItem));
    		grupo.atribuirCampo("prod/cProd", cursor.getString(cursor.getColumnIndex("CD_PRODUTO")));
    		// Both EAN fields are always sent as SEM GTIN; D.GTIN is read but not used here.
    		grupo.atribuirCampo("prod/cEAN", "SEM GTIN");
    		grupo.atribuirCampo("prod/cEANTrib", "SEM GTIN");
    		grupo.atribuirCampo("prod/xProd", tipoAmbiente.equals(AMBIENTE_HOMOLOGACAO) && nItem == 1
					? "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL"
					: Util.replaceSpecials(cursor.getString(cursor.getColumnIndex("DESCRICAO"))));
    		grupo.atribuirCampo("prod/NCM", Util.replaceSpecials(cursor.getString(cursor.getColumnIndex("NCM"))));
    		if (!cursor.isNull(cursor.getColumnIndex("CEST"))) {
    			grupo.atribuirCampo("prod/CEST", Util.replaceSpecials(cursor.getString(cursor.getColumnIndex("CEST"))));
    		}
    		if (!cursor.isNull(cursor.getColumnIndex("EX_TIPI"))) {
    			grupo.atribuirCampo("prod/EXTIPI", Util.replaceSpecials(cursor.getString(cursor.getColumnIndex("EX_TIPI"))));
    		}
    		grupo.atribuirCampo("prod/CFOP", cursor.getString(cursor.getColumnIndex("CFOP")));
    		grupo.atribuirCampo("prod/uCom", cursor.getString(cursor.getColumnIndex("UNIDADE")));
    		grupo.atribuirCampo("prod/qCom", format(cursor.getFloat(cursor.getColumnIndex("QTDE")), 4));
    		// Unlike the CF-e builders, the NF-e writes unit prices with four decimals. The
    		// taxable unit, quantity and unit price mirror the commercial ones.
    		grupo.atribuirCampo("prod/vUnCom", format(cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO")), 4));
    		grupo.atribuirCampo("prod/vProd", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
    		grupo.atribuirCampo("prod/uTrib", cursor.getString(cursor.getColumnIndex("UNIDADE")));
    		grupo.atribuirCampo("prod/qTrib", format(cursor.getFloat(cursor.getColumnIndex("QTDE")), 4));
    		grupo.atribuirCampo("prod/vUnTrib", format(cursor.getFloat(cursor.getColumnIndex("PRECO_UNITARIO")), 4));
    		String desconto = "0.00";
			String acrescimo = "0.00";
			if (!cursor.isNull(cursor.getColumnIndex("DESCONTO"))) {
    			grupo.atribuirCampo("prod/vDesc", format(cursor.getFloat(cursor.getColumnIndex("DESCONTO")), 2));
				desconto = format(cursor.getFloat(cursor.getColumnIndex("DESCONTO")), 2);
    		}
			if (!cursor.isNull(cursor.getColumnIndex("ACRESCIMO"))) {
				grupo.atribuirCampo("prod/vOutro", format(cursor.getFloat(cursor.getColumnIndex("ACRESCIMO")), 2));
				acrescimo = format(cursor.getFloat(cursor.getColumnIndex("ACRESCIMO")), 2);
			}
    		// Every item is sent with indTot 1.
    		grupo.atribuirCampo("prod/indTot", "1");
    		//Informações dos impostos
        	cst = cursor.getString(cursor.getColumnIndex("CST"));
			String fcp = cursor.getString(cursor.getColumnIndex("FCP"));
			if (cst != null) {
				//ICMS
				if (cst.equals("00")) {
					grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
		    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/CST", cst);
		    		// ICMS00 and ICMS20 carry modBC 0, with the base and value taken from the
		    		// item's BASE_ICMS and VALOR_ICMS.
		    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/modBC", "0");
		    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/vBC", format(cursor.getFloat(cursor.getColumnIndex("BASE_ICMS")), 2));
		    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/pICMS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_ICMS")), 2));
					grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/vICMS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_ICMS")), 2));

					if(!fcp.equals("0")){
						//Total Fcp
						String formatFcpTot = "";
						String formatedFcpTot = "";
						formatFcpTot = formato.format(calculoFcp(fcp,format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2),desconto,acrescimo));
						formatFcpTot = formatFcpTot.replaceAll("\\,",".");
						formatedFcpTot=formato.format(Double.parseDouble(fcp));
						formatedFcpTot = formatedFcpTot.replaceAll("\\,",".");
						//Percentual FCP
						grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/pFCP", formatedFcpTot);
						//Valor fcp recolhido
						grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vFCP", formatFcpTot);

						// The parsed value is the same rounded-down string written to vFCP, so
						// fcpConta stays in step with the item fields.
						fcpConta += Double.parseDouble(formatFcpTot);
					}
				}
				else if (cst.equals("20")) {
					grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
					grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/CST", cst);
					grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/modBC", "0");
					grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/vBC", format(cursor.getFloat(cursor.getColumnIndex("BASE_ICMS")), 2));
					grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/pICMS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_ICMS")), 2));
					grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/vICMS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_ICMS")), 2));

					if(!fcp.equals("0")){
						//Total Fcp
						String formatFcpTot = "";
						String formatedFcpTot = "";
						formatFcpTot = formato.format(calculoFcp(fcp,format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2),desconto,acrescimo));
						formatFcpTot = formatFcpTot.replaceAll("\\,",".");
						formatedFcpTot=formato.format(Double.parseDouble(fcp));
						formatedFcpTot = formatedFcpTot.replaceAll("\\,",".");
						//Valor de base de calculo
						grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vBCFCP", "0.00");
						//Percentual FCP
						grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/pFCP", formatedFcpTot);
						//Valor fcp recolhido
						grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vFCP", formatFcpTot);

						fcpConta += Double.parseDouble(formatFcpTot);
					}

				}
				else if (cst.equals("60")) {
		    		// In the NF-e, ICMS60 writes only origin and CST, plus the retained-ST FCP
		    		// tags when the item has FCP. There are no fixed zero ST fields as in
		    		// popularCFeV4.
		    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
		    		grupo.atribuirCampo("imposto/ICMS/ICMS"+cst+"/CST", cst);

					if(!fcp.equals("0")){
						//Total Fcp
						String formatFcpTot = "";
						String formatedFcpTot = "";
						formatFcpTot = formato.format(calculoFcp(fcp,format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2),desconto,acrescimo));
						formatFcpTot = formatFcpTot.replaceAll("\\,",".");
						formatedFcpTot=formato.format(Double.parseDouble(fcp));
						formatedFcpTot = formatedFcpTot.replaceAll("\\,",".");
						//Valor de base de calculo
						grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vBCFCPSTRet", "0.00");
						//Percentual FCP
						grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/pFCPSTRet", formatedFcpTot);
						//Valor fcp recolhido
						grupo.atribuirCampo("imposto/ICMS/ICMS" + cst + "/vFCPSTRet", formatFcpTot);
						//substituicao tributaria
						fcpContaSt += Double.parseDouble(formatFcpTot);
					}
				}
				else if (cst.equals("500")) {
					grupo.atribuirCampo("imposto/ICMS/ICMSSN"+cst+"/orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
					grupo.atribuirCampo("imposto/ICMS/ICMSSN"+cst+"/CSOSN", cst);

					if(!fcp.equals("0")){
						//Total Fcp
						String formatFcpTot = "";
						String formatedFcpTot = "";
						formatFcpTot = formato.format(calculoFcp(fcp,format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2),desconto,acrescimo));
						formatFcpTot = formatFcpTot.replaceAll("\\,",".");
						formatedFcpTot=formato.format(Double.parseDouble(fcp));
						formatedFcpTot = formatedFcpTot.replaceAll("\\,",".");
						//Valor de base de calculo
						grupo.atribuirCampo("imposto/ICMS/ICMSSN" + cst + "/vBCFCPSTRet", "0.00");
						//Percentual FCP
						grupo.atribuirCampo("imposto/ICMS/ICMSSN" + cst + "/pFCPSTRet", formatedFcpTot);
						//Valor fcp recolhido
						grupo.atribuirCampo("imposto/ICMS/ICMSSN" + cst + "/vFCPSTRet", formatFcpTot);
						//substituicao tributaria
						fcpContaSt += Double.parseDouble(formatFcpTot);
					}
				}
				else if (cst.equals("102") || cst.equals("103") || cst.equals("300") || cst.equals("400")) {
					grupo.atribuirCampo("imposto/ICMS/ICMSSN102/orig", cursor.getString(cursor.getColumnIndex("CD_ORIGEM")));
					grupo.atribuirCampo("imposto/ICMS/ICMSSN102/CSOSN", cst);
				}
			}

			// The ISSQN group is the same as in the CF-e builders. Its municipality comes from the
			// issuer's city read in the ide query.
			if (!cursor.isNull(cursor.getColumnIndex("VALOR_ISSQN"))) {
				grupo.atribuirCampo("imposto/ISSQN/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
				grupo.atribuirCampo("imposto/ISSQN/vAliq", format(cursor.getFloat(cursor.getColumnIndex("TAXA_ISSQN")), 2));
				grupo.atribuirCampo("imposto/ISSQN/vISSQN", format(cursor.getFloat(cursor.getColumnIndex("VALOR_ISSQN")), 2));
				grupo.atribuirCampo("imposto/ISSQN/cMunFG", city);
				grupo.atribuirCampo("imposto/ISSQN/cListServ", cursor.getString(cursor.getColumnIndex("TP_SERVICO")));
	            grupo.atribuirCampo("imposto/ISSQN/cSitTrib", "N");					
			}
			//IPI - NFE
            if(cst != null) {
                if (modelo.equals("NFE")) {
                    grupo.atribuirCampo("imposto/IPI/cEnq", "999");
                    grupo.atribuirCampo("imposto/IPI/IPITrib/CST",
                            cursor.getFloat(cursor.getColumnIndex("TAXA_IPI")) > 0.01f
                                    ? "50"    //TRIBUTADO
                                    : "99");//OUTRAS SAIDAS
                    grupo.atribuirCampo("imposto/IPI/IPITrib/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
                    // In the NF-e, the IPI rate has two decimals and vIPI is added from VALOR_IPI.
                    // The CST choice, 50 above 0.01 and otherwise 99, is the same as in the CF-e
                    // builders.
                    grupo.atribuirCampo("imposto/IPI/IPITrib/pIPI", format(cursor.getFloat(cursor.getColumnIndex("TAXA_IPI")), 2));
                    grupo.atribuirCampo("imposto/IPI/IPITrib/vIPI", format(cursor.getFloat(cursor.getColumnIndex("VALOR_IPI")), 2));
                }
                //PIS
                cstPis = cursor.getString(cursor.getColumnIndex("CST_PIS"));
                if ("04".equals(cstPis) || "05".equals(cstPis) || "06".equals(cstPis) ||
                    "07".equals(cstPis) || "08".equals(cstPis) || "09".equals(cstPis)) {
                    grupo.atribuirCampo("imposto/PIS/PISNT/CST", cstPis);
                }
				else if ("49".equals(cstPis) || "50".equals(cstPis) || "51".equals(cstPis) ||
					"52".equals(cstPis) || "53".equals(cstPis) || "54".equals(cstPis) ||
					"55".equals(cstPis) || "56".equals(cstPis) || "60".equals(cstPis) ||
					"61".equals(cstPis) || "62".equals(cstPis) || "63".equals(cstPis) ||
					"64".equals(cstPis) || "65".equals(cstPis) || "66".equals(cstPis) ||
					"67".equals(cstPis) || "70".equals(cstPis) || "71".equals(cstPis) ||
					"72".equals(cstPis) || "73".equals(cstPis) || "74".equals(cstPis) ||
					"75".equals(cstPis) || "98".equals(cstPis) || "99".equals(cstPis)) {
                    grupo.atribuirCampo("imposto/PIS/PISOutr/CST", cstPis);
                    grupo.atribuirCampo("imposto/PIS/PISOutr/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
                    grupo.atribuirCampo("imposto/PIS/PISOutr/pPIS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_PIS")), 2));
                    grupo.atribuirCampo("imposto/PIS/PISOutr/vPIS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_PIS")), 2));
                }
				else { //Tributada normalmente
                    // In the NF-e, PISAliq and COFINSAliq also carry the stored tax value, and
                    // their rates have two decimals instead of four. The code lists are the same
                    // as in the CF-e builders.
                    grupo.atribuirCampo("imposto/PIS/PISAliq/CST", "01");
                    grupo.atribuirCampo("imposto/PIS/PISAliq/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
                    grupo.atribuirCampo("imposto/PIS/PISAliq/pPIS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_PIS")), 2));
                    grupo.atribuirCampo("imposto/PIS/PISAliq/vPIS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_PIS")), 2));
                }
                //COFINS
                cstCofins = cursor.getString(cursor.getColumnIndex("CST_COFINS"));
                if ("04".equals(cstCofins) || "05".equals(cstCofins) || "06".equals(cstCofins) ||
                    "07".equals(cstCofins) || "08".equals(cstCofins) || "09".equals(cstCofins)) {
                    grupo.atribuirCampo("imposto/COFINS/COFINSNT/CST", cstCofins);
                }
				else if ("49".equals(cstCofins) || "50".equals(cstCofins) || "51".equals(cstCofins) ||
					"52".equals(cstCofins) || "53".equals(cstCofins) || "54".equals(cstCofins) ||
					"55".equals(cstCofins) || "56".equals(cstCofins) || "60".equals(cstCofins) ||
					"61".equals(cstCofins) || "62".equals(cstCofins) || "63".equals(cstCofins) ||
					"64".equals(cstCofins) || "65".equals(cstCofins) || "66".equals(cstCofins) ||
					"67".equals(cstCofins) || "70".equals(cstCofins) || "71".equals(cstCofins) ||
					"72".equals(cstCofins) || "73".equals(cstCofins) || "74".equals(cstCofins) ||
					"75".equals(cstCofins) || "98".equals(cstCofins) || "99".equals(cstCofins)) {
                    grupo.atribuirCampo("imposto/COFINS/COFINSOutr/CST", cstCofins);
                    grupo.atribuirCampo("imposto/COFINS/COFINSOutr/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
                    grupo.atribuirCampo("imposto/COFINS/COFINSOutr/pCOFINS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_COFINS")), 2));
                    grupo.atribuirCampo("imposto/COFINS/COFINSOutr/vCOFINS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_COFINS")), 2));
                }
				else { //Tributada normalmente
                    grupo.atribuirCampo("imposto/COFINS/COFINSAliq/CST", "01");
                    grupo.atribuirCampo("imposto/COFINS/COFINSAliq/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
                    grupo.atribuirCampo("imposto/COFINS/COFINSAliq/pCOFINS", format(cursor.getFloat(cursor.getColumnIndex("TAXA_COFINS")), 2));
                    grupo.atribuirCampo("imposto/COFINS/COFINSAliq/vCOFINS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_COFINS")), 2));
                }
            }
        }
        cursor.close();
        //Totalizadores
        cursor = db.rawQuery("SELECT SUM(D.BASE_ICMS) BASE_ICMS,SUM(D.VALOR_ICMS) VALOR_ICMS, "+
        		"SUM(D.VALOR_TOTAL) VALOR_TOTAL,SUM(D.DESCONTO) DESCONTO,SUM(D.VALOR_PIS) VALOR_PIS, "+
        		"SUM(D.VALOR_COFINS) VALOR_COFINS,SUM(D.ACRESCIMO) ACRESCIMO, SUM(D.VALOR_IPI) VALOR_IPI " +
                "FROM NOTAS_FISCAIS NF "+
        		"INNER JOIN VENDAS_DETALHES D ON NF.ID_VENDA=D.ID_VENDA "+
        		"WHERE NF.ID_NOTA_FISCAL=?", new String[]{Integer.toString(idNota)});
        cursor.moveToFirst();

		String valorFinal = "";
		String valorFinalFcpSt = "";
		// Both FCP totals are rounded down to two decimals and comma separators become dots. A
		// note with no FCP items gets 0.00 for each.
		valorFinal = formato.format(fcpConta).replaceAll("\\,",".");
        valorFinalFcpSt = formato.format(fcpContaSt).replaceAll("\\,",".");

        nota.atribuirCampo("total/ICMSTot/vBC", format(cursor.getFloat(cursor.getColumnIndex("BASE_ICMS")), 2));
        nota.atribuirCampo("total/ICMSTot/vICMS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_ICMS")), 2));
        // Deson, ST, FCPST, freight, insurance, import tax and returned IPI are always sent as
        // fixed zeros.
        nota.atribuirCampo("total/ICMSTot/vICMSDeson", "0.00");
        nota.atribuirCampo("total/ICMSTot/vFCP", valorFinal);
        nota.atribuirCampo("total/ICMSTot/vBCST", "0.00");
        nota.atribuirCampo("total/ICMSTot/vST", "0.00");
        nota.atribuirCampo("total/ICMSTot/vFCPST", "0.00");
        nota.atribuirCampo("total/ICMSTot/vFCPSTRet", valorFinalFcpSt);
        nota.atribuirCampo("total/ICMSTot/vProd", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
        nota.atribuirCampo("total/ICMSTot/vFrete", "0.00");
        nota.atribuirCampo("total/ICMSTot/vSeg", "0.00");
        nota.atribuirCampo("total/ICMSTot/vDesc", format(cursor.getFloat(cursor.getColumnIndex("DESCONTO")), 2));
        nota.atribuirCampo("total/ICMSTot/vII", "0.00");
        nota.atribuirCampo("total/ICMSTot/vIPI", format(cursor.getFloat(cursor.getColumnIndex("VALOR_IPI")), 2));
		//Valor IPI devolvido - NFE
        nota.atribuirCampo("total/ICMSTot/vIPIDevol", "0.00");
        nota.atribuirCampo("total/ICMSTot/vPIS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_PIS")), 2));
        nota.atribuirCampo("total/ICMSTot/vCOFINS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_COFINS")), 2));
				//Valor de outras desp acessorias.
        nota.atribuirCampo("total/ICMSTot/vOutro", format(cursor.getFloat(cursor.getColumnIndex("ACRESCIMO")), 2));
        // vNF is computed as in the CF-e builders, from the item sums: SUM(VALOR_TOTAL) −
        // SUM(DESCONTO) + SUM(ACRESCIMO). The same value later feeds the tax-transparency text.
        float valorNf = cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL"))	-cursor.getFloat(cursor.getColumnIndex("DESCONTO"))	+cursor.getFloat(cursor.getColumnIndex("ACRESCIMO"));
        nota.atribuirCampo("total/ICMSTot/vNF", format(valorNf, 2));
        cursor.close();
        //ISSQN
		cursor = db.rawQuery("SELECT SUM(D.VALOR_TOTAL) VALOR_TOTAL,SUM(D.VALOR_ISSQN) VALOR_ISSQN, " +
								"SUM(D.VALOR_PIS) VALOR_PIS,SUM(D.VALOR_COFINS) VALOR_COFINS " +
								" FROM NOTAS_FISCAIS NF "+
								"INNER JOIN VENDAS_DETALHES D ON NF.ID_VENDA=D.ID_VENDA " +
								"WHERE NF.ID_NOTA_FISCAL=?", new String[]{Integer.toString(idNota)});
		cursor.moveToFirst();
		// ISSQNtot is written only when the ISSQN sum reaches 0.01. vServ and vBC both take the
		// sum of every item's VALOR_TOTAL in the sale.
		if (cursor.getFloat(cursor.getColumnIndex("VALOR_ISSQN")) >= 0.01f) {
    		nota.atribuirCampo("total/ISSQNtot/vServ", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
    		nota.atribuirCampo("total/ISSQNtot/vBC", format(cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")), 2));
			nota.atribuirCampo("total/ISSQNtot/vISS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_ISSQN")), 2));
			nota.atribuirCampo("total/ISSQNtot/vPIS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_PIS")), 2));
			nota.atribuirCampo("total/ISSQNtot/vCOFINS", format(cursor.getFloat(cursor.getColumnIndex("VALOR_COFINS")), 2));
		}
        cursor.close();
        //Transportes
        nota.atribuirCampo("transp/modFrete", "9"); //9 = sem frete
		//Pagamentos

		cursor = db.rawQuery("SELECT P.ID_PAGAMENTO,P.TP_FORMA_PAGAMENTO,P.VALOR "
				+ "FROM PAGAMENTOS P "
				+ "INNER JOIN NOTAS_FISCAIS NF ON P.ID_VENDA=NF.ID_VENDA "
				+ "WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
		// A single pag group holds one detPag per payment row, visited with moveToFirst and
		// isAfterLast. Values are written as stored, with no cent added, and vTroco is always
		// 0.00.
		NfeGrupo pagamentos = nota.criarGrupo("pag");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
			NfeGrupo grupoTemp = pagamentos.criarGrupo("detPag");
            String tipoPag = cursor.getString(cursor.getColumnIndex("TP_FORMA_PAGAMENTO"));
            if(tipoPag.equals("OCR")){
                tipoPag = "CRT";
            }
			// The mapping extends the CF-e one: DNR gives 01, CHQ gives 02, CRT and OCR give 03,
			// PIX gives 17, CTD gives 18, and anything else gives 99.
			grupoTemp.atribuirCampo("tPag",
					//Dinheiro
					tipoPag.equals("DNR") ? "01"
							: (tipoPag.equals("CRT") ? "03"
							: (tipoPag.equals("CHQ") ? "02"
							: tipoPag.equals("PIX") ? "17"
							: (tipoPag.equals("CTD") ? "18" : "99"))));
			grupoTemp.atribuirCampo("vPag", format(cursor.getFloat(cursor.getColumnIndex("VALOR")), 2));

			// Card payments, including OCR after its remapping, get a card group with tpIntegra 1.
			// The acquirer, brand and authorization come from the payment attributes CAQ, CBD and
			// CAU. When absent, the acquirer takes a fixed CNPJ, the brand becomes 99 and the
			// authorization becomes 000000. Only a null acquirer takes the default; an empty one
			// is sent as it is.
			if (tipoPag.equals("CRT")) {
				int idPgtoAtual = cursor.getInt(cursor.getColumnIndex("ID_PAGAMENTO"));
				String credenciadora = PagamentosDB.obterAtributo(idPgtoAtual, "CAQ");
				String bandeira = PagamentosDB.obterAtributo(idPgtoAtual, "CBD");
				String cAut = PagamentosDB.obterAtributo(idPgtoAtual, "CAU");

				if (credenciadora == null) {
					credenciadora = "92702067000196";
				}

				if(bandeira == null || bandeira.equals("")){
					bandeira = "99"; // outros
				}

				if(cAut == null || cAut.equals("")) {
					cAut = "000000";
				}

				grupoTemp.atribuirCampo("card/tpIntegra",
						"1"
				);
				grupoTemp.atribuirCampo("card/CNPJ",
						credenciadora
				);
				grupoTemp.atribuirCampo("card/tBand",
						bandeira
				);
				grupoTemp.atribuirCampo("card/cAut",
						cAut
				);
			}

        	cursor.moveToNext();
        }
        pagamentos.atribuirCampo("vTroco", "0.00");
        cursor.close();
        //intermediador

		if (indIntermed.equals("1")) {
			cursor = db.rawQuery("SELECT I.CNPJ_INTERMEDIADOR,I.NOME_INTERMEDIADOR FROM INTERMEDIADORES I INNER JOIN NOTAS_FISCAIS NF ON I.ID_VENDA=NF.ID_VENDA WHERE NF.ID_NOTA_FISCAL=?",
					new String[]{ Integer.toString(idNota) });

			if(cursor.moveToFirst()) {
				NfeGrupo infIntermed = nota.criarGrupo("infIntermed");

				infIntermed.atribuirCampo("CNPJ", cursor.getString(cursor.getColumnIndex("CNPJ_INTERMEDIADOR")));
				infIntermed.atribuirCampo("idCadIntTran" , cursor.getString(cursor.getColumnIndex("NOME_INTERMEDIADOR")));
			}
			cursor.close();
		}

        //Informações adicionais
        valor = new Money(valorNf);
        // The tax-transparency text is built the same way as in popularCFe. The only difference is
        // that ALIQUOTA_IMP_FONTE passes through Util.replaceSpecials.
        Money valor1 = valor.mult(aliqImpMun/100);
        Money valor2 = valor.mult(aliqImpEst/100);
        Money valor3 = valor.mult(aliqImpFed/100);
        Money alq = new Money(aliqImpMun + aliqImpEst + aliqImpFed);
        nota.atribuirCampo("infAdic/infCpl", 
            "Voce pagou aproximadamente: R$ "
            + valor3.toString() + " de tributos federais " 
            + "R$ " + valor2.toString() + " de tributos estaduais " 
            + "R$ " + valor1.toString() + " de tributos municipais "
            + "R$ " + valor3.add(valor2.add(valor1)).toString() 
            + "(" + alq.toString() + "%)" + " de tributos Fonte: " + Util.replaceSpecials(aliqImpFon));
		//Identificação do responsável técnico
		NfeGrupo grupoTect = nota.criarGrupo("infRespTec");
		// The technical-contact group uses fixed literal values and does not depend on the note.
		grupoTect.atribuirCampo("CNPJ", "00000000000000");
		grupoTect.atribuirCampo("xContato", "ContatoTecnico"); // nao aceito acentuacao
		grupoTect.atribuirCampo("email", "suporte@responsavel.example");
		grupoTect.atribuirCampo("fone", "00000000000");
        return nota;
	}

    /**
     * Computes the FCP amount as the rate percentage of total plus surcharge minus discount. All
     * four inputs are decimal strings with dots. For example, "2", "100.00", "10.00" and "5.00"
     * give 0.02 × 95 = 1.9. Rounding is left to the caller.
     */
    private static double calculoFcp(String fcp, String total, String desconto, String outrasDespesas) {
		double fcpConv = Double.parseDouble(fcp);
		double totalConv = Double.parseDouble(total);
		double descontoConv = Double.parseDouble(desconto);
		double outDespesasConv = Double.parseDouble(outrasDespesas);
		double fcpRetorno = (fcpConv/100)*(totalConv + outDespesasConv - descontoConv);

		return fcpRetorno;
	}

    
    /**
     * Formats a value with exactly dec decimals and a dot separator. It builds a pattern such as
     * #.## for dec 2, replaces a locale comma with a dot, adds .0 when there is no fraction, then
     * pads with zeros. For example, 12.5 becomes 12.5 and then 12.50, and 3 becomes 3.0 and then
     * 3.00. The pattern has no grouping, so there are no thousands separators.
     */
    private static String format(float valor, int dec) {
		String format = "#.";
		for (int i = 0; i < dec; i++) {
			format += "#";
		}
		DecimalFormat df = new DecimalFormat(format);
		String s = df.format(valor).replace(',', '.');
		if (dec == 0) {
			return s.substring(0, s.length()-1);
		}
		if (!s.contains(".")) {
			s += ".0";
		}
		String[] ss = s.split("\\.");
		int f = dec - ss[1].length();
		for (int i = 0; i < f; i++) {
			s += "0";
		}
		return s;
	}
	
	/**
	 * Stores the authorization protocol fields. Only non-null arguments are written, so a partial
	 * response leaves the other columns untouched. Returns true when at least one row changed.
	 */
	public static boolean registrarProtocolo(int idNota, String nProt, String dhProt, String cstat, String xmotivo) throws SQLiteException {
		ContentValues values = new ContentValues();
		if (nProt != null) { values.put("AUTORIZACAO", nProt); }
		if (dhProt != null) { values.put("DT_AUTORIZACAO", dhProt); }
		if (cstat != null) { values.put("STATUS_PROTOCOLO", cstat); }
		if (xmotivo != null) { values.put("MOTIVO_PROTOCOLO", xmotivo); }
		return db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) }) > 0;
	}
	
	/**
	 * Both values are written unconditionally, so a null recibo or date clears the column.
	 */
	public static boolean registrarRecibo(int idNota, String nRecibo, String dhRecibo) throws SQLiteException {
		ContentValues values = new ContentValues();
		values.put("RECIBO", nRecibo);
		values.put("DT_TRANSMISSAO", dhRecibo);
		return db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) }) > 0;
	}

	/**
	 * Stamps the print time with Util.dataPadrao. Calling it again overwrites the previous time.
	 */
	public static boolean registrarImpressao(int idNota) throws SQLiteException {
		ContentValues values = new ContentValues();
		values.put("DT_IMPRESSAO", Util.dataPadrao(new Date()));
		return db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) }) > 0;
	}

	/**
	 * Stamps the transmission time. The digest is stored only when given, and a null digest keeps
	 * the one already stored.
	 */
	public static boolean registrarTransmissao(int idNota, String digest) throws SQLiteException {
		ContentValues values = new ContentValues();
		values.put("DT_TRANSMISSAO", Util.dataPadrao(new Date()));
		if (digest != null) {
			values.put("DIGEST", digest);
		}
		return db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) }) > 0;
	}
	
	public static boolean registrarMensagem(int idNota, String mensagem) throws SQLiteException {
		ContentValues values = new ContentValues();
		if (mensagem != null) { values.put("MENSAGEM", mensagem); }
		return db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) }) > 0;
	}

    /**
     * A null xml leaves the values empty and writes nothing to NFEXML.
     */
    public static boolean salvarXML(int idNota, String xml) throws SQLiteException {
        ContentValues values = new ContentValues();
        if (xml != null) { values.put("NFEXML", xml); }
        return db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) }) > 0;
    }

    /**
     * Returns null both when the note does not exist and when its NFEXML is NULL.
     */
    public static String obterXML(int idNota) throws SQLiteException {
        Cursor cursor = db.rawQuery("SELECT NF.NFEXML FROM NOTAS_FISCAIS NF WHERE NF.ID_NOTA_FISCAL =?",
                new String[] { String.valueOf(idNota) });

        String nfeXML = null;
        if (cursor.moveToFirst()) nfeXML = cursor.getString(cursor.getColumnIndex("NFEXML"));
        cursor.close();

        return nfeXML;
    }

	/**
	 * Returns the item sums for one note as a single-row cursor. The caller must move to the first
	 * row and close the cursor; gerarQrCodeContingencia does both.
	 */
	private static Cursor obterTotais(int idNota) throws SQLiteException {
		return db.rawQuery("SELECT SUM(D.VALOR_TOTAL) VALOR_TOTAL, SUM(VALOR_ICMS) VALOR_ICMS, SUM(D.DESCONTO) DESCONTO, SUM(D.ACRESCIMO) ACRESCIMO "
				+"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS_DETALHES D ON NF.ID_VENDA=D.ID_VENDA WHERE NF.ID_NOTA_FISCAL=? ", new String[]{ "" + idNota });	}
	
	/**
	 * Returns one row per matching note, with ID_VENDA aliased as _id. Item totals come from a
	 * per-sale subquery that rounds each VALOR_TOTAL to two decimals before summing. It is LEFT
	 * JOINed, so a sale without items yields NULL totals. The caller owns and must close the
	 * cursor.
	 */
	public static Cursor obter(int idNota) throws SQLiteException {
		return db.rawQuery("SELECT NF.ID_VENDA _id,NF.CHAVE_ACESSO,NF.AUTORIZACAO,NF.DT_AUTORIZACAO,V.ID_EMPRESA,NF.NUMERO, "
				+"V.ID_CLIENTE,NF.SERIE,NF.MODELO,NF.DT_EMISSAO,NF.TP_FINALIDADE,D.VALOR_TOTAL,D.DESCONTO,D.ACRESCIMO, "
				+"NF.DT_CONTINGENCIA,NF.TP_EMISSAO,TE.DESCRICAO TE_DESCRICAO,D.VALOR_ICMS,NF.DIGEST,E.CSC_IDENTIFICADOR, " 
				+"E.CSC_TOKEN,NF.IND_CANCELADA,E.CNPJCPF,C.CNPJCPF C_CNPJCPF,C.NOME C_NOME,C.EMAIL C_EMAIL,NF.DT_TRANSMISSAO, "
				+"NF.STATUS_PROTOCOLO,NF.MOTIVO_PROTOCOLO,NF.NFEXML,NF.QR_CODE,NF.MENSAGEM "
				+"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
				+"INNER JOIN EMPRESAS_EMISSORAS E ON V.ID_EMPRESA=E.ID_EMPRESA "
				+"LEFT JOIN (SELECT D.ID_VENDA,SUM(ROUND(D.VALOR_TOTAL, 2)) VALOR_TOTAL, SUM(VALOR_ICMS) VALOR_ICMS, " 
				+" SUM(D.DESCONTO) DESCONTO, SUM(D.ACRESCIMO) ACRESCIMO  FROM VENDAS_DETALHES D " 
				+" GROUP BY D.ID_VENDA) D ON NF.ID_VENDA=D.ID_VENDA "
				+"INNER JOIN TIPOS_EMISSOES TE ON NF.TP_EMISSAO=TE.TP_EMISSAO "
				+"LEFT JOIN CLIENTES C ON C.ID_CLIENTE=V.ID_CLIENTE "
								+"WHERE NF.ID_NOTA_FISCAL=? ", new String[]{ "" + idNota });
	}
	

	/**
	 * Looks a note up by access key. It returns the same kinds of columns as obter, plus the
	 * issuer's UF code and the customer's TIPO_PESSOA. Its item subquery sums VALOR_TOTAL without
	 * rounding.
	 */
	public static Cursor obterPorChaveAcesso(String chhAcesso) throws SQLiteException {
		return db.rawQuery("SELECT NF.ID_NOTA_FISCAL,NF.ID_VENDA,NF.AUTORIZACAO,NF.DT_AUTORIZACAO,V.ID_EMPRESA,NF.NUMERO, "
				+"V.ID_CLIENTE,NF.SERIE,NF.MODELO,NF.DT_EMISSAO,NF.TP_FINALIDADE,D.VALOR_TOTAL,D.DESCONTO,D.ACRESCIMO, "
				+"NF.DT_CONTINGENCIA,NF.TP_EMISSAO,TE.DESCRICAO TE_DESCRICAO,D.VALOR_ICMS,NF.DIGEST,UF.CD_IBGE UF_CD_IBGE, "
				+"E.CSC_IDENTIFICADOR,E.CSC_TOKEN,E.CNPJCPF,NF.IND_CANCELADA,C.CNPJCPF C_CNPJCPF,C.NOME C_NOME,C.TIPO_PESSOA, "
				+"NF.DT_TRANSMISSAO,NF.NFEXML,NF.QR_CODE "
				+"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
				+"INNER JOIN EMPRESAS_EMISSORAS E ON V.ID_EMPRESA=E.ID_EMPRESA "
				+"LEFT JOIN CIDADES I ON E.ID_CIDADE=I.ID_CIDADE "
				+"LEFT JOIN UFS UF ON I.ID_UF=UF.ID_UF "
				+"LEFT JOIN (SELECT D.ID_VENDA,SUM(D.VALOR_TOTAL) VALOR_TOTAL, SUM(VALOR_ICMS) VALOR_ICMS, " 
				+" SUM(D.DESCONTO) DESCONTO, SUM(D.ACRESCIMO) ACRESCIMO  FROM VENDAS_DETALHES D " 
				+" GROUP BY D.ID_VENDA) D ON NF.ID_VENDA=D.ID_VENDA "
				+"INNER JOIN TIPOS_EMISSOES TE ON NF.TP_EMISSAO=TE.TP_EMISSAO "
				+"LEFT JOIN CLIENTES C ON C.ID_CLIENTE=V.ID_CLIENTE "
				+"WHERE NF.CHAVE_ACESSO=? ", new String[]{ chhAcesso });
	}
	
	/**
	 * Returns the key of the note with the latest DT_AUTORIZACAO. SQLite orders NULLs first
	 * ascending, so in this descending order unauthorized notes come last. They are picked only
	 * when no note is authorized.
	 */
	public static String obterUltima() throws SQLiteException {
		String result = null;
		Cursor cursor = db.rawQuery("SELECT CHAVE_ACESSO FROM NOTAS_FISCAIS ORDER BY DT_AUTORIZACAO DESC", null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex("CHAVE_ACESSO"));
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Returns the sale items for the note in storage order. The caller must close the cursor.
	 */
	public static Cursor listarItens(int idNota) throws SQLiteException {
		return db.rawQuery("SELECT D.CD_PRODUTO,D.DESCRICAO,D.QTDE,D.UNIDADE,D.PRECO_UNITARIO,D.VALOR_TOTAL "
				+"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS_DETALHES D ON NF.ID_VENDA=D.ID_VENDA WHERE NF.ID_NOTA_FISCAL=? ", new String[]{ Integer.toString(idNota) });	
	}
	
	/**
	 * The INNER JOIN with FORMAS_PAGAMENTOS drops payments whose type has no description row.
	 */
	public static Cursor listarFormaPagamento(int idNota) throws SQLiteException {
		return db.rawQuery("SELECT P.ID_PAGAMENTO,P.TP_FORMA_PAGAMENTO,P.VALOR,FP.DESCRICAO FP_DESCRICAO "+
				"FROM PAGAMENTOS P INNER JOIN FORMAS_PAGAMENTOS FP ON P.TP_FORMA_PAGAMENTO=FP.TP_FORMA_PAGAMENTO INNER JOIN NOTAS_FISCAIS NF ON P.ID_VENDA=NF.ID_VENDA "
				+"WHERE NF.ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) });
	}
	
	/**
	 * Lists payments of notes that are not cancelled. A start date rebuilds the base query with
	 * DT_AUTORIZACAO >= ?, and an end date adds DT_AUTORIZACAO <= ?. Parameters are added in the
	 * same order as the placeholders. groupBy appends GROUP BY P.TP_FORMA_PAGAMENTO, giving one
	 * row per payment type. The rawQuery gets null when there are no parameters.
	 */
	public static Cursor listarPagamentos(String inicio, String fim, boolean groupBy) throws SQLiteException {
		ArrayList<String> parameters = new ArrayList<String>();
		String sql = "SELECT P.ID_PAGAMENTO, P.TP_FORMA_PAGAMENTO, P.VALOR VALOR, FP.DESCRICAO FP_DESCRICAO " +
				"FROM PAGAMENTOS P " +
				"INNER JOIN FORMAS_PAGAMENTOS FP ON P.TP_FORMA_PAGAMENTO=FP.TP_FORMA_PAGAMENTO " +
				"LEFT JOIN (SELECT A.ID_PAGAMENTO,A.VALOR AUTORIZACAO FROM ATRIBUTOS_PAGAMENTOS A WHERE A.TP_ATRIBUTO_PAGAMENTO='CAU') A ON P.ID_PAGAMENTO=A.ID_PAGAMENTO " +
				"INNER JOIN NOTAS_FISCAIS NF ON P.ID_VENDA=NF.ID_VENDA " +
				"WHERE NF.IND_CANCELADA=0 ";
		if (inicio != null) {    
    		sql = "SELECT P.ID_PAGAMENTO, P.TP_FORMA_PAGAMENTO, P.VALOR VALOR, FP.DESCRICAO FP_DESCRICAO " +
    				"FROM PAGAMENTOS P " +
    				"INNER JOIN FORMAS_PAGAMENTOS FP ON P.TP_FORMA_PAGAMENTO=FP.TP_FORMA_PAGAMENTO " +
    				"LEFT JOIN (SELECT A.ID_PAGAMENTO,A.VALOR AUTORIZACAO FROM ATRIBUTOS_PAGAMENTOS A WHERE A.TP_ATRIBUTO_PAGAMENTO='CAU') A ON P.ID_PAGAMENTO=A.ID_PAGAMENTO " +
    				"INNER JOIN NOTAS_FISCAIS NF ON P.ID_VENDA=NF.ID_VENDA " +
    				"WHERE NF.IND_CANCELADA=0 "
    			+"AND NF.DT_AUTORIZACAO >= ? ";
    		parameters.add(inicio);
    	}
    	if (fim != null) {
    		sql += "AND NF.DT_AUTORIZACAO <= ? ";
    		parameters.add(fim);
    	}
    	if (groupBy) { sql += "GROUP BY P.TP_FORMA_PAGAMENTO"; }
        return db.rawQuery(sql, parameters.size() > 0 ? parameters.toArray(new String[0]) : null);
	}
	
	/**
	 * Builds the note list from optional filters. Each present filter appends its condition
	 * followed by AND, and the trailing AND is cut off afterwards. Dates filter DT_EMISSAO.
	 * cpfCnpj is a LIKE pattern used as given. The search text matches number and series by
	 * prefix, the total by prefix with commas turned into dots, and the customer name anywhere.
	 * Rows come newest first.
	 */
	public static Cursor listar(String inicio, String fim, String cpfCnpj, String pesquisa, int offset, int status) throws SQLiteException {
    	ArrayList<String> parameters = new ArrayList<String>();
    	String sql = "SELECT NF.ID_NOTA_FISCAL _id,NF.ID_VENDA,NF.NUMERO,NF.DT_EMISSAO,NF.SERIE,NF.MODELO,NF.CHAVE_ACESSO,NF.DT_TRANSMISSAO,NF.DT_AUTORIZACAO,NF.AUTORIZACAO,NF.DT_IMPRESSAO,TE.DESCRICAO TE_DESCRICAO,NF.TP_FINALIDADE,NF.IND_CANCELADA,VT.TOTAL,C.CNPJCPF,C.NOME C_NOME,NF.DT_CONTINGENCIA,NF.NFEXML,V.CD_STATUS_VENDA, NF.STATUS_PROTOCOLO, NF.MOTIVO_PROTOCOLO " +
    			"FROM NOTAS_FISCAIS NF INNER JOIN MODELOS_NOTAS_FISCAIS MNF ON NF.CD_MODELO=MNF.CD_MODELO " +
    			"INNER JOIN TIPOS_EMISSOES TE ON NF.TP_EMISSAO=TE.TP_EMISSAO " +
    			"INNER JOIN VENDAS V ON V.ID_VENDA=NF.ID_VENDA " +
    			"LEFT JOIN CLIENTES C ON C.ID_CLIENTE=V.ID_CLIENTE " +
    			"INNER JOIN EMPRESAS_EMISSORAS EE ON EE.ID_EMPRESA=V.ID_EMPRESA " +    			
    			"INNER JOIN (SELECT ID_VENDA,SUM(VALOR_TOTAL)-IFNULL(SUM(DESCONTO),0)+IFNULL(SUM(ACRESCIMO),0) TOTAL " +
    			" FROM VENDAS_DETALHES " +
    			" GROUP BY ID_VENDA) VT ON V.ID_VENDA=VT.ID_VENDA ";
    	// The base query is rebuilt with a WHERE keyword only when at least one filter is present.
    	// The same condition below decides whether the trailing AND is stripped.
    	if (inicio != null || fim != null || cpfCnpj != null || pesquisa != null || status > 0) {
    		sql = "SELECT NF.ID_NOTA_FISCAL _id,NF.ID_VENDA,NF.NUMERO,NF.DT_EMISSAO,NF.SERIE,NF.MODELO,NF.CHAVE_ACESSO,NF.DT_TRANSMISSAO,NF.DT_AUTORIZACAO,NF.AUTORIZACAO,NF.DT_IMPRESSAO,TE.DESCRICAO TE_DESCRICAO,NF.TP_FINALIDADE,NF.IND_CANCELADA,VT.TOTAL,C.CNPJCPF,C.NOME C_NOME,NF.DT_CONTINGENCIA,NF.NFEXML,V.CD_STATUS_VENDA, NF.STATUS_PROTOCOLO, NF.MOTIVO_PROTOCOLO " +
    				"FROM NOTAS_FISCAIS NF INNER JOIN MODELOS_NOTAS_FISCAIS MNF ON NF.CD_MODELO=MNF.CD_MODELO " +
    				"INNER JOIN TIPOS_EMISSOES TE ON NF.TP_EMISSAO=TE.TP_EMISSAO " +
    				"INNER JOIN VENDAS V ON V.ID_VENDA=NF.ID_VENDA " +
    				"LEFT JOIN CLIENTES C ON C.ID_CLIENTE=V.ID_CLIENTE " +
    				"INNER JOIN EMPRESAS_EMISSORAS EE ON EE.ID_EMPRESA=V.ID_EMPRESA " +    			
    				"INNER JOIN (SELECT ID_VENDA,SUM(VALOR_TOTAL)-IFNULL(SUM(DESCONTO),0)+IFNULL(SUM(ACRESCIMO),0) TOTAL " +
    				" FROM VENDAS_DETALHES " +
    				" GROUP BY ID_VENDA) VT ON V.ID_VENDA=VT.ID_VENDA "
    				+"WHERE ";
    	}
    	if (inicio != null) {
    		sql += "NF.DT_EMISSAO >= ? AND ";
    		parameters.add(inicio);
    	}
    	if (fim != null) {
    		sql += "NF.DT_EMISSAO <= ? AND ";
    		parameters.add(fim);
    	}
    	if (cpfCnpj != null) {
    		sql += "EE.CNPJCPF LIKE ? AND ";
    		parameters.add(cpfCnpj);
    	}
    	if (pesquisa != null) {
    		sql += "( " +
    				"NF.NUMERO LIKE ? OR " +
    				"NF.SERIE LIKE ? OR " +
    				"VT.TOTAL LIKE ? OR " +
    				"C_NOME LIKE ? ) AND ";
    		parameters.add(pesquisa+"%");
    		parameters.add(pesquisa+"%");
    		// The search text is used as a prefix for number and series. For the total, a comma
    		// decimal is turned into a dot, so 12,5 matches totals starting with 12.5. The name
    		// uses a contains pattern.
    		parameters.add((pesquisa.replace(',', '.')) + "%");
    		parameters.add("%" + pesquisa + "%");
    	}
    	if (status > 0) {
    		// status 1 keeps sales with CD_STATUS_VENDA FIM. Any status above 1 keeps sales with
    		// CAN or PAG, or notes flagged as cancelled. Zero or negative applies no status
    		// filter.
    		if (status == 1) {
    			sql += "V.CD_STATUS_VENDA = ? AND ";
    			parameters.add("FIM");
			}else {
    		    sql += "(V.CD_STATUS_VENDA = ? OR  V.CD_STATUS_VENDA = ? OR NF.IND_CANCELADA = 1) AND ";
    			parameters.add("CAN");
    			parameters.add("PAG");
			}
		}
    	if (inicio != null || fim != null || cpfCnpj != null || pesquisa != null || status > 0) {
    		// Every filter ends with " AND ", so cutting the last five characters removes exactly
    		// that suffix. For example, "NF.DT_EMISSAO >= ? AND " becomes "NF.DT_EMISSAO >= ?".
    		sql = sql.substring(0, sql.length()-5);
    	}
    	sql += " ORDER BY NF.DT_EMISSAO DESC ";
    	if (offset > 0) {
    		// In SQLite, LIMIT -1 means no limit. This is needed because OFFSET is only allowed
    		// after a LIMIT clause, and it makes the query skip the first offset rows and return
    		// the rest.
    		sql += "LIMIT -1 OFFSET ?";
    		parameters.add(Integer.toString(offset));
		}

        return parameters.size() == 0 ? db.rawQuery(sql, null) : db.rawQuery(sql, parameters.toArray(new String[0]));
	}
	
	/**
	 * Counts every note row, whatever its state or model.
	 */
	public static int contar() throws SQLiteException {
		int count = 0;
		Cursor cursor = db.rawQuery("SELECT COUNT(*) QTDE FROM NOTAS_FISCAIS ", null);
		if (cursor.moveToFirst()) { count = cursor.getInt(cursor.getColumnIndex("QTDE")); }
		cursor.close();
		return count;
	}
	
	/**
	 * Counts notes by emission date. Both bounds give "WHERE DT_EMISSAO >= ? AND DT_EMISSAO <= ?",
	 * one bound gives a single condition, and neither bound counts every row.
	 */
	public static int contar(String inicio, String fim) throws SQLiteException {
		ArrayList<String> parameters = new ArrayList<String>();
		String sql = "SELECT COUNT(*) QTDE FROM NOTAS_FISCAIS ";
    	if (inicio != null || fim != null) { 
    		sql = "SELECT COUNT(*) QTDE FROM NOTAS_FISCAIS WHERE ";
    	}
    	if (inicio != null) {
    		sql += "DT_EMISSAO >= ? " + (fim != null ? "AND " : "");
    		parameters.add(inicio);
    	}
    	if (fim != null) {
    		sql += "DT_EMISSAO <= ?";
    		parameters.add(fim);
    	}
    	Cursor cursor;
    	if (parameters.size() == 0) {
    		cursor = db.rawQuery(sql, null);
    	}
    	else {
    		cursor = db.rawQuery(sql, parameters.toArray(new String[0]));
    	}
		int count = 0;
		if (cursor.moveToFirst()) { count = cursor.getInt(cursor.getColumnIndex("QTDE")); }
		cursor.close();
		return count;
	}

	/**
	 * Returns the stored note columns for every row, with no filter and no order. The caller must
	 * close the cursor.
	 */
	public static Cursor exportar() throws SQLiteException {
		return db.rawQuery("SELECT CHAVE_ACESSO,IND_CANCELADA,NUMERO,SERIE,MODELO,DT_EMISSAO,RECIBO,DT_TRANSMISSAO, " 
				+"AUTORIZACAO,DT_AUTORIZACAO,DT_IMPRESSAO,TP_EMISSAO,TP_FINALIDADE,STATUS_PROTOCOLO,MOTIVO_PROTOCOLO, " 
				+" DT_CONTINGENCIA,DIGEST,NFEXML FROM NOTAS_FISCAIS NF ", null);
	}
	
	/**
	 * Moves a note into offline contingency. It reuses the contingency date kept under
	 * contingencia.data, or stamps the current time and saves it when the setting is empty, so
	 * notes in the same outage share one date. It then finds the row by the note's Id, sets
	 * tpEmis, dhCont and xJust in the tree, and regenerates the key. TP_EMISSAO, CHAVE_ACESSO and
	 * DT_CONTINGENCIA are updated together.
	 */
	public static boolean colocarEmContingencia(NfeNota nota) throws SQLiteException {
		Cursor cursor;
		String dtContingencia = ConfiguracoesDB.obter("contingencia.data");
		if (dtContingencia.length() == 0) {
			dtContingencia = Util.dataPadrao(new Date());
			ConfiguracoesDB.salvar("contingencia.data", dtContingencia);
		}
		String chaveAcesso = nota.obterCampo("Id");
		// Id holds the key with an NFe prefix, which is stripped before the lookup, so NFe
		// followed by the 44 digits becomes just the digits. A shorter Id is used as it is.
		if (chaveAcesso != null && chaveAcesso.length() > 3) {
			if (chaveAcesso.substring(0, 3).equals("NFe")) {
				chaveAcesso = chaveAcesso.substring(3, chaveAcesso.length());
			}
		}
		cursor = db.rawQuery("SELECT ID_NOTA_FISCAL FROM NOTAS_FISCAIS WHERE CHAVE_ACESSO=?", 
				new String[]{ chaveAcesso });
		int idNota = 0;
        if (cursor.moveToFirst()) { 
        	idNota = cursor.getInt(cursor.getColumnIndex("ID_NOTA_FISCAL"));
        }
        else {
        	cursor.close();
        	throw new SQLiteException("Nota fiscal desconhecida");
        }
        cursor.close();
		nota.atribuirCampo("ide/tpEmis", CONTINGENCIA_OFFLINE);
		// The stored time is already the note's form (Util.dataPadrao, with its time zone).
		nota.atribuirCampo("ide/dhCont", dtContingencia);
		nota.atribuirCampo("ide/xJust", "Internet temporariamente indisponivel");
		boolean rtn = false;
		// The key is generated again only after ide/tpEmis has been changed, so the stored
		// CHAVE_ACESSO reflects the contingency emission type.
		chaveAcesso = nota.gerarChaveAcesso();
		ContentValues values = new ContentValues();
		values.put("TP_EMISSAO", CONTINGENCIA_OFFLINE);
		values.put("CHAVE_ACESSO", chaveAcesso);
		values.put("DT_CONTINGENCIA", dtContingencia);
		rtn = db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ Integer.toString(idNota) }) > 0;
		return rtn;
	}
	
	/**
	 * Clears the shared contingency date. colocarEmContingencia keeps reusing that date as long as
	 * the setting is non-empty.
	 */
	public static void sairDeContingencia() throws SQLiteException {
		ConfiguracoesDB.salvar("contingencia.data", null);
	}

	/**
	 * CD_MODELO is aliased as _id so the cursor can back list adapters. Rows are ordered by model
	 * code.
	 */
	public static Cursor listarModelos() throws SQLiteException {
		return db.rawQuery("SELECT CD_MODELO _id, MODELO, SERIE, PROXIMO_NUMERO FROM MODELOS_NOTAS_FISCAIS ORDER BY CD_MODELO", null);
	}
		
	/**
	 * The caller must close the returned cursor. An unknown key gives an empty cursor.
	 */
	public static Cursor obterModelo(String key) {
		return db.rawQuery("SELECT CD_MODELO,SERIE,PROXIMO_NUMERO FROM MODELOS_NOTAS_FISCAIS WHERE CD_MODELO=?", new String[]{ key });
	}
	
	/**
	 * Inserts a model. Null string arguments are left out of the values, so those columns take
	 * their table defaults. Returns false when the insert fails, for example on a duplicate key.
	 */
	public static boolean cadastrarModelo(String cdModelo, int modelo, int serie, int proximoNumero, String ambiente, int idEmpresa, int indServico, int indMercadoria, String classe) {
		ContentValues values = new ContentValues();
		if (cdModelo != null) { values.put("CD_MODELO", cdModelo); }
		values.put("MODELO", modelo);
		values.put("SERIE", serie);
		values.put("PROXIMO_NUMERO", proximoNumero);
		if (ambiente != null) { values.put("AMBIENTE", ambiente); }
		values.put("ID_EMPRESA", idEmpresa);
		values.put("IND_SERVICO", indServico);
		values.put("IND_MERCADORIA", indMercadoria);
		if (classe != null) { values.put("CLASSE", classe); }
		return db.insert("MODELOS_NOTAS_FISCAIS", null, values) != -1;
	}
	
	public static boolean atualizarChaveAcesso(int id, String chaveAcesso) {
		ContentValues values = new ContentValues();
		values.put("CHAVE_ACESSO", chaveAcesso);
		return db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ id + "" }) > 0;
	}

	/**
	 * The increment runs inside a single UPDATE statement, so it does not depend on a value read
	 * earlier. An unknown code changes nothing and reports nothing.
	 */
	public static void incrementarNumero(String cdModelo) {
		db.execSQL("UPDATE MODELOS_NOTAS_FISCAIS SET PROXIMO_NUMERO=PROXIMO_NUMERO+1 WHERE CD_MODELO=? ", new Object[]{ cdModelo });
	}
	
	/**
	 * No WHERE clause is given, so every model row gets the same series and next number.
	 * atualizarSerieModelo is the per-model form.
	 */
	public static boolean atualizarSerie(int serie, int proximo) {
		ContentValues values = new ContentValues();
		values.put("SERIE", serie);
		values.put("PROXIMO_NUMERO", proximo);
		return db.update("MODELOS_NOTAS_FISCAIS", values, null, null) > 0;
	}
	
	public static boolean atualizarSerieModelo(String cdModelo, int serie, int proximo) {
		ContentValues values = new ContentValues();
		values.put("SERIE", serie);
		values.put("PROXIMO_NUMERO", proximo);
		return db.update("MODELOS_NOTAS_FISCAIS", values, "CD_MODELO=?", new String[]{cdModelo}) > 0;
	}

	/**
	 * Counts contingency notes still waiting: the sale is finished (FIM), a contingency date is
	 * set, and no transmission is recorded. registrarTransmissao removes a note from this count.
	 */
	public static int contarContingencias() {
		int count = 0;
		Cursor cursor = db.rawQuery("SELECT COUNT(*) QTDE "
				+"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
				+"WHERE V.CD_STATUS_VENDA='FIM' AND NF.DT_CONTINGENCIA IS NOT NULL AND NF.DT_TRANSMISSAO IS NULL", null);
		if (cursor.moveToFirst()) { count = cursor.getInt(cursor.getColumnIndex("QTDE")); }
		cursor.close();
		return count;
	}

	/**
	 * Applies the same pending-contingency rule as contarContingencias, narrowed by emission date.
	 * The optional bounds are appended after the fixed conditions in the same way as in contar.
	 */
	public static int contarContingencias(String inicio, String fim) {
		ArrayList<String> parameters = new ArrayList<String>();
		String sql = "SELECT COUNT(*) QTDE "
				+"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
				+"WHERE V.CD_STATUS_VENDA='FIM' AND NF.DT_CONTINGENCIA IS NOT NULL AND NF.DT_TRANSMISSAO IS NULL";
    	if (inicio != null || fim != null) { 
    		sql =  "SELECT COUNT(*) QTDE "
    				+"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
    				+"WHERE V.CD_STATUS_VENDA='FIM' AND NF.DT_CONTINGENCIA IS NOT NULL AND NF.DT_TRANSMISSAO IS NULL" 
    				+" AND ";
    	}
    	if (inicio != null) {
    		sql += "NF.DT_EMISSAO >= ? " + (fim != null ? "AND " : "");
    		parameters.add(inicio);
    	}
    	if (fim != null) {
    		sql += "NF.DT_EMISSAO <= ?";
    		parameters.add(fim);
    	}
    	Cursor cursor;
    	if (parameters.size() == 0) {
    		cursor = db.rawQuery(sql, null);
    	}
    	else {
    		cursor = db.rawQuery(sql, parameters.toArray(new String[0]));
    	}
		int count = 0;
		if (cursor.moveToFirst()) { count = cursor.getInt(cursor.getColumnIndex("QTDE")); }
		cursor.close();
		return count;
	}

	/**
	 * Returns true only when the note with this key is finished, in contingency and not yet
	 * transmitted. An unknown key gives false.
	 */
	public static boolean notaEmContingencia(String chaveAcesso) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) QTDE "
				+"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
				+"WHERE V.CD_STATUS_VENDA='FIM' AND NF.CHAVE_ACESSO=? AND NF.DT_CONTINGENCIA IS NOT NULL AND NF.DT_TRANSMISSAO IS NULL", 
				new String[]{ chaveAcesso });
		int count = 0;
		if (cursor.moveToFirst()) { count = cursor.getInt(cursor.getColumnIndex("QTDE")); }
		cursor.close();
		return count > 0;
	}
	
	/**
	 * Lists pending contingency notes with the oldest emission first, so they can be sent in issue
	 * order.
	 */
	public static Cursor listarContingencias() {
		return db.rawQuery("SELECT NF.ID_NOTA_FISCAL,V.ID_EMPRESA,V.ID_VENDA,NF.DT_EMISSAO,NF.NUMERO,NF.SERIE,NF.CHAVE_ACESSO, NF.MODELO "
				+"FROM NOTAS_FISCAIS NF INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA "
				+"WHERE V.CD_STATUS_VENDA='FIM' AND NF.DT_CONTINGENCIA IS NOT NULL AND NF.DT_TRANSMISSAO IS NULL ORDER BY DT_EMISSAO ", null);
	}

	public static Cursor obterEnderecoServico(String cdServico) {
		return obterEnderecoServico(cdServico, null);
	}
	
	/**
	 * Finds the SEFAZ service for the current environment, the service code and the model; a null
	 * model means NFCE. The parameter order must match the three placeholders. The joins pair the
	 * service destination with a UF that has a registered issuing company, giving that UF's code
	 * and IBGE number.
	 */
	public static Cursor obterEnderecoServico(String cdServico, String cdModelo) {
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(tipoAmbiente);
		parameters.add(cdServico);
		parameters.add(cdModelo == null ? "NFCE" : cdModelo);
		return db.rawQuery("SELECT A.DESCRICAO A_DESCRICAO,D.DESCRICAO D_DESCRICAO,S.DESCRICAO S_DESCRICAO,S.VERSAO,S.HOST,S.PORTA,S.CAMINHO,UFS.UF,UFS.CD_IBGE "+
				"FROM SEFAZ_SERVICOS S INNER JOIN SEFAZ_AMBIENTES A ON S.CD_AMBIENTE=A.CD_AMBIENTE "+
				"INNER JOIN SEFAZ_DESTINOS D ON S.CD_DESTINO=D.CD_DESTINO "+
				"INNER JOIN UFS ON S.CD_DESTINO=UFS.CD_DESTINO_NORMAL "+
				"INNER JOIN CIDADES C ON UFS.ID_UF=C.ID_UF "+
				"INNER JOIN EMPRESAS_EMISSORAS E ON C.ID_CIDADE=E.ID_CIDADE "+
				"WHERE S.CD_AMBIENTE=? AND S.CD_SERVICO=? AND S.CD_MODELO=? ", parameters.toArray(new String[0]));
	}
	
	public static Cursor listarSituacoesTributarias() {
		return db.rawQuery("SELECT CD_SITUACAO,DESCRICAO,CD_SITUACAO||'-'||DESCRICAO CODIGO_DESCRICAO,IND_SUBSTITUICAO_TRIBUTARIA,IND_REDUCAO_BASE_CALCULO FROM ICMS_SITUACOES_TRIBUTARIAS ORDER BY CD_SITUACAO ", null);
	}
	
	public static Cursor listarOrigens() {
		return db.rawQuery("SELECT CD_ORIGEM,DESCRICAO FROM ORIGENS_PRODUTOS ORDER BY CD_ORIGEM ", null);
	}
	
	/**
	 * Only sets IND_CANCELADA on the row. No protocol, date or XML is changed.
	 */
	public static boolean cancelar(int idNota) {
		ContentValues values = new ContentValues();
		values.put("IND_CANCELADA", 1);
		return db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ "" + idNota }) > 0;
	}
	
	/**
	 * Flags every note of the sale as cancelled. Returns true when at least one row was updated.
	 */
	public static boolean cancelarPelaVenda(int idVenda) {
		ContentValues values = new ContentValues();
		values.put("IND_CANCELADA", 1);
		return db.update("NOTAS_FISCAIS", values, "ID_VENDA=?", new String[]{ "" + idVenda}) > 0;
	}
	
	/**
	 * Builds and stores the online QR-code URL. It reads the key and company from obter, the CSC
	 * from EmissoresDB, and the QRCODE service for HOST and CAMINHO. The content is key, the
	 * literal 2, environment and CSC id joined by pipes. The SHA-1 hex of that content followed by
	 * the token is then appended. Returns null, and saves nothing, when no QRCODE service row
	 * exists.
	 */
	public static String gerarQrCode(int idNota) {
		Cursor cursor = obter(idNota);
		cursor.moveToFirst();
		String chaveAcesso = cursor.getString(cursor.getColumnIndex("CHAVE_ACESSO"));
		int idEmpresa = cursor.getInt(cursor.getColumnIndex("ID_EMPRESA"));
		cursor.close();
		cursor = EmissoresDB.obter(idEmpresa);
		cursor.moveToFirst();
		String cscIdentificador = cursor.getString(cursor.getColumnIndex("CSC_IDENTIFICADOR"));
        String cscToken = cursor.getString(cursor.getColumnIndex("CSC_TOKEN"));
        // Parsing through Integer drops leading zeros, so a stored CSC id of 000001 becomes 1. A
        // non-numeric id throws NumberFormatException.
        cscIdentificador = Integer.valueOf(cscIdentificador).toString();
        cursor.close();
        cursor = obterEnderecoServico("QRCODE");
        if(cursor.moveToFirst()) {
        	String qrCode = cursor.getString(cursor.getColumnIndex("HOST")) + cursor.getString(cursor.getColumnIndex("CAMINHO"));
        	cursor.close();
	        String conteudo = chaveAcesso + "|2|" + tipoAmbiente + "|" + cscIdentificador;
	        try {
	        	// Updating the digest with the content and then the token hashes their
	        	// concatenation. The hash is computed before the pipe and hex digest are appended
	        	// to the content.
	        	MessageDigest md = MessageDigest.getInstance("SHA1");
	        	md.update(conteudo.getBytes());
	        	md.update(cscToken.getBytes());
	        	conteudo = conteudo +"|"+ Util.bin2hex(md.digest());
			}
	        catch (NoSuchAlgorithmException e) {
	        	e.printStackTrace();
	        }
			qrCode += "p=" + conteudo;
			salvarQrCode(idNota, qrCode);
	        return qrCode;
        }
        cursor.close();
        return null;
	}
	
	/**
	 * Builds and stores the QR-code URL for a contingency note. Its content adds the emission day,
	 * the note value from obterTotais and the hex of the given digest string between the
	 * environment and the CSC id. It is then hashed with the token in the same way as gerarQrCode.
	 * Returns null when no QRCODE service row exists.
	 */
	public static String gerarQrCodeContingencia(int idNota, String digestValue) {
		Cursor cursor = obter(idNota);
		cursor.moveToFirst();
		String chaveAcesso = cursor.getString(cursor.getColumnIndex("CHAVE_ACESSO"));
		String dtEmissao = cursor.getString(cursor.getColumnIndex("DT_EMISSAO"));
		int idEmpresa = cursor.getInt(cursor.getColumnIndex("ID_EMPRESA"));
		cursor.close();
		cursor = obterTotais(idNota);
		cursor.moveToFirst();
		float valorNF = cursor.getFloat(cursor.getColumnIndex("VALOR_TOTAL")) - cursor.getFloat(cursor.getColumnIndex("DESCONTO")) + cursor.getFloat(cursor.getColumnIndex("ACRESCIMO"));
		cursor.close();
		String vNF = format(valorNF, 2);
		cursor = EmissoresDB.obter(idEmpresa);
		cursor.moveToFirst();
		String cscIdentificador = cursor.getString(cursor.getColumnIndex("CSC_IDENTIFICADOR"));
        String cscToken = cursor.getString(cursor.getColumnIndex("CSC_TOKEN"));
        cscIdentificador = Integer.valueOf(cscIdentificador).toString();
        cursor.close();
        cursor = obterEnderecoServico("QRCODE");
        if(cursor.moveToFirst()) {
        	String qrCode = cursor.getString(cursor.getColumnIndex("HOST")) + cursor.getString(cursor.getColumnIndex("CAMINHO"));
        	cursor.close();
        	// dia da emissao (dd) e digest em hexadecimal
        	String diaEmissao = dtEmissao.substring(8, 10);
        	// The digest is hex-encoded from the bytes of its text form as passed in, not from
        	// decoded binary.
        	String digestHex = Util.bin2hex(digestValue.getBytes());
	        String conteudo = chaveAcesso + "|2|" + tipoAmbiente + "|" + diaEmissao + "|" + vNF + "|" + digestHex + "|" + cscIdentificador;
	        try {
	        	MessageDigest md = MessageDigest.getInstance("SHA1");
	        	md.update(conteudo.getBytes());
	        	md.update(cscToken.getBytes());
	        	conteudo = conteudo +"|"+ Util.bin2hex(md.digest());
			}
	        catch (NoSuchAlgorithmException e) {
	        	e.printStackTrace();
	        }
			qrCode += "p=" + conteudo;
			salvarQrCode(idNota, qrCode);
	        return qrCode;
        }
        cursor.close();
        return null;
	}
	
	/**
	 * Overwrites QR_CODE for the note. Both QR generators call this before returning the URL.
	 */
	public static boolean salvarQrCode(int idNota, String qrCode) {
		ContentValues values = new ContentValues();
		values.put("QR_CODE", qrCode);
		return db.update("NOTAS_FISCAIS", values, "ID_NOTA_FISCAL=?", new String[]{ "" + idNota }) > 0;
	}
	
	/**
	 * Returns null both for an unknown note and for a note with no stored QR code.
	 */
	public static String obterQrCode(int idNota) {
		String qrCode = null;
		Cursor c = db.rawQuery("SELECT QR_CODE FROM NOTAS_FISCAIS WHERE ID_NOTA_FISCAL=?", new String[]{ "" + idNota });
		if (c.moveToFirst()) { 
			qrCode =  c.getString(c.getColumnIndex("QR_CODE"));
		}
		c.close();
		return qrCode;
	}
	
	/**
	 * Removes every row in NOTAS_FISCAIS. Model rows are left untouched.
	 */
	public static void deletar() {
		db.delete("NOTAS_FISCAIS", null, null);
	}

	/**
	 * Verifica se a venda da nota fiscal possui intermediador cadastrado.
	 *
	 * @param idNota id da nota fiscal
	 * @return "1" se houver intermediador, "0" caso contrario
	 */
	public static String checkIntermediador(int idNota){
		Cursor cursor = db.rawQuery("SELECT I.CNPJ_INTERMEDIADOR FROM INTERMEDIADORES I " +
						"INNER JOIN NOTAS_FISCAIS NF ON I.ID_VENDA=NF.ID_VENDA " +
						"WHERE NF.ID_NOTA_FISCAL=?",
				new String[]{Integer.toString(idNota)});
		String receiveBool = "0";
		// getCount counts the matching rows without moving the cursor, so a sale with several
		// intermediaries still yields 1.
		if((cursor.getCount()) > 0){
			receiveBool = "1";
		}
		cursor.close();
		return receiveBool;
	}
	/**
	 * Returns false for a NULL column and for text that is empty after trimming. The dest block
	 * uses it to choose between a value, NAO INFORMADO or leaving the field out.
	 */
	private static boolean validarCampo(String campo, Cursor in) {
		if (in.isNull(in.getColumnIndex(campo))) {
			return false;
		}
		else {
			String resultado = in.getString(in.getColumnIndex(campo));

			return resultado != null && resultado.trim().length() > 0;
		}
	}
}
