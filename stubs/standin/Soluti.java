// Stand-in for the Soluti registration authority web service (arsoluti and arsolutihom .acsoluti.com.br,
// /webservice/...): it holds the certificate requests its customers were given (request number, password,
// holder name, CNPJ, UF), checks each call's HMAC with that password, and on the CSR call issues the
// certificate for the CSR's key, signed by the stand-in CA, which the recover call then hands out as PEM.
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Soluti {

    /** A certificate request: its password and holder, and the certificate once issued (PEM). */
    public static class Request {
        public final String password, name, cnpj, uf;
        public String pem;

        public Request(String password, String name, String cnpj, String uf) {
            this.password = password;
            this.name = name;
            this.cnpj = cnpj;
            this.uf = uf;
        }
    }

    /** Requests by number (the "solicitacao" the app sends). */
    public static final Map<String, Request> requests = new HashMap<>();
    /** Emission sessions by cookie: request number and the two nonces. */
    private static final Map<String, String[]> sessions = new HashMap<>();

    static {
        requests.put("1001", new Request("senha1001", "EMPRESA DEMONSTRACAO LTDA", "11222333000181", "SP"));
    }

    static synchronized StandInServer.Reply handle(StandInServer.Request r) throws Exception {
        if (!r.method.equals("POST"))
            return null;
        // The body is not URL-encoded: only '+' comes as %2B.
        Map<String, String> form = new HashMap<>();
        for (String pair : r.text().split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                form.put(pair.substring(0, i), pair.substring(i + 1).replace("%2B", "+"));
        }
        String number = form.getOrDefault("solicitacao", "");
        String mensagem = form.getOrDefault("mensagem", "");
        Request request = requests.get(number);
        if (request == null)
            return error("Solicitação não encontrada.");
        switch (r.path) {
            case "/webservice/valida-dados-emissao": {
                if (!hmac(mensagem, form.get("nonce1") + request.password).equals(form.get("hmac")))
                    return error("Falha na autenticação da solicitação.");
                JsonObject status = new JsonObject();
                status.addProperty("status", request.pem == null ? "0" : "2");
                JsonObject emissao = new JsonObject();
                emissao.add("emissao", status);
                return reply(wrap(emissao));
            }
            case "/webservice/emitir-certificado": {
                if (form.containsKey("nonce1")) {
                    if (!hmac(mensagem, form.get("nonce1") + request.password).equals(form.get("hmac")))
                        return error("Falha na autenticação da solicitação.");
                    String nonce2 = String.valueOf(1000000 + new SecureRandom().nextInt(9000000));
                    String cookie = Long.toHexString(new SecureRandom().nextLong());
                    sessions.put(cookie, new String[] {number, form.get("nonce1"), nonce2});
                    JsonObject reply = new JsonObject();
                    reply.addProperty("nonce2", nonce2);
                    return reply(reply).header("Set-Cookie", "SESSAO=" + cookie + "; Path=/webservice");
                }
                String cookie = r.header("Cookie");
                String[] session = cookie == null ? null : sessions.remove(cookie.replaceFirst("^SESSAO=", ""));
                if (session == null || !session[0].equals(number))
                    return error("Sessão inválida.");
                if (!hmac(mensagem, session[1] + request.password + 1 + session[2]).equals(form.get("hmac")))
                    return error("Falha na autenticação da solicitação.");
                String csr = JsonParser.parseString(mensagem).getAsJsonObject().get("csr").getAsString()
                        .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                PublicKey key = csrKey(Base64.getDecoder().decode(csr));
                if (key == null)
                    return error("CSR inválido.");
                request.pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(
                        CertHub.issue("CN=" + request.name + ":" + request.cnpj + ", OU=Certificado PJ A1, ST=" + request.uf
                                + ", O=ICP-Brasil, C=BR", key).getEncoded()) + "\n-----END CERTIFICATE-----";
                JsonObject obs = new JsonObject();
                obs.addProperty("obs", "Certificado emitido.");
                return reply(wrap(obs));
            }
            case "/webservice/recuperar-certificado": {
                if (!hmac(mensagem, form.get("nonce1") + request.password).equals(form.get("hmac")))
                    return error("Falha na autenticação da solicitação.");
                JsonObject m = new JsonObject();
                m.addProperty("status", request.pem == null ? "erro" : "sucesso");
                if (request.pem != null)
                    m.addProperty("data", request.pem);
                else
                    m.addProperty("mensagem", "Certificado não emitido.");
                return reply(wrap(m));
            }
        }
        return null;
    }

    /** The public key of a PKCS#10 request whose signature verifies with it, else null. */
    private static PublicKey csrKey(byte[] der) {
        try {
            List<byte[]> request = CertHub.Der.children(der);
            byte[] info = request.get(0);
            byte[] spki = CertHub.Der.children(info).get(2);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
            byte[] bits = CertHub.Der.content(request.get(2));
            byte[] signature = new byte[bits.length - 1];
            System.arraycopy(bits, 1, signature, 0, signature.length);
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(info);
            return s.verify(signature) ? key : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** hex(SHA-256(hex(SHA-256(secret)) + mensagem)), as SolutiCertificationJ computes it. */
    private static String hmac(String mensagem, String secret) throws Exception {
        MessageDigest inner = MessageDigest.getInstance("SHA-256");
        MessageDigest outer = MessageDigest.getInstance("SHA-256");
        outer.update(hex(inner.digest(secret.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
        return hex(outer.digest(mensagem.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    private static JsonObject wrap(JsonObject mensagem) {
        JsonObject o = new JsonObject();
        o.add("mensagem", mensagem);
        return o;
    }

    private static StandInServer.Reply error(String text) {
        JsonObject erro = new JsonObject();
        erro.addProperty("mensagem", text);
        JsonObject m = new JsonObject();
        m.add("erro", erro);
        return reply(wrap(m));
    }

    private static StandInServer.Reply reply(JsonObject json) {
        return StandInServer.Reply.json(200, new GsonBuilder().disableHtmlEscaping().create().toJson(json));
    }
}
