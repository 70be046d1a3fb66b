package br.com.melsatix.gui;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * Refunds a Mercado Pago payment in full: the authorization code EstornoActivity got from the
 * Mercado Pago login is exchanged for the seller's access token, which then creates the refund.
 */
public class EstornoMercPagoWeb {

	private static final String URL_API = "https://api.mercadopago.com";
	private static final String URL_TOKEN = URL_API + "/oauth/token";
	private static final String URL_PAYMENTS = URL_API + "/v1/payments/";
	// The client id and redirect URI must be the ones EstornoActivity sends to the authorization
	// page.
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static final String REDIRECT_URI = "https://www.shop.example/";

	/**
	 * params: the payment id (the NSU the payment stored) and the authorization code. Returns the
	 * token exchange's HTTP status when it fails, else the refund's (201 when created); 0 when no
	 * answer came.
	 */
	public static int execute(String... params) {
		HttpsURLConnection conn = null;
		try {
			ActivityDefault.setProxy();

			conn = (HttpsURLConnection) new URL(URL_TOKEN).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept", "application/json");
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(("grant_type=authorization_code&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET
					+ "&code=" + URLEncoder.encode(params[1], "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8")).getBytes("UTF-8"));
			dos.close();
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK)
				return conn.getResponseCode();
			InputStreamReader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			String token;
			try {
				token = new Gson().fromJson(reader, Token.class).accessToken;
			} finally {
				reader.close();
			}
			conn.disconnect();

			// An empty JSON object asks for the whole amount.
			conn = (HttpsURLConnection) new URL(URL_PAYMENTS + params[0] + "/refunds").openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Authorization", "Bearer " + token);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-Idempotency-Key", UUID.randomUUID().toString());
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			dos = new DataOutputStream(conn.getOutputStream());
			dos.write("{}".getBytes("UTF-8"));
			dos.close();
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
}
