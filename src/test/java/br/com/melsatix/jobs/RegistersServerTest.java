/*
 * Checks the registers the app keeps in step with its servers: the product catalogue and its
 * stock, and the client list. Products are seeded into the ProdutosBackup catalogue under the
 * emitter's CNPJ, synced and searched, then changed on both sides and synced again to check
 * prices, deletions and the stock sent up. Clients are added by CNPJ or CPF through a lookup that
 * fills name, registration and city, edited through a CEP search, and restored from the emitter's
 * latest backup. The StandIns services are started before each test, and each check reads the
 * local tables through value().
 */
package br.com.melsatix.jobs;

import android.database.Cursor;
import android.widget.ListView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.gui.*;
import br.com.melsatix.util.Util;
import standin.ProdutosBackup;

import static br.com.melsatix.Fixtures.CNPJ;
import static br.com.melsatix.jobs.SetupServerTest.toast;
import static org.junit.Assert.*;

/** The registers kept on the servers: products sync and stock, clients through the SEFAZ cadastro and restore. */
public class RegistersServerTest extends AppTest {

    /**
     * Starts the StandIns services before each test so sync, lookup and backup calls have
     * something to answer them.
     */
    @Before
    public void standIns() throws Exception {
        StandIns.start(RuntimeEnvironment.getApplication());
    }

    @Test
    public void produtosSincronizadosPesquisadosEEstoqueEnviado() {
        // The catalogue under this CNPJ is removed first, so the sync sees only the three products
        // added here, with stock 30, 50 and 24.
        String cnpj = "11444777000161";                    // a catalogue of its own on the products server
        ProdutosBackup.catalogues.remove(cnpj);
        ProdutosBackup.product(cnpj, 1, "0101", "7890000001014", "CAFE TORRADO 500G", "15,90", "09012100", "", "30");
        ProdutosBackup.product(cnpj, 2, "0102", "7890000001021", "ACUCAR CRISTAL 1KG", "4,50", "17019900", "", "50");
        ProdutosBackup.product(cnpj, 3, "0103", "7890000001038", "LEITE INTEGRAL 1L", "5,20", "04012010", "", "24");
        MainActivity main = start(MainActivity.class);
        // The emitter's CNPJ is set to the catalogue's, so opening the product list syncs exactly
        // those products.
        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, "MERCADO EXEMPLO LTDA", cnpj);
        config("webview", "token-portal");
        click(main, R.id.produtos);
        ProdutosActivity produtos = follow(main, ProdutosActivity.class);
        waitFor(() -> "3".equals(text(produtos, R.id.itens_total)));
        assertEquals(string(R.string.produtos_sincronizados), toast());
        // Search matches the lowercase "acucar" against the description, and the EAN
        // "7890000001014" finds the coffee.
        type(produtos, R.id.pesquisa, "acucar");
        assertEquals("1", text(produtos, R.id.itens_total));
        type(produtos, R.id.pesquisa, "7890000001014");
        assertEquals("1", text(produtos, R.id.itens_total));
        Cursor found = (Cursor) ((ListView) produtos.findViewById(R.id.list)).getItemAtPosition(0);
        assertEquals("CAFE TORRADO 500G", found.getString(found.getColumnIndex("DESCRICAO")));
        // The search is cleared so later counts cover the whole list.
        type(produtos, R.id.pesquisa, "");

        // Two coffees sold here; on the portal the sugar's price changed and the milk was deleted.
        ProdutosDB.alterarQtdeEstoque("0101", 28);
        // The sugar's price goes from 4,50 to 4,99 and product 3 is deleted on the server, so the
        // next sync leaves two products.
        ProdutosBackup.product(cnpj, 2, "0102", "7890000001021", "ACUCAR CRISTAL 1KG", "4,99", "17019900", "", "50");
        ProdutosBackup.delete(cnpj, 3);
        click(produtos, R.id.titlebar_sync);
        waitFor(() -> "2".equals(text(produtos, R.id.itens_total)));
        // The local stock of 28 for the coffee must have been sent up in the catalogue entry's upd
        // object.
        assertEquals("28", ProdutosBackup.catalogues.get(cnpj).get(1).upd.get("QtdeEstoque").getAsString());
        // Rows come out ordered by code: the coffee keeps 15.9 with stock and previous stock both
        // 28, the sugar takes 4.99 with 50 and 50, and the milk is gone.
        assertEquals("0101|15.9|28.0|28.0,0102|4.99|50.0|50.0", value("SELECT GROUP_CONCAT(CD_PRODUTO||'|'||ROUND(PRECO_UNITARIO,2)"
                + "||'|'||QTDE_ESTOQUE||'|'||QTDE_ESTOQUE_ANTERIOR) FROM (SELECT * FROM PRODUTOS ORDER BY CD_PRODUTO)"));

