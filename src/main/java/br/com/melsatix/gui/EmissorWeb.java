/*
 * Synchronises the current company's emitter registration with a remote HTTPS JSON API.
 * insertInfos and updateInfos serialise local data through the private getInfos and send it by
 * POST or PUT; that data is the environment type, the selected CFOPs, the company record and the
 * first note model. getInfos(Context, String) posts a CNPJ/CPF to the login endpoint, and post and
 * setInfos write the returned record into the local tables. checkPassword fetches an owner
 * password by GET and stores it when it differs from the saved one. Each public method absorbs
 * failures and reports false or no change, and the flag "emis.activated" in ConfiguracoesDB
 * records the outcome.
 */
package br.com.melsatix.gui;

import android.content.Context;
import android.database.Cursor;

import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.MelsatixKeyPin;
import br.com.melsatix.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmissorWeb {
	
	private static final String URL_ACTIVATION = "https://www.emissor.example/api/activation";
	private static final String URL_LOGIN = "https://www.emissor.example/api/login";
	
	/**
	 * URL_PASSWORD + PASSWORD_ACTION + cnpjcpf forms the GET address, with the CNPJ/CPF appended
	 * as a query value exactly as passed.
	 */
	private static final String URL_PASSWORD = "https://www.emissor.example/api/activation/";
	private static final String PASSWORD_ACTION = "getpasswordowner?cnpj=";
	
	/**
	 * On a 200 reply, send also saves "emis.activated" as "true". A RuntimeException from building
	 * the payload is caught here and becomes false.
	 */
	public static boolean insertInfos(Context context){
		try {
			return send(context, URL_ACTIVATION, getInfos().toString(), "POST");
			
		} catch (Exception e) { }
		
		return false;
	}
	
	/**
	 * Same payload and flag handling as insertInfos, but sent with PUT.
	 */
	public static boolean updateInfos(Context context){
		try {
			return send(context, URL_ACTIVATION, getInfos().toString(), "PUT");
			
		} catch (Exception e) { }
		
		return false;
	}
	
	/**
	 * True means the login request got a 200 and its body was handled. It does not mean the
	 * company is activated, because a body of "null" still returns true after setting the flag to
	 * "false".
	 */
	public static boolean getInfos(Context context, String cnpjcpf) {
	
		try {
			JSONObject json = new JSONObject();
			json.put("Cnpjcpf", cnpjcpf);
			
			return post(context, URL_LOGIN, json.toString());
		} catch (Exception e) { }
		
		return false;
	}
	
	/**
	 * The configuration is written only for a non-blank password that differs from the stored one.
	 * A null result from getPassword leaves it untouched.
	 */
	public static void checkPassword(Context context, String cnpjcpf){
		
		String password = getPassword(context, URL_PASSWORD + PASSWORD_ACTION + cnpjcpf);
		
		if(password != null && !password.trim().equals("")){
			if(!ConfiguracoesDB.obter("password.owner").equals(password))
				ConfiguracoesDB.salvar("password.owner", password);
		}
	}
 
	/**
	 * Used by insertInfos and updateInfos. Status 200 is the only success; any other status, such
	 * as 201 or 204, returns false.
	 */
	private static boolean send(Context context, String url, String data, String requestMethod){
		HttpsURLConnection con = null;
		
		try {
			// The proxy is applied before the connection is opened, so the new connection uses it.
			ActivityDefault.setProxy();

			URL obj = new URL(url);
			con = (HttpsURLConnection) obj.openConnection();
			// Requests in this class use a socket factory built from MelsatixKeyPin with the given
			// context.
			con.setSSLSocketFactory(new MelsatixKeyPin(context));
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestMethod(requestMethod);
			con.setReadTimeout(15000);
			con.setDoOutput(true);

			// getBytes() uses the platform default charset, which is UTF-8 on Android.
			byte[] originalData = data.getBytes();
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			try {
				dos.write(originalData, 0, originalData.length);
				dos.flush();
			} finally {
				// Closing in finally releases the stream even when the write throws. The exception
				// still reaches the outer catch.
				dos.close();
			}

			// getResponseCode completes the request and blocks, for at most the 15-second read
			// timeout, until the status line arrives.
			if (con.getResponseCode() == 200) {
				ConfiguracoesDB.salvar("emis.activated", "true");
				return true;
			}

		} catch (Exception e) {
			if (con != null) con.disconnect();
		}

		return false;
	}
	
	/**
	 * Like send, but always uses POST and on 200 also consumes the body.
	 */
	private static boolean post(Context context, String url, String data) {
		HttpsURLConnection con = null;
		
		try {
			ActivityDefault.setProxy();

			URL obj = new URL(url);
			con = (HttpsURLConnection) obj.openConnection();
			con.setSSLSocketFactory(new MelsatixKeyPin(context));
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestMethod("POST");
			con.setReadTimeout(15000);
			con.setDoOutput(true);

			byte[] originalData = data.getBytes();
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			try {
				dos.write(originalData, 0, originalData.length);
				dos.flush();
			} finally {
				dos.close();
			}

			if (con.getResponseCode() == 200) {
				BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
				String output;
				try {
					// Only the first line of the body is read, so the JSON is expected on a single
					// line.
					output = br.readLine();
				} finally {
					br.close();
				}
				
				// An empty body makes readLine return null, so this equals call throws and the
				// method returns false. A literal "null" body clears the activation flag. Anything
				// else goes to setInfos, whose RuntimeException is also caught below and gives
				// false.
				if(output.equals("null"))
					ConfiguracoesDB.salvar("emis.activated", "false");
				else
					setInfos(output);
				
				return true;
			}

		} catch (Exception e) {
			if (con != null) con.disconnect();
		}
		
		return false;
	}
	
	/**
	 * Builds the payload sent by insertInfos and updateInfos. JSON keys are PascalCase versions of
	 * the column names, and setInfos reads the same keys back, apart from CnpjAutorizado, which
	 * comes from CNPJ_AUTORIZADO_XML.
	 */
	private static JSONObject getInfos(){
		JSONObject json = new JSONObject();
		Cursor cursor = null;
		
		try {	
			
			json.put("AmbienteTipo", ConfiguracoesDB.obter("ambiente.tipo"));
			
			// ------------------------------------------------------------------------
			// CFOPs
			// ------------------------------------------------------------------------
			
			JSONArray jsonArray = new JSONArray();
			
			// Each row of listarCfop(true) contributes an object holding only its _id as IdCfop,
			// giving for example [{"IdCfop":"5102"}].
			cursor = VendasDB.listarCfop(true);
			
			while(cursor.moveToNext()){
				JSONObject j = new JSONObject();				
				
				j.put("IdCfop", cursor.getString(cursor.getColumnIndex("_id"))); 
				
				jsonArray.put(j);
			}
			
			cursor.close();
			
			json.put("Cfops", jsonArray);

			// ------------------------------------------------------------------------
			// Cadastro Da Empresa
			// ------------------------------------------------------------------------
			
			cursor = EmissoresDB.listarEmpresa(Util.idEmpresa);
			
			// The result of moveToFirst is not checked. If the company has no row, the getString
			// calls throw and the method ends in the RuntimeException below.
			cursor.moveToFirst();
			
			json.put("RazaoSocial", cursor.getString(cursor.getColumnIndex("RAZAO_SOCIAL")));
			json.put("NomeFantasia", cursor.getString(cursor.getColumnIndex("NOME_FANTASIA")));
			json.put("CnpjCpf", cursor.getString(cursor.getColumnIndex("CNPJCPF")));
			json.put("InscrEstadual", cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL")));
			json.put("InscrEstadualSt", cursor.getString(cursor.getColumnIndex("INSCR_ESTADUAL_ST")));
			json.put("InscrMunicipal", cursor.getString(cursor.getColumnIndex("INSCR_MUNICIPAL")));
			json.put("DtCadastro", cursor.getString(cursor.getColumnIndex("DT_CADASTRO")));
			json.put("DtInicioAtividades", cursor.getString(cursor.getColumnIndex("DT_INICIO_ATIVIDADES")));
			json.put("Suframa", cursor.getString(cursor.getColumnIndex("SUFRAMA")));
			json.put("Email", cursor.getString(cursor.getColumnIndex("EMAIL")));
			json.put("Crt", cursor.getString(cursor.getColumnIndex("CRT")));
			json.put("AliquotaPis", cursor.getString(cursor.getColumnIndex("ALIQUOTA_PIS")));
			json.put("AliquotaCofins", cursor.getString(cursor.getColumnIndex("ALIQUOTA_COFINS")));

			json.put("Logradouro", cursor.getString(cursor.getColumnIndex("LOGRADOURO")));
			json.put("Numero", cursor.getString(cursor.getColumnIndex("NUMERO")));
			json.put("Complemento", cursor.getString(cursor.getColumnIndex("COMPLEMENTO")));
			json.put("Cep", cursor.getString(cursor.getColumnIndex("CEP")));
			json.put("Bairro", cursor.getString(cursor.getColumnIndex("BAIRRO")));
			json.put("Fone", cursor.getString(cursor.getColumnIndex("FONE")));
			json.put("Fax", cursor.getString(cursor.getColumnIndex("FAX")));
			json.put("Contato", cursor.getString(cursor.getColumnIndex("CONTATO")));
			json.put("IdCidade", cursor.getString(cursor.getColumnIndex("ID_CIDADE")));
			json.put("Cnae", cursor.getString(cursor.getColumnIndex("CNAE")));

			json.put("CscIdentificador", cursor.getString(cursor.getColumnIndex("CSC_IDENTIFICADOR")));
			json.put("CscToken", cursor.getString(cursor.getColumnIndex("CSC_TOKEN")));
			
			json.put("AliquotaImpMunicipais", cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_MUNICIPAIS")));
			json.put("AliquotaImpEstaduais", cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_ESTADUAIS")));
			json.put("AliquotaImpFederais", cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_FEDERAIS")));
			json.put("AliquotaImpFonte", cursor.getString(cursor.getColumnIndex("ALIQUOTA_IMP_FONTE")));
			
			json.put("CnpjAutorizado", cursor.getString(cursor.getColumnIndex("CNPJ_AUTORIZADO_XML")));
			
			cursor.close();
		
			// ------------------------------------------------------------------------
			// Modelo/Serie Das Notas Fiscais
			// ------------------------------------------------------------------------
			
			cursor = NotasFiscaisDB.listarModelos();			
			// Only the first row of listarModelos is sent, as flat IdModelo, Modelo, Serie and
			// ProximoNumero fields.
			cursor.moveToFirst();

			json.put("IdModelo", cursor.getString(cursor.getColumnIndex("_id")));
			json.put("Modelo", cursor.getString(cursor.getColumnIndex("MODELO")));
			json.put("Serie", cursor.getString(cursor.getColumnIndex("SERIE")));
			json.put("ProximoNumero", cursor.getString(cursor.getColumnIndex("PROXIMO_NUMERO")));
			
			cursor.close();
			
		} catch (Exception e) {
			if (cursor != null) cursor.close();
			// Checked JSON and cursor exceptions are wrapped unchecked; insertInfos and
			// updateInfos catch them and return false.
			throw new RuntimeException(e);
		}
		
		return json;
	}
	
	/**
	 * Applies a login reply to the local tables. Every scalar field is parsed before any database
	 * write, so a missing key or an unparseable number throws early and leaves the tables
	 * unchanged.
	 */
	private static void setInfos(String output){
		
		try {
			JSONObject json = new JSONObject(output);
			
			// ------------------------------------------------------------------------
			// Cadastro Da Empresa
			// ------------------------------------------------------------------------
			
			String razaoSocial = json.getString("RazaoSocial");
			String nomeFantasia = json.getString("NomeFantasia");
			String cnpjCpf = json.getString("CnpjCpf");
			String inscrEstadual = json.getString("InscrEstadual");
			String inscrEstadualSt = json.getString("InscrEstadualSt");
			String inscrMunicipal = json.getString("InscrMunicipal");
			String dtCadastro = json.getString("DtCadastro");
			String dtInicioAtividades = json.getString("DtInicioAtividades");
			String suframa = json.getString("Suframa");
			String email = json.getString("Email");
			String crt = json.getString("Crt");
			// Float.parseFloat accepts decimal-point text: "0.65" becomes 0.65f. An empty string
			// throws NumberFormatException, which aborts the whole update.
			float aliquotaPis = Float.parseFloat(json.getString("AliquotaPis"));
			float aliquotaCofins = Float.parseFloat(json.getString("AliquotaCofins"));
			
			String logradouro = json.getString("Logradouro");
			String numero = json.getString("Numero");
			String complemento = json.getString("Complemento");
			String cep = json.getString("Cep");
			String bairro = json.getString("Bairro");
			String fone = json.getString("Fone");
			String fax = json.getString("Fax");
			String contato = json.getString("Contato");
			int idCidade = json.getInt("IdCidade");
			String cnae = json.getString("Cnae");

			String cscId = json.getString("CscIdentificador");
			String cscToken = json.getString("CscToken");
			
			String cnpjAutorizado = json.getString("CnpjAutorizado");
			
			float aliquotaImpMunicipais = Float.parseFloat(json.getString("AliquotaImpMunicipais"));
			float aliquotaImpEstaduais = Float.parseFloat(json.getString("AliquotaImpEstaduais"));
			float aliquotaImpFederais = Float.parseFloat(json.getString("AliquotaImpFederais"));
			
			String aliquotaImpFonte = json.getString("AliquotaImpFonte");
			// The withholding rate is kept as text and passed to atualizarImpostos, becoming null
			// when empty.
			aliquotaImpFonte = aliquotaImpFonte.equals("") ? null : aliquotaImpFonte;
			
			// Empty strings become null so the columns store null rather than "". For example
			// "Fax":"" leads to fax == null, while "Fax":"123" is kept.
			razaoSocial = razaoSocial.equals("") ? null : razaoSocial;
			nomeFantasia = nomeFantasia.equals("") ? null : nomeFantasia;
			cnpjCpf = cnpjCpf.equals("") ? null : cnpjCpf;
			inscrEstadual = inscrEstadual.equals("") ? null : inscrEstadual;
			inscrEstadualSt = inscrEstadualSt.equals("") ? null : inscrEstadualSt;
			inscrMunicipal = inscrMunicipal.equals("") ? null : inscrMunicipal;
			dtCadastro = dtCadastro.equals("") ? null : dtCadastro;
			dtInicioAtividades = dtInicioAtividades.equals("") ? null : dtInicioAtividades;
			suframa = suframa.equals("") ? null : suframa;
			email = email.equals("") ? null : email;
			crt = crt.equals("") ? null : crt;
			logradouro = logradouro.equals("") ? null : logradouro;
			numero = numero.equals("") ? null : numero;
			complemento = complemento.equals("") ? null : complemento;
			cep = cep.equals("") ? null : cep;
			bairro = bairro.equals("") ? null : bairro;
			fone = fone.equals("") ? null : fone;
			fax = fax.equals("") ? null : fax;
			contato = contato.equals("") ? null : contato;
			cnae = cnae.equals("") ? null : cnae;
			cscId = cscId.equals("") ? null : cscId;
			cscToken = cscToken.equals("") ? null : cscToken;
			
			// ------------------------------------------------------------------------
			// CFOPs
			// ------------------------------------------------------------------------
			
			JSONArray jsonArray = json.getJSONArray("Cfops");
			
			// Each listed CFOP gets selecionarCfop(id, true); CFOPs absent from the array get no
			// call here. A malformed entry midway throws after the earlier entries were already
			// selected.
			for(int i = 0; i < jsonArray.length(); i++){
				VendasDB.selecionarCfop(jsonArray.getJSONObject(i).getString("IdCfop"), true);
			}
			
			// The identifier, a float for both PIS and COFINS rates, and the integer city id come
			// from the parsing above, and cnpjAutorizado is passed as received.
			EmissoresDB.atualizar(Util.idEmpresa, razaoSocial, nomeFantasia, cnpjCpf, inscrEstadual, inscrEstadualSt, inscrMunicipal, dtCadastro, dtInicioAtividades, suframa, email, crt, 
					aliquotaPis, aliquotaCofins, logradouro, numero, complemento,	cep, bairro, fone, fax, contato,	idCidade, cnae, cscId, cscToken, cnpjAutorizado);
			
			EmissoresDB.atualizarImpostos(Util.idEmpresa, aliquotaImpMunicipais, aliquotaImpEstaduais, aliquotaImpFederais, aliquotaImpFonte);
			
			// The flag is set only after both updates returned without throwing.
			ConfiguracoesDB.salvar("emis.activated", "true");
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the PasswordOwner field from the first line of a 200 reply, or null on any other
	 * status or any exception, including a missing field or a malformed body.
	 */
	private static String getPassword(Context context, String url){
		String password = null;					
		
		try{
			ActivityDefault.setProxy();
			
			URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			con.setSSLSocketFactory(new MelsatixKeyPin(context));
			con.setRequestMethod("GET");
			con.setReadTimeout(15000);
			
			if(con.getResponseCode() == 200){
				BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
				String output;
				try {
					output = br.readLine();
				} finally {
					br.close();
				}
				
				JSONObject jsonObj = new JSONObject(output);
				password = jsonObj.getString("PasswordOwner");
			}
		}catch (Exception e) { }
		
		return password;
	}
}
