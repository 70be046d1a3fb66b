// Stand-in for the products server (www.produtos.example) and the backup server (www.backup-host.example).
// Products: it keeps each CNPJ's catalogue, answers the changes (new, changed, deleted) since the
// ultimaSincronizacao the app sends, and takes the stock the app reports sold. Backup: it numbers each
// backup, keeps the rows of every part sent under that number and closes it on the status post.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ProdutosBackup {

    /** A product of a catalogue: its Upd data (null once deleted) and when it last changed, GMT. */
    public static class Product {
        public JsonObject upd;
        public String changed;
    }

    /** Catalogues by CNPJ/CPF, products by Codigo. */
    public static final Map<String, Map<Integer, Product>> catalogues = new HashMap<>();

    /** A backup: whose it is, the rows sent as {table: row}, and whether its status post closed it. */
    public static class Backup {
        public String cnpjCpf;
        public final List<JsonObject> rows = new ArrayList<>();
        public boolean done;
    }

    public static final Map<Integer, Backup> backups = new LinkedHashMap<>();

    static {
        // The catalogue the demo emitter keeps on the portal.
        product("11222333000181", 1, "0001", "7891000100103", "REFRIGERANTE COLA 2L", "8,99", "22021000", "0300700", "120");
        product("11222333000181", 2, "0002", "7891000053508", "CHOCOLATE AO LEITE 90G", "5,49", "18063210", "1700100", "80");
        product("11222333000181", 3, "0003", "7896004000015", "ARROZ TIPO 1 5KG", "24,90", "10063021", "", "40");
    }

    /** Adds or changes a product of cnpjCpf's catalogue, stamped now. */
    public static synchronized void product(String cnpjCpf, int codigo, String cdProduto, String gtin, String descricao,
                                     String preco, String ncm, String cest, String estoque) {
        JsonObject upd = new JsonObject();
        upd.addProperty("IdEstabelecimento", 1);
        upd.addProperty("IdProduto", codigo);
        upd.addProperty("CdProduto", cdProduto);
        upd.addProperty("Gtin", gtin);
        upd.addProperty("Descricao", descricao);
        upd.addProperty("PrecoUnitario", preco);
        upd.addProperty("IdUnidadeProduto", 1);
        upd.addProperty("Ncm", ncm);
        upd.addProperty("DescricaoNcm", "");
        upd.addProperty("Cest", cest);
        upd.addProperty("TaxaIcms", "0");
        upd.addProperty("TaxaPis", "0");
        upd.addProperty("TaxaCofins", "0");
        upd.addProperty("TaxaIpi", "0");
        upd.addProperty("TaxaIssqn", "0");
        upd.addProperty("Cst", "102");
        upd.addProperty("CstPis", "49");
        upd.addProperty("CstCofins", "49");
        upd.addProperty("CdOrigem", "0");
        upd.addProperty("ExTipi", "");
        upd.addProperty("Status", "A");
        upd.addProperty("IdFavorito", 0);
        upd.addProperty("Favorito", false);
        upd.addProperty("QtdeEstoque", estoque);
        upd.addProperty("FundoCombatePobreza", 0);
        Product p = new Product();
        p.upd = upd;
        p.changed = now();
        catalogues.computeIfAbsent(cnpjCpf, k -> new LinkedHashMap<>()).put(codigo, p);
    }

    /** Marks a product of cnpjCpf's catalogue deleted, so the next sync tells the app to delete it. */
    public static synchronized void delete(String cnpjCpf, int codigo) {
        Product p = catalogues.getOrDefault(cnpjCpf, new HashMap<>()).get(codigo);
        if (p != null) {
            p.upd = null;
            p.changed = now();
        }
    }

    static synchronized StandInServer.Reply handle(StandInServer.Request r) {
        if (r.host.equals("www.produtos.example")) {
            if (r.path.equals("/api/product/updateestoque") && r.method.equals("PUT"))
                return updateEstoque(r);
            if (r.path.startsWith("/api/product/") && r.method.equals("GET"))
                return sync(r);
            return null;
        }
        if (r.path.startsWith("/api/backup/") && r.method.equals("POST")) {
            JsonObject post = JsonParser.parseString(r.text()).getAsJsonObject();
            return r.path.endsWith("/updatebackupstatus") ? status(post) : save(post);
        }
        return null;
    }

    private static StandInServer.Reply sync(StandInServer.Request r) {
        if (r.query.getOrDefault("token", "").isEmpty())
            return StandInServer.Reply.text(401, "Usuário não autenticado");
        String since = r.query.getOrDefault("ultimaSincronizacao", "");
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, Product> e : catalogues.getOrDefault(r.query.get("cnpjcpf"), new HashMap<>()).entrySet()) {
            Product p = e.getValue();
            // Timestamps compare as text: both are "yyyy-MM-dd HH:mm:ss" in GMT.
            if (p.changed.compareTo(since) < 0 || (p.upd == null && since.isEmpty()))
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("Codigo", e.getKey());
            if (p.upd != null)
                item.add("Upd", p.upd);
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("produtos", list);
        return StandInServer.Reply.json(200, reply.toString());
    }

    /** {"itensEstoque":[{"cdProduto","qtdeVendido"}],"cnpjcpf"}: takes what was sold off the stock. */
    private static StandInServer.Reply updateEstoque(StandInServer.Request r) {
        JsonObject body = JsonParser.parseString(r.text()).getAsJsonObject();
        if (!body.has("cnpjcpf") || !body.has("itensEstoque"))
            return StandInServer.Reply.text(400, "cnpjcpf e itensEstoque obrigatórios.");
        Map<Integer, Product> catalogue = catalogues.getOrDefault(body.get("cnpjcpf").getAsString(), new HashMap<>());
        for (JsonElement i : body.getAsJsonArray("itensEstoque")) {
            JsonObject item = i.getAsJsonObject();
            for (Product p : catalogue.values()) {
                if (p.upd != null && p.upd.get("CdProduto").getAsString().equals(item.get("cdProduto").getAsString())) {
                    BigDecimal stock = new BigDecimal(p.upd.get("QtdeEstoque").getAsString().replace(',', '.'));
                    stock = stock.subtract(item.get("qtdeVendido").getAsBigDecimal());
                    p.upd.addProperty("QtdeEstoque", stock.stripTrailingZeros().toPlainString());
                    p.changed = now();
                }
            }
        }
        return StandInServer.Reply.text(200, "true");
    }

    /** A part of a backup: backupId 0 opens a new backup, any other must be an open one of the same CNPJ/CPF. */
    private static StandInServer.Reply save(JsonObject post) {
        if (!post.has("token") || post.get("token").getAsString().isEmpty())
            return backupReply("Usuário não autenticado", 0);
        String cnpjCpf = post.get("cnpjCpf").getAsString();
        int id = post.get("backupId").getAsInt();
        Backup backup;
        if (id == 0) {
            backup = new Backup();
            backup.cnpjCpf = cnpjCpf;
            id = backups.size() + 1;
            backups.put(id, backup);
        } else {
            backup = backups.get(id);
            if (backup == null || backup.done || !backup.cnpjCpf.equals(cnpjCpf))
                return backupReply("Backup não encontrado", 0);
        }
        for (JsonElement row : post.getAsJsonArray("tabelas"))
            backup.rows.add(row.getAsJsonObject());
        return backupReply("OK", id);
    }

    private static StandInServer.Reply status(JsonObject post) {
        int id = post.get("backupId").getAsInt();
        Backup backup = backups.get(id);
        if (backup == null || backup.done || !"OK".equals(post.get("status").getAsString()))
            return backupReply("Backup não encontrado", 0);
        backup.done = true;
        return backupReply("OK", id);
    }

    private static StandInServer.Reply backupReply(String status, int id) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", status);
        reply.addProperty("BackupId", id);
        return StandInServer.Reply.json(200, reply.toString());
    }

    /** The rows of table in cnpjCpf's latest completed backup that holds that table. */
    public static synchronized List<JsonObject> latestRows(String cnpjCpf, String table) {
        List<JsonObject> rows = new ArrayList<>();
        for (Backup b : backups.values()) {
            if (!b.done || !b.cnpjCpf.equals(cnpjCpf))
                continue;
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject row : b.rows)
                if (row.has(table))
                    found.add(row.getAsJsonObject(table));
            if (!found.isEmpty())
                rows = found;
        }
        return rows;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }
}