        // The synced coffee's price edited on its form: its stock stays.
        type(produtos, R.id.pesquisa, "CAFE");
        item(produtos.findViewById(R.id.list), 0);
        ProdutoCadastroActivity cad = follow(produtos, ProdutoCadastroActivity.class);
        type(cad, R.id.preco_unitario_edit, "16.5");
        click(cad, R.id.btn_salvar);
        // Saving the form changes only the price to 16.5; the stock stays 28.
        assertEquals("16.5|28.0", value("SELECT PRECO_UNITARIO||'|'||QTDE_ESTOQUE FROM PRODUTOS WHERE CD_PRODUTO='0101'"));
    }

    /**
     * Adds clients by document, edits an address by CEP and restores clients from a backup.
     */
    @Test
    public void clientesPorCnpjECpfNaSefazCepERestauracao() throws Exception {
        MainActivity main = start(MainActivity.class);
        Fixtures.emissor(main);                            // the cadastro query goes out with the emitter's certificate
        click(main, R.id.clientes);
        ClientesActivity clientes = follow(main, ClientesActivity.class);
        // The 5-digit entry is rejected with a toast and its dialog dismissed; the 14-digit CNPJ
        // and the 11-digit CPF are each added after the lookup answers.
        for (String doc : new String[]{"12345", "12345678000195", "11144477735"}) {
            click(clientes, R.id.btn_novo);
            reply(R.id.dialog_edit_desc, doc, R.id.dialog_btn_ok);
            if (doc.length() == 5) {
                assertEquals(string(R.string.cliente_deve_possuir), toast());
                ShadowDialog.getLatestDialog().dismiss();
            } else {
                waitFor(() -> string(R.string.cliente_adicionado).equals(toast()));
                // The toast is reset so the next wait cannot match the previous client's toast.
                ShadowToast.reset();
            }
        }
        assertEquals("2", text(clientes, R.id.itens_total));
        // The CNPJ gives type J and the CPF type F, each with its name, state registration and
        // city filled in by the lookup.
        assertEquals("J|CLIENTE EXEMPLO COMERCIO LTDA|111222333444|São Paulo,F|JOSE DA SILVA|110042491110|São Paulo",
                value("SELECT GROUP_CONCAT(TIPO_PESSOA||'|'||CL.NOME||'|'||INSCR_ESTADUAL||'|'||C.NOME) FROM CLIENTES CL "
                        + "JOIN CIDADES C ON CL.ID_CIDADE=C.ID_CIDADE"));

        type(clientes, R.id.pesquisa, "JOSE");
        assertEquals("1", text(clientes, R.id.itens_total));
        item(clientes.findViewById(R.id.list), 0);
        ClienteCadastroActivity cad = follow(clientes, ClienteCadastroActivity.class);
        // The CEP search fills street, district and city; only the number is typed before saving.
        type(cad, R.id.cep_edit, "90010000");
        click(cad, R.id.btn_search_cep);
        waitFor(() -> string(R.string.endereco_atualizado).equals(toast()));
        type(cad, R.id.numero_edit, "77");
        click(cad, R.id.btn_salvar);
        assertTrue(cad.isFinishing());
        assertEquals("Rua dos Andradas|77|Centro Histórico|90010000|Porto Alegre", value("SELECT LOGRADOURO||'|'||NUMERO||'|'||"
                + "BAIRRO||'|'||CEP||'|'||C.NOME FROM CLIENTES CL JOIN CIDADES C ON CL.ID_CIDADE=C.ID_CIDADE WHERE CNPJCPF='11144477735'"));

        // The clients of the emitter's latest backup come back from the server.
        ProdutosBackup.Backup backup = new ProdutosBackup.Backup();
        backup.cnpjCpf = CNPJ;
        backup.done = true;
        JsonObject semCidade = new JsonObject();          // saved as the app saves a CPF the SEFAZ does not know
        semCidade.addProperty("NOME", "");
        semCidade.addProperty("CNPJCPF", "39053344705");
        semCidade.addProperty("TIPO_PESSOA", "F");
        semCidade.addProperty("CD_SITUACAO_CLIENTE", "ATV");
        // An explicit JSON null, so the restore must keep the client with no city.
        semCidade.add("ID_CIDADE", JsonNull.INSTANCE);
        JsonObject primeiro = new JsonObject();
        primeiro.add("BACKUPS_CLIENTES", semCidade);
        backup.rows.add(primeiro);
        JsonObject cliente = new JsonObject();
        cliente.addProperty("NOME", "MARIA DA SILVA");
        cliente.addProperty("CNPJCPF", "52998224725");
        cliente.addProperty("TIPO_PESSOA", "F");
        cliente.addProperty("CD_SITUACAO_CLIENTE", "ATV");
        // The city id is read from the local CIDADES table by IBGE code, so the restored client
        // joins to a real city.
        cliente.addProperty("ID_CIDADE", value("SELECT ID_CIDADE FROM CIDADES WHERE CD_IBGE='3304557'"));
        JsonObject row = new JsonObject();
        row.add("BACKUPS_CLIENTES", cliente);
        backup.rows.add(row);
        // The key size + 1 adds the backup without replacing any existing one.
        ProdutosBackup.backups.put(ProdutosBackup.backups.size() + 1, backup);
        config("webview", "token-portal");
        type(clientes, R.id.pesquisa, "");
        click(clientes, R.id.titlebar_sync);
        // The two clients added earlier plus the two restored make four.
        waitFor(() -> "4".equals(text(clientes, R.id.itens_total)));
        assertEquals(string(R.string.clientes_sincronizados), toast());
        assertNull(value("SELECT ID_CIDADE FROM CLIENTES WHERE CNPJCPF='39053344705'"));
        assertEquals("MARIA DA SILVA|Rio de Janeiro", value("SELECT CL.NOME||'|'||C.NOME FROM CLIENTES CL "
                + "JOIN CIDADES C ON CL.ID_CIDADE=C.ID_CIDADE WHERE CNPJCPF='52998224725'"));
    }
}
