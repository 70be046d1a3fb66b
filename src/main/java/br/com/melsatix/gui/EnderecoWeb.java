/*
 * Fetches a Brazilian postal-code (CEP) address over HTTPS and maps the JSON reply into an
 * Endereco with Gson. A non-200 status or any exception gives null, so callers must check for it
 * before reading fields.
 */
package br.com.melsatix.gui;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class EnderecoWeb {

	/**
	 * The CEP is concatenated unchanged between URL and RETURN_TYPE, so "01001000" yields the base
	 * address, then "01001000", then "/json".
	 */
	private static final String URL = "https://viacep.com.br/ws/";
	private static final String RETURN_TYPE = "/json";
	
	public static Endereco getEndereco(String cep){
		
		try {
			ActivityDefault.setProxy(); 
			
			URL url = new URL(URL + cep + RETURN_TYPE);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			
			if (conn.getResponseCode() == 200) {
				// try-with-resources closes the reader once Gson has consumed the stream, whether
				// or not parsing succeeds.
				try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
					// Gson matches reply keys to fields by @SerializedName; keys absent from the
					// reply leave the matching field null.
					return new Gson().fromJson(reader, Endereco.class);
				}
			}
			
		} catch (Exception e) { }
		
		return null;
	}
	
	/**
	 * Fields are package-private, so code in the same package reads them directly.
	 */
	@SuppressWarnings("unused")
	public static class Endereco{
		
		@Expose
        @SerializedName("cep") 
        String cep;
		@Expose
        @SerializedName("logradouro") 
        String logradouro;
		@Expose
        @SerializedName("complemento") 
        String complemento;
		@Expose
        @SerializedName("bairro") 
        String bairro;
		@Expose
        @SerializedName("localidade") 
        String localidade;
		@Expose
        @SerializedName("uf") 
        String uf;
		@Expose
        @SerializedName("ibge") 
        String ibge;
		@Expose
        @SerializedName("gia") 
        String gia;
		@Expose
        @SerializedName("ddd") 
        String ddd;
		@Expose
        @SerializedName("siafi") 
        String siafi;
		/**
		 * Boxed Boolean, so it stays null when the reply lacks the key, keeping "absent" distinct
		 * from false.
		 */
		@Expose
        @SerializedName("erro") 
        Boolean erro;
		
		/**
		 * The primitive erro argument is autoboxed into the Boolean field, so objects built here
		 * never have a null erro.
		 */
		Endereco(String cep, String logradouro, String complemento, String bairro, String localidade, String uf, String ibge, String gia, String ddd, String siafi, boolean erro){
			
			this.cep = cep;
			this.logradouro = logradouro;
			this.complemento = complemento;
			this.bairro = bairro;
			this.localidade = localidade;
			this.uf = uf;
			this.ibge = ibge;
			this.gia = gia;
			this.ddd = ddd;
			this.siafi = siafi;
			this.erro = erro;
		}
	}	
}
