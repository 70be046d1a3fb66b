/*
 * Static data access for issuing companies (EMPRESAS_EMISSORAS) and their certificates
 * (CERTIFICADOS_CNPJ), all through the shared static db handle, which must be assigned before any
 * method runs. Read methods return open Cursors that the caller must close; obterCRT and
 * obterAlgumCertificadoValido read one value and close their own cursor. Most writes build
 * ContentValues and skip null arguments, so an insert leaves those columns at their defaults and
 * an update leaves the stored value alone. Certificate rows are made by adicionarCertificado
 * without a file and become usable once referenciarCertificado sets ARQUIVO, since the valid and
 * any-certificate lookups ignore rows whose ARQUIVO is null.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class EmissoresDB {

	/**
	 * Shared connection used by every method here; while it is null, any call fails with a
	 * NullPointerException.
	 */
	public static SQLiteDatabase db;
	
	/**
	 * Same as obter(id_empresa, true): the cursor includes the CNPJ_AUTORIZADO_XML column.
	 */
	public static Cursor obter(int id_empresa) throws SQLiteException {
		return obter(id_empresa, true);
	}

	/**
	 * With incluirCnpjAutorizado false the CNPJ_AUTORIZADO_XML column is left out of the select
	 * list, so getColumnIndex on that name returns -1. The inner joins mean a company whose city,
	 * UF or country row is missing yields an empty cursor. Aliases such as C_NOME, U_NOME and
	 * P_SIGLA keep the joined tables' same-named columns apart.
	 */
	public static Cursor obter(int id_empresa, boolean incluirCnpjAutorizado) throws SQLiteException {
		String sql=
			"SELECT " +
				"E.CNPJCPF,E.INSCR_ESTADUAL,E.RAZAO_SOCIAL,E.NOME_FANTASIA, "+ 
				" C.NOME C_NOME," +
				"C.ID_CIDADE," +
				"U.ID_UF,U.UF,U.CD_IBGE UF_CD_IBGE,U.NOME U_NOME," +
				"P.SIGLA P_SIGLA," +
				"E.INSCR_MUNICIPAL,E.LOGRADOURO,E.NUMERO, E.COMPLEMENTO," +
				"E.CEP,E.FONE,E.BAIRRO," +
				"E.CRT,E.CSC_IDENTIFICADOR,E.CSC_TOKEN," +
				"E.ALIQUOTA_IMP_MUNICIPAIS, E.ALIQUOTA_IMP_ESTADUAIS,E.ALIQUOTA_IMP_FEDERAIS,E.ALIQUOTA_IMP_FONTE" +
				(incluirCnpjAutorizado ? ",E.CNPJ_AUTORIZADO_XML " : " ") +
			"FROM " +
				"EMPRESAS_EMISSORAS E " +
				"INNER JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE " +
				"INNER JOIN UFS U ON C.ID_UF=U.ID_UF " +
				"INNER JOIN PAISES P ON U.ID_PAIS=P.ID_PAIS " +
			"WHERE E.ID_EMPRESA=? ";
		// The int id is bound as a string argument to the single placeholder.
		return db.rawQuery(sql, new String[]{Integer.toString(id_empresa)});	
	}

	/**
	 * Exact text match on CNPJCPF, so the argument must use the same form as the stored value;
	 * cadastrar and atualizar store it exactly as given, untrimmed.
	 */
	public static Cursor obterPorCNPJCPF(String cnpj_cpf) throws SQLiteException {
		String sql=
			"SELECT " +
				"E.ID_EMPRESA,E.CNPJCPF,E.INSCR_ESTADUAL," +
				"E.RAZAO_SOCIAL,E.NOME_FANTASIA, " +
				" C.NOME C_NOME," +
				"U.UF,U.NOME U_NOME," +
				" P.SIGLA P_SIGLA " +
			"FROM " +
				"EMPRESAS_EMISSORAS E " +
				"INNER JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE " +
				"INNER JOIN UFS U ON C.ID_UF=U.ID_UF " +
				"INNER JOIN PAISES P ON U.ID_PAIS=P.ID_PAIS " +
			"WHERE E.CNPJCPF=? ";
		return db.rawQuery(sql, new String[]{cnpj_cpf});	
	}
	
	public static Cursor listarEmpresa(int id_empresa) {
		// No joins here, so the row is returned even when its city has no match, and every company
		// column is present.
		return db.rawQuery("SELECT * FROM EMPRESAS_EMISSORAS E WHERE E.ID_EMPRESA=?", new String[]{Integer.toString(id_empresa)});
	}
	
	/**
	 * 
	 * @param razao_social
	 * @param nome_fantasia
	 * @param cnpj_cpf
	 * @param inscr_estadual
	 * @param inscr_estadual_st
	 * @param inscr_municipal
	 * @param dt_cadastro
	 * @param dt_inicio_atividades
	 * @param suframa
	 * @param email
	 * @param crt
	 * @param aliquota_PIS
	 * @param aliquota_COFINS
	 * @param logradouro
	 * @param numero
	 * @param complemento
	 * @param cep
	 * @param bairro
	 * @param fone
	 * @param fax
	 * @param contato
	 * @param id_cidade
	 * @param cnae
	 * @param csc_identificador
	 * @param csc_token
	 * @return id da empresa cadastrada
	 * @throws SQLiteException
	 */
	public static int cadastrar(
			String razao_social,String nome_fantasia,String cnpj_cpf,
			String inscr_estadual,String inscr_estadual_st,String inscr_municipal,
			String dt_cadastro,String dt_inicio_atividades,
			String suframa,String email,String crt,
			float aliquota_PIS,float aliquota_COFINS,
			String logradouro,String numero,String complemento,String cep,String bairro,
			String fone,String fax,String contato,
			int id_cidade,String cnae,String csc_identificador,String csc_token) throws SQLiteException {
		// Of the strings, only razao_social and nome_fantasia are trimmed; the rest are stored as
		// given. Both rates and id_cidade are always written, so a 0 is stored as 0 rather than
		// left to a default.
		ContentValues cv = new ContentValues(); /// cria o vetor para guardar os nomes e valores
		if (razao_social!=null)
			cv.put("RAZAO_SOCIAL", razao_social.trim());
		if (nome_fantasia!=null)
			cv.put("NOME_FANTASIA", nome_fantasia.trim());
		if (cnpj_cpf!=null)
			cv.put("CNPJCPF", cnpj_cpf);
		if (inscr_estadual!=null)
			cv.put("INSCR_ESTADUAL", inscr_estadual);
		if (inscr_estadual_st!=null)
			cv.put("INSCR_ESTADUAL_ST", inscr_estadual_st);
		if (inscr_municipal!=null)
			cv.put("INSCR_MUNICIPAL", inscr_municipal);
		if (dt_cadastro!=null)
			cv.put("DT_CADASTRO", dt_cadastro);
		if (dt_inicio_atividades!=null)
			cv.put("DT_INICIO_ATIVIDADES", dt_inicio_atividades);
		if (suframa!=null)
			cv.put("SUFRAMA", suframa);
		if (email!=null)
			cv.put("EMAIL", email);
		if (crt!=null)
			cv.put("CRT", crt);
		cv.put("ALIQUOTA_PIS", aliquota_PIS);
		cv.put("ALIQUOTA_COFINS", aliquota_COFINS);
		if (logradouro!=null)
			cv.put("LOGRADOURO", logradouro);
		if (numero!=null)
			cv.put("NUMERO", numero);
		if (complemento!=null)
			cv.put("COMPLEMENTO", complemento);
		if (cep!=null)
			cv.put("CEP", cep);
		if (bairro!=null)
			cv.put("BAIRRO", bairro);
		if (fone!=null)
			cv.put("FONE", fone);
		if (fax!=null)
			cv.put("FAX", fax);
		if (contato!=null)
			cv.put("CONTATO", contato);
		cv.put("ID_CIDADE", id_cidade);
		if (cnae!=null)
			cv.put("CNAE", cnae);
		if (csc_identificador!=null)
			cv.put("CSC_IDENTIFICADOR", csc_identificador);
		if (csc_token!=null)
			cv.put("CSC_TOKEN", csc_token);
		// SQLiteDatabase.insert gives the new row ID, or -1 on failure, which this int cast keeps
		// as -1.
		return (int)db.insert("EMPRESAS_EMISSORAS", null, cv); 
	}
	
	public static int atualizar(int id_empresa,
			String razao_social,String nome_fantasia,String cnpj_cpf,
			String inscr_estadual,String inscr_estadual_st,String inscr_municipal,
			String dt_cadastro,String dt_inicio_atividades,
			String suframa,String email,String crt,
			float aliquota_PIS, float aliquota_COFINS,
			String logradouro,String numero,String complemento,String cep,String bairro,
			String fone,String fax,String contato,
			int id_cidade,String cnae,String csc_identificador,String csc_token,
			String cnpj_autorizado_xml
	) throws SQLiteException {
		// Null arguments leave the stored column unchanged, but the two rates are always written,
		// so passing 0 overwrites any stored rate with 0.
		ContentValues cv = new ContentValues(); /// cria o vetor para guardar os nomes e valores
		if (razao_social!=null)
			cv.put("RAZAO_SOCIAL", razao_social.trim());
		if (nome_fantasia!=null)
			cv.put("NOME_FANTASIA", nome_fantasia.trim());
		if (cnpj_cpf!=null)
			cv.put("CNPJCPF", cnpj_cpf);
		if (inscr_estadual!=null)
			cv.put("INSCR_ESTADUAL", inscr_estadual);
		if (inscr_estadual_st!=null)
			cv.put("INSCR_ESTADUAL_ST", inscr_estadual_st);
		if (inscr_municipal!=null)
			cv.put("INSCR_MUNICIPAL", inscr_municipal);
		if (dt_cadastro!=null)
			cv.put("DT_CADASTRO", dt_cadastro);
		if (dt_inicio_atividades!=null)
			cv.put("DT_INICIO_ATIVIDADES", dt_inicio_atividades);
		if (suframa!=null)
			cv.put("SUFRAMA", suframa);
		if (email!=null)
			cv.put("EMAIL", email);
		if (crt!=null)
			cv.put("CRT", crt);
		cv.put("ALIQUOTA_PIS", aliquota_PIS);
		cv.put("ALIQUOTA_COFINS", aliquota_COFINS);
		if (logradouro!=null)
			cv.put("LOGRADOURO", logradouro);
		if (numero!=null)
			cv.put("NUMERO", numero);
		// COMPLEMENTO is written even when null, so a null complemento clears the stored value
		// instead of keeping it.
		cv.put("COMPLEMENTO", complemento); /// pode ser TEXT ou NULL
		if (cep!=null)
			cv.put("CEP", cep);
		if (bairro!=null)
			cv.put("BAIRRO", bairro);
		if (fone!=null)
			cv.put("FONE", fone);
		if (fax!=null)
			cv.put("FAX", fax);
		if (contato!=null)
			cv.put("CONTATO", contato);
		// An id_cidade of 0 or less keeps the current city; only a positive id replaces it.
		if (id_cidade>0)
			cv.put("ID_CIDADE", id_cidade);
		if (cnae!=null)
			cv.put("CNAE", cnae);
		if (csc_identificador!=null)
			cv.put("CSC_IDENTIFICADOR", csc_identificador);
		if (csc_token!=null)
			cv.put("CSC_TOKEN", csc_token);
		if (cnpj_autorizado_xml!=null)
			cv.put("CNPJ_AUTORIZADO_XML", cnpj_autorizado_xml);
		// Returns the number of rows changed; 0 means no company has that ID_EMPRESA.
		return db.update("EMPRESAS_EMISSORAS", cv, "ID_EMPRESA=?", new String[]{Integer.toString(id_empresa)});
	}
	
	/**
	 * 
	 * @param id_empresa
	 * @param razao_social
	 * @param cnpj_cpf
	 * @return número de linhas afetadas
	 */
	public static int atualizarRazaoCnpjCpf(int id_empresa,String razao_social,String cnpj_cpf) throws SQLiteException {
		// Same null rule as atualizar: a null argument leaves that column as stored. Returns the
		// count of rows changed.
		ContentValues cv = new ContentValues();
		if (razao_social!=null)
			cv.put("RAZAO_SOCIAL", razao_social.trim());
		if (cnpj_cpf!=null)
			cv.put("CNPJCPF", cnpj_cpf);
		return db.update("EMPRESAS_EMISSORAS", cv, "ID_EMPRESA=?", new String[]{Integer.toString(id_empresa)});
	}
	
	/**
	 * 
	 * @param id_empresa
	 * @param id_cidade
	 * @return true se houve sucesso, false caso contrário (ex: empresa não encontrada)
	 * @throws SQLiteException
	 */
	public static boolean atualizarCidade(int id_empresa, int id_cidade) throws SQLiteException {
		ContentValues cv = new ContentValues();
		cv.put("ID_CIDADE", id_cidade);
		// The row count from update becomes a boolean: any changed row means true, none means
		// false.
		if (db.update("EMPRESAS_EMISSORAS", cv, "ID_EMPRESA=?", new String[]{Integer.toString(id_empresa)}) > 0)
			return true;
		else
			return false;
	}
	
	public static String obterCRT(int id_empresa) throws SQLiteException {
		// Stays "" when no company matches; when a row exists, its stored CRT value (possibly
		// null) is returned instead.
		String ret = "";
		Cursor c=db.rawQuery("SELECT CRT FROM EMPRESAS_EMISSORAS WHERE ID_EMPRESA=? ", new String[]{Integer.toString(id_empresa)});
		if (c.moveToFirst()) {
			ret=c.getString(c.getColumnIndex("CRT"));
		}
		c.close();
		return ret;	
	}
	
	/**
	 * atualizarCRT(int id_empresa,String crt)
	 * @param id_empresa
	 * @param crt
	 * @return true se houve sucesso, false caso contrário (ex: empresa não encontrada)
	 * @throws SQLiteException
	 */
	public static boolean atualizarCRT(int id_empresa,String crt) throws SQLiteException {
		// A null crt is not written, so only a non-null value changes the stored CRT.
		ContentValues cv = new ContentValues(); /// cria o vetor para guardar os nomes e valores
		if (crt!=null)
			cv.put("CRT", crt);
		if (db.update("EMPRESAS_EMISSORAS", cv, "ID_EMPRESA=?", new String[]{Integer.toString(id_empresa)}) > 0)
			return true;
		else
			return false;
	}

	///  ##### IMPOSTOS #####
	private static final float IMP_MUNICIPAIS=0.0f;/// %
	/**
	 * State rates as percentages, one row per uf index from 0 to 27 (28 rows), each holding
	 * {Simples rate, other rate}. Row 0 is all zeros. In every row the second value is 7.75 above
	 * the first, e.g. 2.97 and 10.72 in row 1. An index outside 0..27 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final float IMP_ESTADUAIS[][]= { {0.0f, 0.0f}, {2.97f, 10.72f}, {3.70f, 11.45f}, {4.01f, 11.76f} , {3.69f, 11.44f} , 
		  {5.49f, 13.24f} , {3.83f, 11.58f} , {4.11f, 11.86f} , {2.71f, 10.46f} , {2.05f, 9.80f} , {3.01f, 10.76f} , {3.46f, 11.21f} , {5.76f, 13.51f} , 
 		  {4.18f, 11.93f} , {2.77f, 10.52f}  , {3.19f, 10.94f}  , {3.69f, 11.44f} , {3.34f, 11.09f} , {2.54f, 10.29f} , {2.84f, 10.59f} , {3.60f, 11.35f} , 
 		  {3.01f, 10.76f} , {2.67f, 10.42f} , {2.99f, 10.74f} , {2.68f, 10.43f} , {3.01f, 10.76f} , {5.47f, 13.22f}, {3.24f, 10.99f} };/// % {UF [Simples, Lucros p.]} 
	/**
	 * Federal rate used when simples is true; IMP_FEDERAIS below is used otherwise.
	 */
	private static final float IMP_FEDERAIS_SIMPLES=   2.75f;/// %
	private static final float IMP_FEDERAIS=   3.65f;/// %
	/**
	 * Written into ALIQUOTA_IMP_FONTE by the uf-based atualizarImpostos as the source label of
	 * these rates.
	 */
	private static final String IMP_FONTE="SEBRAE";
	
	/**
	 * 
	 * @param id_empresa
	 * @param uf 0~27
	 * @param simples
	 * @throws SQLiteException
	 */
	public static boolean atualizarImpostos(int id_empresa, int uf, boolean simples) throws SQLiteException {
		// Chooses the column of IMP_ESTADUAIS and the federal rate from simples. For uf 1 with
		// simples true it stores municipal 0.0, state 2.97, federal 2.75; with simples false it
		// stores 0.0, 10.72 and 3.65.
		if (simples) {
			return atualizarImpostos(id_empresa, IMP_MUNICIPAIS, IMP_ESTADUAIS[uf][0], IMP_FEDERAIS_SIMPLES, IMP_FONTE);
		}
		else {
			return atualizarImpostos(id_empresa, IMP_MUNICIPAIS, IMP_ESTADUAIS[uf][1], IMP_FEDERAIS, IMP_FONTE);
		}
	}
	
	/**
	 * 
	 * @param id_empresa
	 * @param aliquota_imp_municipais
	 * @param aliquota_imp_estaduais
	 * @param aliquota_imp_federais
	 * @param aliquota_imp_fonte
	 * @throws SQLiteException
	 */
	public static boolean atualizarImpostos(int id_empresa,
			float aliquota_imp_municipais,
			float aliquota_imp_estaduais,
			float aliquota_imp_federais,
			String aliquota_imp_fonte
	) throws SQLiteException {
		// All four tax columns are always overwritten, including ALIQUOTA_IMP_FONTE even when the
		// given string is null. Returns true only when a row with that id was changed.
		ContentValues cv = new ContentValues();
		cv.put("ALIQUOTA_IMP_MUNICIPAIS", aliquota_imp_municipais);
		cv.put("ALIQUOTA_IMP_ESTADUAIS", aliquota_imp_estaduais);
		cv.put("ALIQUOTA_IMP_FEDERAIS", aliquota_imp_federais);
		cv.put("ALIQUOTA_IMP_FONTE", aliquota_imp_fonte);
		if (db.update("EMPRESAS_EMISSORAS", cv, "ID_EMPRESA=?", new String[]{Integer.toString(id_empresa)}) > 0)
			return true;
		else
			return false;
	}
	
	public static boolean atualizarCSC(int id_empresa, String csc_identificador, String csc_token) throws SQLiteException {
		ContentValues cv = new ContentValues();
		// Both CSC values are written even when null, so null clears a stored identifier or token.
		cv.put("CSC_IDENTIFICADOR", csc_identificador);
		cv.put("CSC_TOKEN", csc_token);
		if (db.update("EMPRESAS_EMISSORAS", cv, "ID_EMPRESA=?", new String[]{Integer.toString(id_empresa)}) > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Creates a certificate row with no ARQUIVO or SENHA yet. Until referenciarCertificado fills
	 * the file, the certificate lookups skip it, and if id_requisicao is non-null it counts as a
	 * pending request for obterRequisicoesPendentes and removerRequisicoesPendentes. Returns the
	 * new row ID or -1.
	 */
	public static int adicionarCertificado(int id_empresa,String dt_inicio,String dt_validade,String id_requisicao) throws SQLiteException {
		ContentValues cv = new ContentValues(); /// cria o vetor para guardar os nomes e valores
		cv.put("ID_EMPRESA", id_empresa);
		cv.put("DT_INICIO", dt_inicio);
		cv.put("DT_VALIDADE", dt_validade);
		cv.put("ID_REQUISICAO", id_requisicao);
		return (int)db.insert("CERTIFICADOS_CNPJ", null, cv); 
	}
	
	public static int removerCertificado(int id_empresa, String arquivo) throws SQLiteException {
		// Deletes by company and file name together and returns how many rows were removed.
		return db.delete("CERTIFICADOS_CNPJ", "ID_EMPRESA=? AND ARQUIVO=?", new String[]{Integer.toString(id_empresa), arquivo});
	}
	
	/**
	 * 
	 * @param id_certificado
	 * @param dt_inicio
	 * @param dt_validade
	 * @throws SQLiteException
	 */
	public static int atualizarCertificado(int id_certificado,String dt_inicio,String dt_validade) throws SQLiteException {
		ContentValues cv = new ContentValues(); /// cria o vetor para guardar os nomes e valores
		cv.put("DT_INICIO", dt_inicio);
		cv.put("DT_VALIDADE", dt_validade);
		// Keyed by the certificate's own ID_CERTIFICADO_CNPJ, not by company; returns the count of
		// rows changed.
		return db.update("CERTIFICADOS_CNPJ", cv, "ID_CERTIFICADO_CNPJ=?", new String[]{Integer.toString(id_certificado)});
	}
	
	/**
	 * 
	 * @param id_certificado
	 * @param arquivo
	 * @param senha
	 * @throws SQLiteException
	 */
	public static int referenciarCertificado(int id_certificado,String arquivo, String senha) throws SQLiteException {
		ContentValues cv = new ContentValues();
		cv.put("ARQUIVO", arquivo);
		cv.put("SENHA", senha);
		// Setting ARQUIVO here is what makes the row visible to obterCertificadoValido and
		// obterCertificadoQualquer.
		return db.update("CERTIFICADOS_CNPJ", cv, "ID_CERTIFICADO_CNPJ=?", new String[]{Integer.toString(id_certificado)});
	}
	
	/**
	 * obterCertificadoValido(int id_empresa)
	 * @param id_empresa
	 * @throws SQLiteException
	 */
	public static Cursor obterCertificadoValido(int id_empresa) throws SQLiteException {
		// A null arquivo means any certificate of the company that has a file.
		return obterCertificadoValido(id_empresa, null);
	}
	
	/**
	 * obterCertificadoValido(int id_empresa,String arquivo)
	 * @param id_empresa
	 * @param arquivo
	 * @throws SQLiteException
	 */
	public static Cursor obterCertificadoValido(int id_empresa, String arquivo) throws SQLiteException {
		// The validity window is DT_INICIO < now < DT_VALIDADE, compared as text against SQLite
		// DATETIME('NOW'), which is UTC in 'YYYY-MM-DD HH:MM:SS' form. Stored dates must use that
		// same layout for the comparison to order correctly. Latest expiry comes first, ties
		// broken by the highest id, so the first row is the preferred certificate.
		String sql=
			"SELECT " +
				"C.ID_CERTIFICADO_CNPJ,C.ID_EMPRESA,C.DT_INICIO,C.DT_VALIDADE,C.ARQUIVO,C.SENHA,C.ID_REQUISICAO " +
			"FROM " +
				"CERTIFICADOS_CNPJ C " +
			"WHERE " +
				"C.ID_EMPRESA=? AND C.DT_INICIO<DATETIME('NOW') AND C.DT_VALIDADE>DATETIME('NOW') "+
				(arquivo==null?"AND C.ARQUIVO IS NOT NULL ":"AND C.ARQUIVO=? ")+
			"ORDER BY C.DT_VALIDADE DESC, C.ID_CERTIFICADO_CNPJ DESC ";
		// The argument array must match the placeholders: one when arquivo is null, two when the
		// ARQUIVO=? clause was added.
		return arquivo==null?
				db.rawQuery(sql, new String[]{Integer.toString(id_empresa)}) :
				db.rawQuery(sql, new String[]{Integer.toString(id_empresa), arquivo});	
	}
	
	public static String obterAlgumCertificadoValido() {
		String ret=null;
		// Searches across all companies with the same validity window and file requirement as
		// obterCertificadoValido, latest expiry first.
		Cursor c=db.rawQuery(
				"SELECT " +
					"C.ARQUIVO,C.SENHA " +
				"FROM " +
					"CERTIFICADOS_CNPJ C " +
				"WHERE " +
					"C.DT_INICIO<DATETIME('NOW') AND C.DT_VALIDADE>DATETIME('NOW') " +
					"AND C.ARQUIVO IS NOT NULL " +
				"ORDER BY C.DT_VALIDADE DESC ",null);
		// Returns the ARQUIVO value of the first row, or null when no certificate is currently
		// valid.
		if (c.getCount()>0) {
			c.moveToFirst();
			ret=c.getString(c.getColumnIndex("ARQUIVO"));
		}
		c.close();
		return ret;
	}
	
	/**
	 * obterCertificadoQualquer(int id_empresa)
	 * @param id_empresa
	 * @throws SQLiteException
	 */
	public static Cursor obterCertificadoQualquer(int id_empresa) throws SQLiteException {
		// A null arquivo means any certificate of the company that has a file.
		return obterCertificadoQualquer(id_empresa, null);
	}
	
	/**
	 * obterCertificadoQualquer(int id_empresa,String arquivo)
	 * @param id_empresa
	 * @param arquivo
	 * @throws SQLiteException
	 */
	public static Cursor obterCertificadoQualquer(int id_empresa, String arquivo) throws SQLiteException {
		// Like obterCertificadoValido but without the date window, so expired and not-yet-valid
		// certificates are included; sorted only by DT_VALIDADE, latest first.
		String sql=
			"SELECT " +
				"C.ID_CERTIFICADO_CNPJ,C.ID_EMPRESA,C.DT_INICIO,C.DT_VALIDADE,C.ARQUIVO,C.SENHA,C.ID_REQUISICAO " +
				"FROM " +
				"CERTIFICADOS_CNPJ C " +
				"WHERE " +
				"C.ID_EMPRESA=? "+
				(arquivo==null?"AND C.ARQUIVO IS NOT NULL ":"AND C.ARQUIVO=? ")+
				"ORDER BY C.DT_VALIDADE DESC ";
		return arquivo==null?
				db.rawQuery(sql, new String[]{Integer.toString(id_empresa)}) :
				db.rawQuery(sql, new String[]{Integer.toString(id_empresa), arquivo});	
	}
	
	/**
	 * 
	 * @param pesquisa
	 * @param pular_registros
	 * @return cursor com os resultados encontrados, iniciando após essa quantidade de registros.
	 * @throws SQLiteException
	 */
	public static Cursor listar(String pesquisa, int pular_registros) throws SQLiteException {
		Cursor c;
		// In SQLite, LIMIT -1 means no limit, so the first query returns every company after
		// skipping pular_registros rows in RAZAO_SOCIAL order. For example, 20 skips the first
		// twenty names and starts at the 21st. A value of 0 or less selects the query without
		// OFFSET.
		String sql= pular_registros > 0 ?
				"SELECT " +
					"E.CNPJCPF,E.INSCR_ESTADUAL,E.RAZAO_SOCIAL,E.NOME_FANTASIA, "+ 
					" C.NOME C_NOME," +
					"U.UF,U.NOME U_NOME," +
					"P.SIGLA P_SIGLA," +
					"E.INSCR_MUNICIPAL,E.LOGRADOURO,E.NUMERO, E.COMPLEMENTO," +
					"E.CEP,E.FONE,E.BAIRRO," +
					"E.CSC_IDENTIFICADOR,E.CSC_TOKEN " +
				"FROM " +
					"EMPRESAS_EMISSORAS E " +
					"INNER JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE " +
					"INNER JOIN UFS U ON C.ID_UF=U.ID_UF " +
					"INNER JOIN PAISES P ON U.ID_PAIS=P.ID_PAIS " +
				"ORDER BY E.RAZAO_SOCIAL LIMIT -1 OFFSET " + String.valueOf(pular_registros)
					:
				"SELECT " +
					"E.CNPJCPF,E.INSCR_ESTADUAL,E.RAZAO_SOCIAL,E.NOME_FANTASIA, "+ 
					" C.NOME C_NOME," +
					"U.UF,U.NOME U_NOME," +  
					"P.SIGLA P_SIGLA," +
					"E.INSCR_MUNICIPAL,E.LOGRADOURO,E.NUMERO, E.COMPLEMENTO," +
					"E.CEP,E.FONE,E.BAIRRO," +
					"E.CSC_IDENTIFICADOR,E.CSC_TOKEN " +
				"FROM " +
					"EMPRESAS_EMISSORAS E " +
					"INNER JOIN CIDADES C ON E.ID_CIDADE=C.ID_CIDADE " +
					"INNER JOIN UFS U ON C.ID_UF=U.ID_UF " +
					"INNER JOIN PAISES P ON U.ID_PAIS=P.ID_PAIS " +
				"ORDER BY E.RAZAO_SOCIAL ";
		// No arguments are bound; the offset is already part of the SQL text.
		c=db.rawQuery(sql, null);
		return c;	
	}
	
	/**
	 * 
	 * @param pesquisa
	 * @param pular_registros
	 * @return cursor com os resultados encontrados, iniciando após essa quantidade de registros.
	 * @throws SQLiteException
	 */
	public static Cursor listarCertificados(String pesquisa, int pular_registros) throws SQLiteException {
		Cursor c;
		// The ID column is aliased _id because Android CursorAdapter requires that column name.
		// The LEFT JOIN keeps certificates whose company row is missing, with RAZAO_SOCIAL null.
		// Paging uses the same LIMIT -1 OFFSET form as listar.
		String sql= pular_registros > 0 ?
				"SELECT C.ID_CERTIFICADO_CNPJ _id,E.RAZAO_SOCIAL,C.ARQUIVO,C.SENHA,C.DT_VALIDADE,C.DT_INICIO,C.ID_REQUISICAO " +
				"FROM CERTIFICADOS_CNPJ C LEFT JOIN EMPRESAS_EMISSORAS E ON C.ID_EMPRESA=E.ID_EMPRESA " +
				"WHERE C.ARQUIVO IS NOT NULL LIMIT -1 OFFSET " + String.valueOf(pular_registros)
					:
				"SELECT C.ID_CERTIFICADO_CNPJ _id,E.RAZAO_SOCIAL,C.ARQUIVO,C.SENHA,C.DT_VALIDADE,C.DT_INICIO,C.ID_REQUISICAO " +
				"FROM CERTIFICADOS_CNPJ C LEFT JOIN EMPRESAS_EMISSORAS E ON C.ID_EMPRESA=E.ID_EMPRESA " +
				"WHERE C.ARQUIVO IS NOT NULL ";
		c=db.rawQuery(sql, null);
		return c;	
	}
	
	/**
	 * 
	 * @return cursor com registros da tabela REGIMES_ISSQN
	 * @throws SQLiteException
	 */
	public static Cursor listarRegimesISSQN() throws SQLiteException {
		// CD_REGIME is aliased _id so the cursor can feed an Android CursorAdapter directly.
		String sql="SELECT R.CD_REGIME _id, R.DESCRICAO FROM REGIMES_ISSQN R ";
		return db.rawQuery(sql, null);	
	}
	
	/// remove requisições de certificado ainda sem arquivo
	public static int removerRequisicoesPendentes(int id_empresa) {
		// Only rows that have a request id but no file yet are deleted, so certificates that
		// already have a file are kept. Returns the count removed.
		return db.delete("CERTIFICADOS_CNPJ", "ID_EMPRESA=? AND ARQUIVO IS NULL AND ID_REQUISICAO IS NOT NULL", new String[]{""+id_empresa});
	}

	public static Cursor obterRequisicoesPendentes(int id_empresa) {
		// Same pending-request filter as removerRequisicoesPendentes, oldest DT_INICIO first. The
		// inner join drops requests whose company row is missing.
		return db.rawQuery(
				"SELECT C.ID_CERTIFICADO_CNPJ,E.RAZAO_SOCIAL,E.CNPJCPF,C.ARQUIVO,  "+ 
				"C.DT_VALIDADE,C.DT_INICIO,C.ID_REQUISICAO " +
				"FROM CERTIFICADOS_CNPJ C INNER JOIN EMPRESAS_EMISSORAS E ON C.ID_EMPRESA=E.ID_EMPRESA " +
				"WHERE C.ID_EMPRESA=? AND C.ARQUIVO IS NULL AND C.ID_REQUISICAO IS NOT NULL "+
				"ORDER BY C.DT_INICIO ", new String[]{""+id_empresa});
	}

}
