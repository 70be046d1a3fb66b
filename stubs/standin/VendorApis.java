// Stand-in for the vendor's own APIs: the licence server (www.licencas-pdv.example), which records each
// device but always refuses (HTTP 200 with "false"); the emitter activation service (www.emissor.example),
// which keeps each emitter's activation data and owner password; and www.nfce-service.example, which
// restores a CNPJ's clients from its latest backup and signs the SAT activation (AC signature).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VendorApis {

    /** Software house CNPJ the AC signature is made for (AtivacaoSatActivity). */
    private static final String SOFTWARE_HOUSE = "02908992000185";

    /** Every device registration and licence query received, as the form or query fields sent. */
    public static final List<Map<String, String>> devices = new ArrayList<>();
    /** Activation data by CNPJ/CPF, as the app sent it. */
    public static final Map<String, JsonObject> emitters = new HashMap<>();
    /** Owner passwords by CNPJ/CPF, set by the owner on the vendor's portal. */
    public static final Map<String, String> ownerPasswords = new HashMap<>();

    private static KeyPair softwareHouseKeys;

    /** CLIENTES columns of a backup and the restore keys ClientesWeb reads. */
    private static final String[][] CLIENT_KEYS = {
        {"NOME", "Nome"}, {"CNPJCPF", "CnpjCpf"}, {"TIPO_PESSOA", "TipoPessoa"},
        {"CD_SITUACAO_CLIENTE", "CdSituacaoCliente"}, {"NOME_FANTASIA", "NomeFantasia"}, {"RG", "RG"},
        {"SEXO", "Sexo"}, {"DATA_EMISSAO_RG", "DataEmissaoRG"}, {"ORGAO_RG", "OrgaoRG"},
        {"INSCR_MUNICIPAL", "InscrMunicipal"}, {"INSCR_ESTADUAL", "InscrEstadual"}, {"LOGRADOURO", "Logradouro"},
        {"NUMERO", "Numero"}, {"COMPLEMENTO", "Complemento"}, {"CEP", "Cep"}, {"BAIRRO", "Bairro"},
        {"EMAIL", "Email"}, {"FONE1", "Fone1"}, {"FONE2", "Fone2"}, {"CELULAR", "Celular"},
        {"CONTATO", "Contato"}, {"DT_CADASTRO", "DtCadastro"}, {"ID_CIDADE", "IdCidade"}};

    static synchronized StandInServer.Reply handle(StandInServer.Request r) throws Exception {
        switch (r.host + r.path) {
            case "www.licencas-pdv.example/api/device/savenewdevice":
            case "www.licencas-pdv.example/api/device/alterarnumeroserie":
                devices.add(r.form());
                return StandInServer.Reply.text(200, "false");
            case "www.licencas-pdv.example/api/license/islicensed":
                devices.add(r.query);
                return StandInServer.Reply.text(200, "false");
            case "www.emissor.example/api/activation":
                return activation(r);
            case "www.emissor.example/api/login": {
                String cnpj = JsonParser.parseString(r.text()).getAsJsonObject().get("Cnpjcpf").getAsString();
                JsonObject infos = emitters.get(cnpj);
                return StandInServer.Reply.json(200, infos == null ? "null" : infos.toString());
            }
            case "www.emissor.example/api/activation/getpasswordowner": {
                String cnpj = r.query.getOrDefault("cnpj", "");
                if (!emitters.containsKey(cnpj))
                    return StandInServer.Reply.text(404, "Emissor não ativado.");
                JsonObject reply = new JsonObject();
                reply.addProperty("PasswordOwner", ownerPasswords.getOrDefault(cnpj, ""));
                return StandInServer.Reply.json(200, reply.toString());
            }
            case "www.nfce-service.example/api/restore/restorewithtoken":
                return restore(r);
            case "www.nfce-service.example/api/sat/assign": {
                String cnpj = r.query.getOrDefault("cnpjCpf", "");
                if (!cnpj.matches("\\d{11}|\\d{14}"))
                    return StandInServer.Reply.text(400, "CNPJ/CPF inválido.");
                if (softwareHouseKeys == null)
                    softwareHouseKeys = CertHub.rsa();
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initSign(softwareHouseKeys.getPrivate());
                s.update((SOFTWARE_HOUSE + cnpj).getBytes(StandardCharsets.US_ASCII));
                return StandInServer.Reply.text(200, Base64.getEncoder().encodeToString(s.sign()));
            }
        }
        return null;
    }

    /** The emitter record the login answers: text fields ("" when not sent), then rates ("0" when not sent). */
    private static final String[] RECORD_TEXT = {"RazaoSocial", "NomeFantasia", "CnpjCpf", "InscrEstadual", "InscrEstadualSt",
        "InscrMunicipal", "DtCadastro", "DtInicioAtividades", "Suframa", "Email", "Crt", "Logradouro", "Numero", "Complemento",
        "Cep", "Bairro", "Fone", "Fax", "Contato", "Cnae", "CscIdentificador", "CscToken", "CnpjAutorizado", "AliquotaImpFonte"};
    private static final String[] RECORD_RATES = {"AliquotaPis", "AliquotaCofins", "AliquotaImpMunicipais",
        "AliquotaImpEstaduais", "AliquotaImpFederais"};

    /** POST activates an emitter, PUT updates an activated one; the key is the CnpjCpf sent. */
    private static StandInServer.Reply activation(StandInServer.Request r) {
        JsonObject infos = JsonParser.parseString(r.text()).getAsJsonObject();
        for (String key : RECORD_TEXT)
            if (!infos.has(key) || infos.get(key).isJsonNull())
                infos.addProperty(key, "");
        for (String key : RECORD_RATES)
            if (!infos.has(key) || infos.get(key).isJsonNull() || infos.get(key).getAsString().isEmpty())
                infos.addProperty(key, "0");
        if (!infos.has("Cfops"))
            infos.add("Cfops", new JsonArray());
        JsonElement cnpj = infos.get("CnpjCpf");
        if (cnpj == null || cnpj.isJsonNull() || cnpj.getAsString().isEmpty())
            return StandInServer.Reply.text(400, "CnpjCpf obrigatório.");
        if (r.method.equals("PUT") && !emitters.containsKey(cnpj.getAsString()))
            return StandInServer.Reply.text(404, "Emissor não ativado.");
        if (!r.method.equals("POST") && !r.method.equals("PUT"))
            return StandInServer.Reply.text(405, "Método não permitido.");
        emitters.put(cnpj.getAsString(), infos);
        return StandInServer.Reply.text(200, "true");
    }

    /** The clients of the CNPJ's latest completed backup that holds clients, in ClientesWeb's keys. */
    private static StandInServer.Reply restore(StandInServer.Request r) {
        String cnpj = r.query.getOrDefault("cnpjcpf", "");
        if (r.query.getOrDefault("token", "").isEmpty())
            return StandInServer.Reply.text(401, "Usuário não autenticado");
        JsonArray clients = new JsonArray();
        for (JsonObject row : ProdutosBackup.latestRows(cnpj, "BACKUPS_CLIENTES")) {
            JsonObject client = new JsonObject();
            for (String[] key : CLIENT_KEYS) {
                JsonElement value = row.get(key[0]);
                if (value != null)
                    client.add(key[1], value);
            }
            clients.add(client);
        }
        return StandInServer.Reply.json(200, clients.toString());
    }
}
