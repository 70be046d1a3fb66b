package certification;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import jalraVio.nfse.TLSSocketFactory;
import waba.io.json.JSONObject;
import waba.io.json.JSONParser;

public class SolutiCertificationJ extends SolutiCertification {
	
	/**
	 * Cookie header captured from an emission reply; cleared by any call that does not reuse or
	 * capture it.
	 */
	private String cookie;
	
	public SolutiCertificationJ(String usuario, String senha, String csr) {
		super(usuario, senha, csr);
	}
	
	public SolutiCertificationJ(String usuario, String senha, String csr, String token, String computador, String sistemaOperacional, String versao, String interfaceNome, String ip, String mac) {
		super(usuario, senha, csr, token, computador, sistemaOperacional, versao, interfaceNome, ip, mac);
	}
	
	@Override
	protected String getNonce() {
		// A zero-padded four-digit random number followed by Unix seconds, e.g. 42 at 1700000000 s
		// gives "00421700000000".
		return String.format(new Locale("pt", "BR"), "%04d", new SecureRandom().nextInt(10000)) + System.currentTimeMillis() / 1000L;
	}
	
	@Override
	public String getHMAC(String mensagem, String nonce, String nonce2, int op) {
		// Result is hex(SHA256(hex(SHA256(key)) + mensagem)), where key is nonce+senha, or
		// nonce+senha+op+nonce2 when nonce2 is given.
		String passwordHash = (nonce2 == null ? nonce + senha : nonce + senha + op + nonce2);
		MessageDigest digest = null;
		MessageDigest digestAux = null;
		try {
			digestAux = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) { }
	    digestAux.update(passwordHash.getBytes());
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) { }
	    digest.update(bin2hex(digestAux.digest()).getBytes());
	    digest.update(mensagem.getBytes());
	    return bin2hex(digest.digest());
	}

	@Override
	protected JSONObject post(String url, String params) throws Exception {
		HttpsURLConnection con = null;
		try {
			URL obj = new URL(url);
			con = (HttpsURLConnection) obj.openConnection();
			con.setSSLSocketFactory(new TLSSocketFactory());
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "Melsatix");
			// The cookie is sent only to URL_EMITIR; any other call clears it so an old session is
			// not reused.
			if (URL_EMITIR.equals(url) && cookie != null)
				con.setRequestProperty("Cookie", cookie);
			else
				cookie = null;
			con.setDoOutput(true);
			byte[] postData = params.getBytes();
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.write(postData, 0, postData.length);
			wr.flush();
			wr.close();
			// Any status other than 200 throws and ends up as the generic failure below.
			if (con.getResponseCode() == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuffer response = new StringBuffer();
				String line;
				// readLine drops line breaks, so the reply is joined into one line.
				while ((line = in.readLine()) != null) {
		            response.append(line);
		        }
				in.close();
				// On the first emission call the cookie is captured; on the second, cookie is set,
				// so the else branch clears it after use.
				if (URL_EMITIR.equals(url) && cookie == null) {
					String key;
					String cookieAux = "";
					int i = 1;
					// Header index starts at 1 because index 0 is the status line, whose null key
					// would end the loop at once.
					while ((key = con.getHeaderFieldKey(i)) != null) { 
					    if (key.equalsIgnoreCase("Set-Cookie")){
					    	String value = con.getHeaderField(i);
					    	// Keeps each cookie up to its first ";", e.g. "a=1; b=2; " becomes
					    	// "a=1; b=2" after the final two characters are cut.
					    	cookieAux += (value.indexOf(";") < 0 ? value + ";" : value.substring(0,value.indexOf(";") + 1)) + " ";
					    }
					    i++;
					}
					if (cookieAux.length() > 0)
						cookie = cookieAux.substring(0, cookieAux.length() - 2);
				}else{
					cookie = null;
				}
				con.disconnect();
				return JSONParser.parse(unescapeJava(response.toString()));
			}
			throw new Exception();
		}
		catch (Exception e) {
			if (con != null)
				con.disconnect();
			throw new Exception("Falha de comunicação.");
		}
	}
	
	public static String bin2hex(byte[] data) {
        return bin2hex(data, 0, data.length);
    }

	/**
	 * Masks each byte to 0..255 and pads to two digits, e.g. 0x0A gives "0a".
	 */
	public static String bin2hex(byte[] data, int offset, int length) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = offset; i < offset + length; i++) {
	        int h = data[i] & 0xff;
	        sb.append((h < 0x10 ? "0" : "") + Integer.toHexString(h));
	    }
	    return sb.toString();
	}
	
	public static String unescapeJava(String escaped) {
        escaped = escaped.replaceAll("\\\\/", "/");
        int i;
        int pos = 0;
        while (pos < escaped.length() && (i = escaped.indexOf("\\u", pos)) != -1) {
            String str1 = "";
            if (i != 0) {
                str1 = escaped.substring(0, i);
            }
            String str2 = escaped.substring(i + 2, i + 6);
            char ch = (char) Integer.parseInt(str2,16);
            str1 += ch + "";
            str1 += escaped.substring(i + 6);
            escaped = str1;
            pos = i + 1;
        }
        return escaped;
    }
}
