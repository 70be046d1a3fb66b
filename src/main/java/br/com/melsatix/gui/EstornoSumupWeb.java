package br.com.melsatix.gui;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Refunds a SumUp card payment through the SumUp REST API, logged in as the merchant: a token for
 * the merchant's e-mail and password, the transaction looked up by its code (the NSU the payment
 * stored), then the refund of the whole transaction.
 */
public class EstornoSumupWeb {

	private static final String URL_API = "https://api.sumup.com";
	private static final String URL_TOKEN = URL_API + "/token";
	private static final String URL_TRANSACTION = URL_API + "/v0.1/me/transactions?transaction_code=";
	private static final String URL_REFUND = URL_API + "/v0.1/me/refund/";
	private static final String CLIENT_ID = "YOUR_SUMUP_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_SUMUP_CLIENT_SECRET";

	/**
	 * params: the merchant's e-mail, password and the transaction code. Returns the HTTP status of
	 * the first step that fails, or the refund's (204 when refunded); 0 when no answer came.
	 */
	public static int execute(String... params) {
		HttpsURLConnection conn = null;
		try {
			ActivityDefault.setProxy();

			conn = (HttpsURLConnection) new URL(URL_TOKEN).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(("grant_type=password&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET
					+ "&username=" + URLEncoder.encode(params[0], "UTF-8")
					+ "&password=" + URLEncoder.encode(params[1], "UTF-8")).getBytes("UTF-8"));
			dos.close();
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK)
				return conn.getResponseCode();
			InputStreamReader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			String token = new Gson().fromJson(reader, Token.class).accessToken;
			reader.close();
			conn.disconnect();

			conn = (HttpsURLConnection) new URL(URL_TRANSACTION + URLEncoder.encode(params[2], "UTF-8")).openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization", "Bearer " + token);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK)
				return conn.getResponseCode();
			reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			String id = new Gson().fromJson(reader, Transaction.class).id;
			reader.close();
			conn.disconnect();

			// No body: the whole transaction is refunded.
			conn = (HttpsURLConnection) new URL(URL_REFUND + id).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Authorization", "Bearer " + token);
			conn.setReadTimeout(15000);
			return conn.getResponseCode();
		} catch (Exception e) {
			return 0;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private class Token {
		@Expose
		@SerializedName("access_token")
		String accessToken;
	}

	private class Transaction {
		@Expose
		@SerializedName("id")
		String id;
	}
}
