// Stand-in for the NFS-e web service (ws.homolog.example/ws): login with the account it holds answers a
// bearer token in the Authorization header; with that token it numbers and keeps each NFS-e emitted and
// cancels or reports the status of one it holds.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Nfse {

    /** The service's accounts: user name and password. */
    public static final Map<String, String> accounts = new HashMap<>();
    /** NFS-e emitted, by id, with their "situacao" (EMITIDA or CANCELADA). */
    public static final Map<Integer, JsonObject> emitted = new LinkedHashMap<>();
    private static final Set<String> tokens = new HashSet<>();

    static {
        // The account NfseConnection logs in with.
        accounts.put("<USERNAME>", "<PASSWORD>");
    }

    static synchronized StandInServer.Reply handle(StandInServer.Request r) {
        if (!r.method.equals("POST"))
            return null;
        if (r.path.equals("/ws/login")) {
            JsonObject login = JsonParser.parseString(r.text()).getAsJsonObject();
            String user = login.get("username").getAsString();
            if (!login.get("password").getAsString().equals(accounts.get(user)))
                return error(401, "Usuário ou senha inválidos.");
            String token = Long.toHexString(new SecureRandom().nextLong());
            tokens.add(token);
            return StandInServer.Reply.json(200, "{}").header("Authorization", "Bearer " + token);
        }
        if (!tokens.contains(String.valueOf(r.header("Authorization"))))
            return error(401, "Token inválido.");
        if (r.path.equals("/ws/nfse_v3/emite_pos")) {
            JsonObject nfse = JsonParser.parseString(r.text()).getAsJsonObject();
            int id = emitted.size() + 1;
            nfse.addProperty("id", id);
            nfse.addProperty("empresa_id", r.header("EmpresaId"));
            nfse.addProperty("cnpj_prestador", r.header("CnpjPrestador"));
            nfse.addProperty("situacao", "EMITIDA");
            emitted.put(id, nfse);
            return StandInServer.Reply.json(200, nfse.toString());
        }
        String[] parts = r.path.split("/");
        if (parts.length == 5 && parts[2].equals("nfse_v3") && parts[4].matches("\\d+")) {
            JsonObject nfse = emitted.get(Integer.parseInt(parts[4]));
            if (nfse == null || !nfse.get("empresa_id").getAsString().equals(r.header("EmpresaId")))
                return error(404, "NFS-e não encontrada.");
            if (parts[3].equals("cancela"))
                nfse.addProperty("situacao", "CANCELADA");
            else if (!parts[3].equals("atualiza"))
                return null;
            return StandInServer.Reply.json(200, nfse.toString());
        }
        return null;
    }

    private static StandInServer.Reply error(int status, String text) {
        JsonObject e = new JsonObject();
        e.addProperty("mensagem", text);
        return StandInServer.Reply.json(status, e.toString());
    }
}
