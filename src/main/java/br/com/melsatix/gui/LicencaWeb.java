/*
 * Registers the device with a licensing web service and records the licence result in the
 * configuration store. execute is the only public entry point. It may first send a one-time serial
 * change via put. It then registers the device via post, may trigger ClientesWeb, and checks the
 * licence via getBoolean, which reads through get. Every helper sets the proxy, pins TLS with
 * MelsatixKeyPin and uses a 15-second read timeout.
 */
package br.com.melsatix.gui;

import android.content.Context;
import android.os.Build;

import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.util.MelsatixKeyPin;
import br.com.melsatix.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class LicencaWeb {
	
	private final static String URL_SAVENEWDEVICE = "https://www.licencas-pdv.example/api/device/savenewdevice";
	private final static String URL_ISLICENSED = "https://www.licencas-pdv.example/api/license/islicensed";
	private final static String URL_RESTORE = "https://www.licencas-pdv.example/api/restore/restorewithtoken";
	private final static String URL_ALTERARNUMEROSERIE = "https://www.licencas-pdv.example/api/device/alterarnumeroserie";
	/**
	 * Day-granularity date (yyyy-MM-dd). Comparing it with the stored licen.lastcheck limits
	 * registration and the licence check to one successful run per day.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Util.locale);
	
	public static void execute(Context context, String serialNumber, String cnpj, String modelo, String serialNumberAntigo) {
		try {
			String date = sdf.format(new Date());
			// Muda o número de série do G700 no servidor
			if (ActivityDefault.isG700() && 
				ConfiguracoesDB.obter("pos.serialNumber").length() > 0 && 
				ConfiguracoesDB.obter("g700.updateSerial").equals("") &&
				!serialNumber.equals(serialNumberAntigo)) {
				// The change is sent on this device type only when a serial is already stored, no
				// change has yet been confirmed and the serial differs. Saving g700.updateSerial
				// after a true reply stops it being sent again.
				if (put(context, URL_ALTERARNUMEROSERIE, 
					"numeroAntigo=", serialNumberAntigo,
					"numeroNovo=", serialNumber)) {
					ConfiguracoesDB.salvar("g700.updateSerial", "true");
				}
			}
			// A failed check leaves lastcheck unchanged, so the next call on the same day tries
			// again.
			if (date.equals(ConfiguracoesDB.obter("licen.lastcheck", "")))
				return;
			// A non-200 status throws, which skips everything below and lands in the catch block.
			boolean ok = post(context, URL_SAVENEWDEVICE, 
				"numeroSerie=", serialNumber,
				"cnpj=", cnpj, 
				"modelo=", Build.MODEL,
				"versaoAplicacao=", "1.01.28",
				"versaoFirmware=", Build.VERSION.RELEASE,
				"cdModeloDispositivo=", modelo);
			String webview = ConfiguracoesDB.obter("webview");
			// Client data is pulled only after a successful registration, when no restore is
			// recorded and a webview value is configured.
			if (ok && "".equals(ConfiguracoesDB.obter("backup.restored")) && !"".equals(webview)) {
				ClientesWeb.execute(context, cnpj, webview);
			}
			// On the terminal type reported by ActivityDefault, no licence query is made and
			// neither licence key is written.
			if (!ActivityDefault.isPoyntTerminal()) {
				// ok stays true only if both registration and the licence query answered true.
				// lastcheck is saved only then, while licen.activated stores either outcome as the
				// text true or false.
				ok &= getBoolean(context, URL_ISLICENSED,
	 	 			"cnpjcpf=" + cnpj,
	 	 			"cdModeloDispositivo=" + modelo, 
	 	 			"numeroSerie=" + serialNumber); 
				if (ok) ConfiguracoesDB.salvar("licen.lastcheck", date);
				ConfiguracoesDB.salvar("licen.activated", ok + "");
			}
		} catch (Exception e) {
			// An unset activation flag becomes true; an existing true or false value is kept.
			if ("".equals(ConfiguracoesDB.obter("licen.activated"))) {
				ConfiguracoesDB.salvar("licen.activated", "true");
			}
		}
	}
	
	private static boolean post(Context context, String url, String... values) throws Exception {
		ActivityDefault.setProxy();
        HttpsURLConnection urlConnection = (HttpsURLConnection)new URL(url).openConnection();
        urlConnection.setSSLSocketFactory(new MelsatixKeyPin(context));
        urlConnection.setRequestMethod("POST");
        urlConnection.setReadTimeout(15000);
        String urlParameters = "";
        String amp = "";
        // values alternate between a name ending in '=' and a value, and only the values are
        // URL-encoded; for example, {"numeroAntigo=", "A 1", "numeroNovo=", "B"} becomes
        // numeroAntigo=A+1&numeroNovo=B.
        for (int a = 0; a < values.length; a += 2, amp = "&") {
        	urlParameters += amp + values[a] + URLEncoder.encode(values[a + 1], "UTF-8");
        }
        urlConnection.setDoOutput(true);
        byte[] postData = urlParameters.getBytes();
        DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
        os.write(postData, 0, postData.length);
        os.flush();
        os.close();
        if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			throw new Exception();
		}
        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        final String ret = br.readLine();
        br.close();
        // Boolean.parseBoolean ignores case and gives false for any other text, including null
        // when the body is empty.
        return Boolean.parseBoolean(ret);
	}
	
	/**
	 * Unlike post, each value is a whole name=value string appended unencoded, the first after ?
	 * and the rest after &. The caller must close the returned reader.
	 */
	private static Reader get(Context context, String url, String... values) throws Exception {
        for (int a = 0; a < values.length; a++) {
        	url += (a == 0 ? "?" : "&") + values[a];
        }
		ActivityDefault.setProxy();
        HttpsURLConnection urlConnection = (HttpsURLConnection)new URL(url).openConnection();
        urlConnection.setSSLSocketFactory(new MelsatixKeyPin(context));
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(15000);
        if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			throw new Exception();
		}
        return new InputStreamReader(urlConnection.getInputStream());
	}
	
	private static boolean getBoolean(Context context, String url, String...values) throws Exception {
        BufferedReader br = new BufferedReader(get(context, url, values));
        String ret = br.readLine();
        br.close();
        return Boolean.parseBoolean(ret);
	}
	
	/**
	 * Uses the same body encoding as post, but a non-200 status returns false instead of throwing.
	 */
	private static boolean put(Context context, String url, String... values) throws Exception {
		ActivityDefault.setProxy();
        HttpsURLConnection urlConnection = (HttpsURLConnection)new URL(url).openConnection();
        urlConnection.setSSLSocketFactory(new MelsatixKeyPin(context));
        urlConnection.setRequestMethod("PUT");
        urlConnection.setReadTimeout(15000);
        String urlParameters = "";
        String amp = "";
        for (int a = 0; a < values.length; a += 2, amp = "&") {
        	urlParameters += amp + values[a] + URLEncoder.encode(values[a + 1], "UTF-8");
        }
        urlConnection.setDoOutput(true);
        byte[] postData = urlParameters.getBytes();
        DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
        os.write(postData, 0, postData.length);
        os.flush();
        os.close();
        if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
	        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	        final String ret = br.readLine();
	        br.close();
	        // The trimmed first line must be exactly lowercase true, unlike the case-insensitive
	        // parse in post and getBoolean.
	        return ret.trim().equals("true");
        }
        return false;
	}

}
