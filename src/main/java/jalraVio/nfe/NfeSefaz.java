/*
 * Sends a SOAP request over HTTPS with a client certificate to a configured host and parses the
 * XML reply, for subclasses that build the message body. A caller sets the endpoint with
 * setSefazHost, then calls connect, sendRequest and recvResponse in that order on the one shared
 * HttpsURLConnection, and close releases it. connect installs a TLSSocketFactory that limits SSL
 * sockets to TLSv1.2 and checks the server through X509TrustManagerImpl, which forwards to the
 * first X509 trust manager of the given factory. Each of the three network steps makes up to
 * MAX_RETRIES attempts and, on the last failure, throws one Exception whose message joins what
 * each attempt reported.
 */
package jalraVio.nfe;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import xmljava.XMLDocument;
import xmljava.XMLElement;
import xmljava.XMLNameSpace;

public class NfeSefaz {

	/**
	 * Values for the soapProtocolVersion argument of sendRequest; any other value builds no
	 * envelope at all.
	 */
	public final static int SOAP_1_1_PROTOCOL = 11;
	public final static int SOAP_1_2_PROTOCOL = 12;
	/**
	 * Number of attempts, not of extra retries: with 2, connect, sendRequest and recvResponse each
	 * try twice, and the second failure throws an Exception carrying both messages, as in
	 * "Exception 0: Message = ... Exception 1: Message = ...".
	 */
	private final static int MAX_RETRIES = 2;

	protected SSLContext contextoSSL;
	/**
	 * Set by connect and then used by sendRequest, recvResponse and close, so one instance handles
	 * one exchange at a time.
	 */
	private HttpsURLConnection conn;
	// Dados da Sefaz
	private String host;
	/**
	 * host, port and uri form the https URL in connect, so setSefazHost has to run before it; host
	 * is also sent as the Host header when it is not null.
	 */
	private int port;
	private String uri;
	/**
	 * uf and cdIbge are only stored here for subclasses; nothing in this class reads them.
	 */
	protected String uf;
	protected String cdIbge;

	/**
	 * Milliseconds, applied as both the connect and the read timeout of each connection, so 40000
	 * lets each phase wait up to 40 seconds.
	 */
	public int timeout = 40000;

	public NfeSefaz() {
	}

	public void setSefazHost(String host, int port, String uri, String uf, String cdIbge) {
		this.host = host;
		this.port = port;
		this.uri = uri;
		this.uf = uf;
		this.cdIbge = cdIbge;
	}

	/**
	 * Opens a new HttpsURLConnection on each attempt, set up for a POST with a request body and
	 * the client keys of kmf, and stores it in conn. It returns true whenever it returns at all;
	 * failure shows only as the thrown Exception.
	 */
	protected boolean connect(KeyManagerFactory kmf, TrustManagerFactory tmf) throws Exception {
		String errors = "";
		for (int i = 0; i < MAX_RETRIES; i++) {
			try {
				// Abro a URL
				URL url = new URL("https", host, port, uri);
				conn = (javax.net.ssl.HttpsURLConnection) url.openConnection();
				// A fresh factory per attempt builds its own TLSv1.2 SSLContext from kmf and tmf;
				// a tmf without an X509 trust manager makes this line throw, which counts as a
				// failed attempt.
				conn.setSSLSocketFactory(new TLSSocketFactory(kmf, tmf));
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setRequestMethod("POST");
				conn.setAllowUserInteraction(true);
				conn.setDoOutput(true);
				break;
			} catch (Exception e) {
				// Only the last attempt throws; an earlier failure is recorded in errors and the
				// loop tries again.
				if (i + 1 == MAX_RETRIES) {
					errors += "Exception " + i + ": Message = " + e.getMessage() + ". ";
					if (e.getCause() != null) {
						errors += "Cause = " + e.getCause() + ". ";
					}
					throw new Exception(errors);
				} else {
					errors += "Exception " + i + ": Message = " + e.getMessage() + ". ";
					if (e.getCause() != null) {
						errors += "Cause = " + e.getCause() + ". ";
					}
				}
			}
		}
		return true;
	}

	protected void sendRequest(int soapProtocolVersion, String soapAction, XMLElement soapBody) throws Exception {
		sendRequest(soapProtocolVersion, soapAction, null, soapBody);
	}

