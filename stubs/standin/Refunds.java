// Stand-in for the SumUp (api.sumup.com) and Mercado Pago (api.mercadopago.com) REST APIs as the refund
// classes call them: a token for the merchant (SumUp: password grant; Mercado Pago: a one-time authorization
// code), the transaction looked up by its code, and the refund of the whole payment, once.
package standin;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tokens never leave this set, so they stay valid for the life of the JVM, although each token
 * reply says it expires in 3600 seconds.
 */
public class Refunds {

    /** Transactions (SumUp ids, Mercado Pago payment ids) refunded. */
    public static final Set<String> refunded = new HashSet<>();
    private static final Set<String> tokens = new HashSet<>();
    private static final Set<String> usedCodes = new HashSet<>();

    static synchronized StandInServer.Reply handle(StandInServer.Request r) {
        boolean sumup = r.host.equals("api.sumup.com");
        if ((r.path.equals("/token") && sumup) || (r.path.equals("/oauth/token") && !sumup)) {
            Map<String, String> form = r.form();
            // Only grant_type and the username and password, or the code, are checked here; the
            // client id and secret that the real token endpoints also take are neither required
            // nor checked.
            if (sumup ? !"password".equals(form.get("grant_type")) || form.getOrDefault("username", "").isEmpty()
                    || form.getOrDefault("password", "").isEmpty()
                    : !"authorization_code".equals(form.get("grant_type")) || form.getOrDefault("code", "").isEmpty()
                    || !usedCodes.add(form.get("code")))
                return error(sumup ? 401 : 400, "invalid_grant");
            String token = Long.toHexString(new SecureRandom().nextLong());
            tokens.add(token);
            JsonObject reply = new JsonObject();
            reply.addProperty("access_token", token);
            reply.addProperty("token_type", "Bearer");
            reply.addProperty("expires_in", 3600);
            return StandInServer.Reply.json(200, reply.toString());
        }
        String auth = String.valueOf(r.header("Authorization"));
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
            return error(401, "unauthorized");
        if (sumup && r.path.equals("/v0.1/me/transactions") && r.method.equals("GET")) {
            // Every card payment the reader stand-in approved is a successful transaction of the merchant.
            String code = r.query.getOrDefault("transaction_code", "");
            // Any non-empty code is answered as a transaction, with an id derived from the code
            // itself, whereas the real API looks up an existing transaction of the merchant.
            if (code.isEmpty())
                return error(404, "NOT_FOUND");
            JsonObject t = new JsonObject();
            t.addProperty("id", UUID.nameUUIDFromBytes(code.getBytes()).toString());
            t.addProperty("transaction_code", code);
            t.addProperty("status", refunded.contains(UUID.nameUUIDFromBytes(code.getBytes()).toString()) ? "REFUNDED" : "SUCCESSFUL");
            return StandInServer.Reply.json(200, t.toString());
        }
        if (sumup && r.path.startsWith("/v0.1/me/refund/") && r.method.equals("POST")) {
            String id = r.path.substring("/v0.1/me/refund/".length());
            if (!refunded.add(id))
                return error(409, "CONFLICT");
            return new StandInServer.Reply(204, "application/json", new byte[0]);
        }
        if (!sumup && r.path.matches("/v1/payments/[^/]+/refunds") && r.method.equals("POST")) {
            String id = r.path.split("/")[3];
            if (!refunded.add(id))
                return error(400, "Payment already refunded");
            JsonObject refund = new JsonObject();
            refund.addProperty("id", Math.abs(new SecureRandom().nextLong() % 1_000_000_000L));
            refund.addProperty("payment_id", id);
            refund.addProperty("status", "approved");
            return StandInServer.Reply.json(201, refund.toString());
        }
        return null;
    }

    private static StandInServer.Reply error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        return StandInServer.Reply.json(status, e.toString());
    }
}
