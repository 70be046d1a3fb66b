// Stand-in server: the one HTTPS server that answers, on this machine, for every outside service the app
// calls (vendor APIs, certificate hub, products, backup, ViaCEP, SEFAZ, Soluti, NFS-e, SumUp and Mercado
// Pago). A hosts file maps the services' host names to 127.0.0.1; this server listens on 443 with a
// certificate naming them all (build/standin.sh) and hands each request to the class of its service area,
// SEFAZ by its SOAP body and the others by the Host header. It keeps its state in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class StandInServer {

    private static HttpsServer server;

    /** args: the server's PKCS12 key store, its password (default "standin"), the port (default 443). */
    public static void main(String[] args) throws Exception {
        start(args[0], args.length > 1 ? args[1] : "standin", args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("Stand-in server listening on port " + server.getAddress().getPort());
    }

    public static synchronized void start(String keyStore, String password, int port) throws Exception {
        if (server != null)
            return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password.toCharArray());
        // The first provider's TLS: under Robolectric that is Conscrypt, whose EC parameters SunJSSE cannot
        // start with.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] {new ClientCertificates()}, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                // SEFAZ clients present the emitter's certificate; the other clients have none.
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                // Client authentication is wanted, not needed, so a handshake without a
                // certificate still succeeds and its request reaches Sefaz with clientCertificates
                // null, whereas the SEFAZ web services require the client's certificate during the
                // handshake.
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", StandInServer::handle);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) {
        try {
            Request r = new Request(exchange);
            Reply reply;
            String type = r.header("Content-Type");
            // Any request whose Content-Type contains "soap" goes to Sefaz whatever its Host,
            // whereas each real service answers only under its own host name; a SOAP call to
            // another listed host therefore never reaches that host's class.
            if (type != null && type.contains("soap"))
                reply = Sefaz.handle(r);
            else {
                switch (r.host) {
                    case "www.licencas-pdv.example":
                    case "www.emissor.example":
                    case "www.nfce-service.example":
                        reply = VendorApis.handle(r);
                        break;
                    case "www.certhub.example":
                        reply = CertHub.handle(r);
                        break;
                    case "www.produtos.example":
                    case "www.backup-host.example":
                        reply = ProdutosBackup.handle(r);
                        break;
                    case "viacep.com.br":
                        reply = ViaCep.handle(r);
                        break;
                    case "arsoluti.acsoluti.com.br":
                    case "arsolutihom.acsoluti.com.br":
                        reply = Soluti.handle(r);
                        break;
                    case "ws.homolog.example":
                        reply = Nfse.handle(r);
                        break;
                    case "api.sumup.com":
                    case "api.mercadopago.com":
                        reply = Refunds.handle(r);
                        break;
                    default:
                        reply = null;
                }
            }
            if (reply == null)
                reply = Reply.text(404, "Not found");
            for (Map.Entry<String, String> h : reply.headers.entrySet())
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** One request as the service classes read it. */
    static class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        final X509Certificate[] clientCertificates;
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws Exception {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = exchange.getRequestURI().getRawPath();
            query = form(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(out);
            }
            body = out.toByteArray();
            X509Certificate[] certs = null;
            try {
                Certificate[] peer = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
                certs = new X509Certificate[peer.length];
                for (int i = 0; i < peer.length; i++)
                    certs[i] = (X509Certificate) peer[i];
            } catch (Exception e) {
                // no client certificate
            }
            clientCertificates = certs;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as an HTML form (URL-encoded pairs). */
        Map<String, String> form() {
            return form(text());
        }

        static Map<String, String> form(String text) {
            Map<String, String> map = new LinkedHashMap<>();
            if (text == null || text.isEmpty())
                return map;
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                String name = i < 0 ? pair : pair.substring(0, i);
                String value = i < 0 ? "" : pair.substring(i + 1);
                map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return map;
        }
    }

    /** One reply: status, content type, body and extra headers. */
    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /**
     * Accepts a client's certificate chain when each certificate is within its validity and signed by the
     * next one; it names no issuers, so a client may present any certificate it holds.
     */
    private static class ClientCertificates implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                for (int i = 0; i < chain.length; i++) {
                    chain[i].checkValidity();
                    if (i + 1 < chain.length)
                        chain[i].verify(chain[i + 1].getPublicKey());
                }
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("server side only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