	/**
	 * Wraps soapBody, and soapHeader if given, in a SOAP envelope of the chosen version, sets the
	 * headers and writes the UTF-8 text to conn, which connect must already have opened. When
	 * soapAction is null, or the version matches neither constant, dom stays null and an empty
	 * body with Content-Length 0 is sent.
	 */
	protected void sendRequest(int soapProtocolVersion, String soapAction, XMLElement soapHeader, XMLElement soapBody) throws Exception {
		String errors = "";
		for (int i = 0; i < MAX_RETRIES; i++) {
			try {
				XMLDocument dom = null;
				if (soapAction != null) {
					if (soapProtocolVersion == SOAP_1_1_PROTOCOL) {
						// The Header element goes into the envelope even when soapHeader is null,
						// so the envelope always holds a Header, empty or filled, before the Body.
						XMLElement xsoapHeader = new XMLElement("soap:Header");
						XMLElement xsoapBody = new XMLElement("soap:Body");
						XMLElement xsoapEnvelope = new XMLElement("soap:Envelope");
						dom = new XMLDocument(xsoapEnvelope, "1.0", "utf-8");

						if (soapHeader != null) {
							xsoapHeader.appendChild(soapHeader);
						}
						xsoapBody.appendChild(soapBody);
						xsoapEnvelope.appendChild(xsoapHeader);
						xsoapEnvelope.appendChild(xsoapBody);

						xsoapEnvelope.appendNamespace(new XMLNameSpace("soap", "http://schemas.xmlsoap.org/soap/envelope/"));
						xsoapEnvelope.appendNamespace(new XMLNameSpace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
						xsoapEnvelope.appendNamespace(new XMLNameSpace("xsd", "http://www.w3.org/2001/XMLSchema"));

						conn.setRequestProperty("POST", uri + " HTTP/1.1");
						// SOAP 1.1 carries the action in a SOAPAction header with text/xml, while
						// the SOAP 1.2 branch below sends it as an "action" header with
						// application/soap+xml.
						conn.setRequestProperty("SOAPAction", soapAction);
						conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
					} else if (soapProtocolVersion == SOAP_1_2_PROTOCOL) {
						XMLElement xsoapHeader = new XMLElement("soap12:Header");
						XMLElement xsoapBody = new XMLElement("soap12:Body");
						XMLElement xsoapEnvelope = new XMLElement("soap12:Envelope");
						dom = new XMLDocument(xsoapEnvelope, "1.0", "utf-8");

						if (soapHeader != null) {
							xsoapHeader.appendChild(soapHeader);
						}
						xsoapBody.appendChild(soapBody);
						xsoapEnvelope.appendChild(xsoapHeader);
						xsoapEnvelope.appendChild(xsoapBody);

						xsoapEnvelope.appendNamespace(new XMLNameSpace("soap12", "http://www.w3.org/2003/05/soap-envelope"));
						xsoapEnvelope.appendNamespace(new XMLNameSpace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
						xsoapEnvelope.appendNamespace(new XMLNameSpace("xsd", "http://www.w3.org/2001/XMLSchema"));

						conn.setRequestProperty("POST", uri + " HTTP/1.1");
						conn.setRequestProperty("action", soapAction);
						conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
					}
				}

				// Insiro as propriedades detalhadas basicas
				conn.setRequestProperty("User-Agent", "enfe");
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("Connection", "Keep-Alive");
				if (host != null) {
					conn.setRequestProperty("Host", host);
				}

				// Parseio o dom para string para enviar...
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				if (dom != null) {
					bos.write(dom.serialize());
				}
				String xml = bos.toString("UTF-8");
				bos.close();
				// The length and the written text both use UTF-8, so the
				// count matches the bytes sent. Changing the encoding of one without the other
				// breaks the header.
				conn.setRequestProperty("Content-Length", Integer.toString(xml.getBytes("UTF-8").length));

				// Envio
				OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				// A retry after a failed write reuses the same conn; it does not reconnect.
				osw.write(xml);
				osw.flush();
				osw.close();
				break;
			} catch (Exception e) {
				if (i + 1 == MAX_RETRIES) {
					errors += "Exception " + i + ": Message = " + e.getMessage() + ". ";
					if (e.getCause() != null) {
						errors += "Cause = " + e.getCause() + ". ";
					}
					throw new Exception(errors);
				} else {
					errors += "Exception " + i + ": Message = " + e.getMessage() + ". ";
					if (e.getCause() != null) {
						errors += "Cause = " + e.getCause() + ". ";
					}
				}
			}
		}
	}

	/**
	 * Reads the whole reply from conn as UTF-8 and parses it into an XMLDocument. Lines of a
	 * normal reply are joined without newlines; if getInputStream fails, as it can for an HTTP
	 * error status, the error stream is read with newlines and added to the exception text so the
	 * server's own message is kept.
	 */
	protected XMLDocument recvResponse() throws Exception {
		XMLDocument dom = null;
		String errors = "";
		for (int i = 0; i < MAX_RETRIES; i++) {
			try {
				StringBuilder sb = new StringBuilder();
				BufferedReader br;
				String line;
				// Capturar texto de retorno (normal ou erro)
				try {
					br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					br.close();
				} catch (Exception e) {
					// A missing or unreadable error stream is ignored here, so the exception
					// thrown below still reports the first failure, with whatever text was read.
					try {
						br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
						while ((line = br.readLine()) != null) {
							sb.append(line).append("\n");
						}
						br.close();
					} catch (Exception e2) {
					}
					errors += "Exception : Message = " + e.getMessage() + ". Response: " + sb;
					if (e.getCause() != null) {
						errors += "Cause = " + e.getCause() + ". ";
					}
					// This throw is caught by the outer catch below, so a failed read counts as
					// one attempt and its message is wrapped again in the final error.
					throw new Exception(errors);
				}
				// The text is turned back into UTF-8 bytes and parsed with the option that forces
				// UTF-8, matching how it was decoded.
				byte[] xmlbytes = sb.toString().getBytes("UTF-8");
				dom = new XMLDocument();
				dom.loadFromBytes(xmlbytes, 0, xmlbytes.length, XMLDocument.XMLLOADOPT_FORCE_UTF8);
				break;
			} catch (Exception e) {
				if (i + 1 == MAX_RETRIES) {
					errors += "Exception " + i + ": Message = " + e.getMessage() + ". ";
					if (e.getCause() != null) {
						errors += "Cause = " + e.getCause() + ". ";
					}
					throw new Exception(errors);
				} else {
					errors += "Exception " + i + ": Message = " + e.getMessage() + ". ";
					if (e.getCause() != null) {
						errors += "Cause = " + e.getCause() + ". ";
					}
				}
			}
		}
		// Reached only after a successful parse, since every other path throws, so dom is not null
		// here.
		return dom;
	}

	/**
	 * Drops the SSL context reference and disconnects; conn keeps its reference, so connect has to
	 * run again before another request.
	 */
	public void close() {
		contextoSSL = null;
		if (this.conn != null) {
			this.conn.disconnect();
		}
	}

	/**
	 * Returns the current time in the JVM's default time zone as 14 digits, year down to seconds.
	 */
	protected String readClock() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", new Locale("pt", "BR"));
		return format.format(new java.util.Date());
	}

	/*
	 * Classe para abrir socket SSL
	 */
	public class TLSSocketFactory extends SSLSocketFactory {

		/**
		 * Socket factory of the TLSv1.2 context built in the constructor; every overridden method
		 * forwards to it.
		 */
		private SSLSocketFactory delegate;

		/**
		 * Builds a TLSv1.2 context with the client key managers of kmf and a single trust manager
		 * wrapping tmf, seeded with a new SecureRandom.
		 */
		public TLSSocketFactory(KeyManagerFactory kmf, TrustManagerFactory tmf) throws KeyManagementException, NoSuchAlgorithmException, CertificateException {
			SSLContext context = SSLContext.getInstance("TLSv1.2");

			KeyManager[] keyManagers = kmf.getKeyManagers();
			TrustManager[] trustManagers = new TrustManager[] { new X509TrustManagerImpl(tmf) };

			context.init(keyManagers, trustManagers, new SecureRandom());
			delegate = context.getSocketFactory();
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			return enableTLSOnSocket(delegate.createSocket());
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return enableTLSOnSocket(delegate.createSocket(s, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			return enableTLSOnSocket(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
			return enableTLSOnSocket(delegate.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return enableTLSOnSocket(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return enableTLSOnSocket(delegate.createSocket(address, port, localAddress, localPort));
		}

		/**
		 * Every createSocket overload passes its result through here, so each SSL socket from this
		 * factory offers only TLSv1.2; other sockets and null pass through unchanged.
		 */
		private Socket enableTLSOnSocket(Socket socket) {
			if (socket != null && (socket instanceof SSLSocket)) {
				((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.2" });
			}
			return socket;
		}

	}

	/*
	 * Trust manager que delega as verificacoes para o primeiro
	 * X509TrustManager da TrustManagerFactory informada.
	 */ 
	public class X509TrustManagerImpl implements X509TrustManager { 

		/**
		 * Set once by the constructor; every check method forwards to it.
		 */
		X509TrustManager trustManager = null; 

		/**
		 * Keeps the first X509TrustManager in tmf's list; if there is none it throws
		 * CertificateException, which makes the TLSSocketFactory constructor, and so the connect
		 * attempt, fail.
		 */
		public X509TrustManagerImpl(TrustManagerFactory tmf) throws CertificateException {
			TrustManager[] tms = tmf.getTrustManagers();
			for (int i = 0; i < tms.length; i++) {
				if (tms[i] instanceof X509TrustManager) {
					trustManager = (X509TrustManager) tms[i];
					return;
				}
			}
			throw new CertificateException("Couldn't initialize. X509TrustManager not found.");
		} 

		@Override 
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			trustManager.checkClientTrusted(chain, authType); 
		} 

		@Override 
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			trustManager.checkServerTrusted(chain, authType); 
		} 

		@Override
		public X509Certificate[] getAcceptedIssuers() { 
			return trustManager.getAcceptedIssuers(); 
		} 

	} 
	
}
