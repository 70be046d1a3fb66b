// Stand-in for ViaCEP (viacep.com.br/ws/<cep>/json): answers the addresses of the small table it holds,
// {"erro": true} for a well-formed CEP it does not know, and 400 for a malformed one.
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ViaCep {

    /** By CEP (8 digits): logradouro, bairro, localidade, uf, ibge, ddd, siafi. */
    public static final Map<String, String[]> addresses = new HashMap<>();

    static {
        addresses.put("01310100", new String[] {"Avenida Paulista", "Bela Vista", "São Paulo", "SP", "3550308", "11", "7107"});
        addresses.put("20040002", new String[] {"Rua da Assembleia", "Centro", "Rio de Janeiro", "RJ", "3304557", "21", "6001"});
        addresses.put("90010000", new String[] {"Rua dos Andradas", "Centro Histórico", "Porto Alegre", "RS", "4314902", "51", "8801"});
    }

    static StandInServer.Reply handle(StandInServer.Request r) {
        String[] parts = r.path.split("/");
        if (parts.length != 4 || !parts[1].equals("ws") || !parts[3].equals("json"))
            return null;
        String cep = parts[2].replace("-", "");
        if (!cep.matches("\\d{8}"))
            return StandInServer.Reply.text(400, "CEP inválido");
        String[] a = addresses.get(cep);
        JsonObject reply = new JsonObject();
        if (a == null) {
            reply.addProperty("erro", true);
        } else {
            reply.addProperty("cep", cep.substring(0, 5) + "-" + cep.substring(5));
            reply.addProperty("logradouro", a[0]);
            reply.addProperty("complemento", "");
            reply.addProperty("bairro", a[1]);
            reply.addProperty("localidade", a[2]);
            reply.addProperty("uf", a[3]);
            reply.addProperty("ibge", a[4]);
            reply.addProperty("gia", "");
            reply.addProperty("ddd", a[5]);
            reply.addProperty("siafi", a[6]);
        }
        return StandInServer.Reply.json(200, reply.toString());
    }
}
