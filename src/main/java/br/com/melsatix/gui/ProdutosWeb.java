/*
 * Synchronises the local product table with a remote HTTPS product service and sends stock updates
 * back to it. execute builds the sync URL from configuration keys. It passes the last clean sync
 * time, the cnpjcpf argument and a stored token through get as query parameters. Gson parses the
 * JSON reply into the nested Produtos, Produto and Upd types. Each entry then either deletes a
 * product by code or stores it and its favourite flag in ProdutosDB, and the start time of a clean
 * run becomes the next run's ultimaSincronizacao. updateEstoque works on its own and sends one
 * JSON object with PUT.
 */
package br.com.melsatix.gui;

import android.content.Context;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.util.MelsatixKeyPin;
import br.com.melsatix.util.Util;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ProdutosWeb {

	// PRODUTOS [BEGIN] --->>

	public static final String PROD_PARAMS_DEFAULT_HOST = "https://www.produtos.example";
	public static final String PROD_PARAMS_DEFAULT_PORT = "443";
	public static final String PROD_PARAMS_DEFAULT_URI = "/api/product/";
	public static final String PROD_PARAMS_DEFAULT_ACTION = "syncronizeproductwithtoken";

	public static final String PROD_PARAMS_UPDATE_ESTOQUE = "updateestoque";

	/**
	 * Shared formatter for sync timestamps; the static block below fixes it to GMT, so the value
	 * stored and sent does not depend on the device's time zone.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Util.locale);

	static {
		
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Gson target for the whole reply, holding the top-level "produtos" array.
	 */
	public class Produtos {
		
		@Expose
		@SerializedName("produtos")
		public List<Produto> produtos = new ArrayList<>();
	}

	/**
	 * Full product record as the service sends it; the price, tax rates and QtdeEstoque arrive as
	 * strings and are parsed in execute, and the Java field fcp carries the JSON key
	 * FundoCombatePobreza.
	 */
	public class Upd {

		@Expose
		@SerializedName("IdEstabelecimento")
		public Integer idEstabelecimento;

		@Expose
		@SerializedName("IdProduto")
		public Integer idProduto;

		@Expose
		@SerializedName("CdProduto")
		public String cdProduto;

		@Expose
		@SerializedName("Gtin")
		public String gtin;

		@Expose
		@SerializedName("Descricao")
		public String descricao;

		@Expose
		@SerializedName("PrecoUnitario")
		public String precoUnitario;

		@Expose
		@SerializedName("IdUnidadeProduto")
		public Integer idUnidadeProduto;

		@Expose
		@SerializedName("Ncm")
		public String ncm;

		@Expose
		@SerializedName("DescricaoNcm")
		public String descricaoNcm;

		@Expose
		@SerializedName("Cest")
		public String cest;

		@Expose
		@SerializedName("TaxaIcms")
		public String taxaIcms;

		@Expose
		@SerializedName("TaxaPis")
		public String taxaPis;

		@Expose
		@SerializedName("TaxaCofins")
		public String taxaCofins;

		@Expose
		@SerializedName("TaxaIpi")
		public String taxaIpi;

		@Expose
		@SerializedName("TaxaIssqn")
		public String taxaIssqn;

		@Expose
		@SerializedName("Cst")
		public String cst;

		@Expose
		@SerializedName("CstPis")
		public String cstPis;

		@Expose
		@SerializedName("CstCofins")
		public String cstCofins;

		@Expose
		@SerializedName("CdOrigem")
		public String cdOrigem;

		@Expose
		@SerializedName("ExTipi")
		public String exTipi;

		@Expose
		@SerializedName("Status")
		public String status;

		@Expose
		@SerializedName("IdFavorito")
		public Integer idFavorito;

		@Expose
		@SerializedName("Favorito")
		public Boolean favorito;

		@Expose
		@SerializedName("QtdeEstoque")
		public String qtdeEstoque;

		@Expose
		@SerializedName("FundoCombatePobreza")
		public Integer fcp;
	}

	/**
	 * One reply entry: a null Upd means the product identified by Codigo is deleted, otherwise Upd
	 * carries the data to store.
	 */
	public class Produto {
	
		@Expose
		@SerializedName("Upd")
		public Upd upd;
	
		@Expose
		@SerializedName("Codigo")
		public Integer codigo;
	}

	public static int execute(Context context, String cnpjcpf) {

		// The result is a string resource id; it starts as full success and is downgraded after
		// the loop.
		int rv = R.string.produtos_sincronizados;
		boolean error = false;
		// Taken before the request, so the value later saved as prod.lastsync is not later than
		// the moment the server was asked, and changes made during this run fall after it.
		String inicioSincronizacao = sdf.format(new Date());

		try {
			
			String url = ConfiguracoesDB.obter("produtos.host", PROD_PARAMS_DEFAULT_HOST) + ":"
					+ ConfiguracoesDB.obter("produtos.port", PROD_PARAMS_DEFAULT_PORT);
			
			url += ConfiguracoesDB.obter("produtos.uri", PROD_PARAMS_DEFAULT_URI)
					+ ConfiguracoesDB.obter("produtos.action", PROD_PARAMS_DEFAULT_ACTION);

			// Empty on the first run; URL encoding turns the space and colons of a stored
			// timestamp into "+" and "%3A" so it fits in the query string.
			String ultimaSincronizacao = ConfiguracoesDB.obter("prod.lastsync", "");
			Reader reader = get(context, url,
					"ultimaSincronizacao=" + URLEncoder.encode(ultimaSincronizacao, "UTF-8"),
					"cnpjcpf=" + cnpjcpf,
					"token=" + ConfiguracoesDB.obter("webview")
					);

			Gson gson = new Gson();
			Produtos produtos;
			// The reader is closed even when parsing throws; a parse failure then reaches the
			// outer catch and the whole run counts as failed.
			try {
				produtos = gson.fromJson(reader, Produtos.class);
			}
			finally {
				reader.close();
			}

			// An empty body makes fromJson return null, so this loop throws and the run is
			// reported as failed.
			for (Produto produto : produtos.produtos) {
				
				// Each product has its own try, so one bad record only sets error and the
				// remaining records are still processed.
				try {
					
					if (produto.upd == null) {
						
						ProdutosDB.excluir(produto.codigo);
					}
					else {

						// Decimal strings may use a comma, e.g. "12,50" becomes "12.50" and then
						// 12.5f. Null or empty tax rates become 0, and a null or empty exTipi
						// becomes "00". precoUnitario and qtdeEstoque get no default, so a null
						// there throws and counts as an item error.
						ProdutosDB.cadastrarOuAtualizar(
								produto.upd.idProduto,
								produto.upd.cdProduto,
								produto.upd.gtin,
								produto.upd.descricao,
								Float.parseFloat(produto.upd.precoUnitario.replace(',', '.')),
								produto.upd.idUnidadeProduto,
								produto.upd.ncm,
								produto.upd.cest,
								Float.parseFloat(produto.upd.taxaIcms != null && !produto.upd.taxaIcms.equals("") ? produto.upd.taxaIcms.replace(',', '.') : "0"),
								Float.parseFloat(produto.upd.taxaPis != null && !produto.upd.taxaPis.equals("") ? produto.upd.taxaPis.replace(',', '.') : "0"),
								Float.parseFloat(produto.upd.taxaCofins != null && !produto.upd.taxaCofins.equals("") ? produto.upd.taxaCofins.replace(',', '.') : "0"),
								Float.parseFloat(produto.upd.taxaIpi != null && !produto.upd.taxaIpi.equals("") ? produto.upd.taxaIpi.replace(',', '.') : "0"),
								Float.parseFloat(produto.upd.taxaIssqn != null && !produto.upd.taxaIssqn.equals("") ? produto.upd.taxaIssqn.replace(',', '.') : "0"),
								produto.upd.cst,
								produto.upd.cstPis,
								produto.upd.cstCofins,
								produto.upd.cdOrigem,
								produto.upd.exTipi != null && !produto.upd.exTipi.equals("") ? produto.upd.exTipi : "00",
								null,
								produto.upd.fcp,
								Float.parseFloat(produto.upd.qtdeEstoque.replace(',', '.'))
						);
	
						ProdutosDB.favoritar(produto.upd.idProduto, produto.upd.favorito);
					}
				}
				catch (Exception e) {
					
					error = true;
				}
			}
		}
		catch (Exception e) {
			
			rv = R.string.falha_sincronizar_produtos;
		}

		// An outer failure returns falha_sincronizar_produtos, and item errors return
		// produtos_sincronizados_erro. Both keep the old prod.lastsync, so the next run sends the
		// same ultimaSincronizacao; only a clean run advances it.
		if (rv == R.string.produtos_sincronizados) {

			if (error) {

				rv = R.string.produtos_sincronizados_erro;
			}
			else {

				ConfiguracoesDB.salvar("prod.lastsync", inicioSincronizacao);
			}
		}

		return rv;
	}

	/**
	 * Appends params as a query string, the first after "?" and the rest after "&"; values go in
	 * as given, so any encoding is up to the caller.
	 */
	private static Reader get(Context context, String url, String... params) throws Exception {

		for (int i = 0; i < params.length; i++)
			url += (i == 0 ? "?" : "&") + params[i];

		ActivityDefault.setProxy();

		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		conn.setSSLSocketFactory(new MelsatixKeyPin(context));
		conn.setRequestMethod("GET");
		// Read timeout is 15000 ms. Any status other than 200 throws a plain Exception, which
		// execute reports as a failed sync. The returned reader wraps the live response stream,
		// and the caller closes it.
		conn.setReadTimeout(15000);

		if (conn.getResponseCode() != 200) {

			throw new Exception();
		}

		return new InputStreamReader(conn.getInputStream());
	}

	/**
	 * PUTs data to the built-in host and URI plus updateestoque, not to the configured values
	 * execute reads. It returns true only for status 200, and false for any other status or any
	 * exception.
	 */
	public static boolean updateEstoque(Context context, JSONObject data) {
		
		boolean rv = false;
		try {

			ActivityDefault.setProxy();

			HttpsURLConnection conn = (HttpsURLConnection) new URL(PROD_PARAMS_DEFAULT_HOST + PROD_PARAMS_DEFAULT_URI + PROD_PARAMS_UPDATE_ESTOQUE).openConnection();
			conn.setSSLSocketFactory(new MelsatixKeyPin(context));
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestMethod("PUT");
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);

			// String.getBytes() uses the platform default charset, which is UTF-8 on Android.
			byte[] raw = data.toString().getBytes();

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(raw, 0, raw.length);
			dos.flush();
			dos.close();

			rv = conn.getResponseCode() == 200;
		}
		catch (Exception e0) {
		}

		return rv;
	}

	// <<--- PRODUTOS [END]
}
