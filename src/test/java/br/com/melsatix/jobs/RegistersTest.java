/*
 * Drives the product and PIX key registers through their screens the way a user would, and checks
 * the results both in the database (through SQL) and in the on-screen counters. Each test starts
 * at MainActivity and reaches every later screen with follow, which takes the activity the
 * previous screen started. So screens must be followed in the order the app starts them. Removals
 * pass through a confirmation dialog, answered with reply. The PIX form returns to its list
 * through back, and the list's total is read only after that.
 */
package br.com.melsatix.jobs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.gui.*;

import static br.com.melsatix.jobs.SetupTest.back;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Local registers: products and PIX keys. */
public class RegistersTest extends AppTest {

    @Test
    public void produtoCadastradoAlteradoERemovido() {
        // The database starts with no products, so the first query below finds nothing until a
        // save succeeds.
        MainActivity main = start(MainActivity.class);
        click(main, R.id.produtos);
        ProdutosActivity produtos = follow(main, ProdutosActivity.class);
        // Taking this pending intent off the queue lets the next follow pick up the product form
        // rather than the login.
        shadowOf(produtos).getNextStartedActivity(); // the portal login its sync asks for
        click(produtos, R.id.btn_novo);
        ProdutoCadastroActivity cad = follow(produtos, ProdutoCadastroActivity.class);
        type(cad, R.id.codigo_interno_edit, "789");
        type(cad, R.id.ncm_edit, "09012100");
        type(cad, R.id.preco_unitario_edit, "7.5");
        // At this point the description is still empty. The save must show the fill-fields toast
        // and write no row, which the two asserts below check.
        click(cad, R.id.btn_salvar);
        assertEquals(cad.getString(R.string.preencha_campos), ShadowToast.getTextOfLatestToast());
        assertNull(value("SELECT ID_PRODUTO FROM PRODUTOS"));
        type(cad, R.id.descricao_edit, "Cafe torrado");
        click(cad, R.id.btn_salvar);
        // One SQL value joins code, description, price and NCM with '|'. A single assert therefore
        // shows that each typed field reached its own column, with the price read back as 7.5.
        assertEquals("789|Cafe torrado|7.5|09012100", value("SELECT CD_PRODUTO||'|'||DESCRICAO||'|'||PRECO_UNITARIO||'|'||NCM FROM PRODUTOS"));
        // Only a save that passes the check closes the form; the failed attempt above left it
        // open.
        assertTrue(cad.isFinishing());

        // The search narrows the list, so row 0 is the product just saved.
        type(produtos, R.id.pesquisa, "Cafe");
        item(produtos.findViewById(R.id.list), 0);
        cad = follow(produtos, ProdutoCadastroActivity.class);
        assertEquals("Cafe torrado", text(cad, R.id.descricao_edit));
        type(cad, R.id.preco_unitario_edit, "8.25");
        click(cad, R.id.btn_salvar);
        // A count of 1 together with a top price of 8.25 shows the edit rewrote the existing row
        // instead of inserting a second one.
        assertEquals("1|8.25", value("SELECT COUNT(*)||'|'||MAX(PRECO_UNITARIO) FROM PRODUTOS"));

        item(produtos.findViewById(R.id.list), 0);
        cad = follow(produtos, ProdutoCadastroActivity.class);
        click(cad, R.id.btn_remover);
        // A field id of 0 with null text types nothing; only the dialog's OK button is pressed,
        // which confirms the removal.
        reply(0, null, R.id.dialog_btn_ok);
        assertEquals("0", value("SELECT COUNT(*) FROM PRODUTOS"));
    }

    /** Remove deletes the product on screen, also when its code and description each find two products. */
    @Test
    public void produtoCarregadoERemovido() {
        MainActivity main = start(MainActivity.class);
        // Codes "78" and "789" share a prefix, and both descriptions contain "Cafe", so each
        // lookup below can match more than one product.
        Fixtures.produto(1, "78", "7891000100103", "Cafe", 5f, false);
        Fixtures.produto(2, "789", "7894900011517", "Cafe torrado", 7.5f, false);
        click(main, R.id.produtos);
        ProdutosActivity produtos = follow(main, ProdutosActivity.class);
        shadowOf(produtos).getNextStartedActivity(); // the portal login its sync asks for
        click(produtos, R.id.btn_novo);
        ProdutoCadastroActivity cad = follow(produtos, ProdutoCadastroActivity.class);
        type(cad, R.id.codigo_interno_edit, "789");          // one match: Cafe torrado
        type(cad, R.id.descricao_edit, "Cafe");              // two matches
        item(cad.findViewById(R.id.list_descricao), 0);      // Cafe loaded: "78" and "Cafe" find two each
        assertEquals("78", text(cad, R.id.codigo_interno_edit));
        click(cad, R.id.btn_remover);
        reply(0, null, R.id.dialog_btn_ok);
        // Only "789" is left, so the removal deleted the product shown on screen (code 78) and not
        // the other match.
        assertEquals("789", value("SELECT GROUP_CONCAT(CD_PRODUTO) FROM PRODUTOS"));
    }

    @Test
    public void chavePixAdicionadaEditadaERemovida() {
        // The PIX register starts empty, so the first saved key is the only list row.
        MainActivity main = start(MainActivity.class);
        click(main, R.id.chavesPix);
        ChavesPixActivity chaves = follow(main, ChavesPixActivity.class);
        click(chaves, R.id.btnNova);
        CadastroChavePixActivity cad = follow(chaves, CadastroChavePixActivity.class);
        type(cad, R.id.edtDescricaoChave, "Loja");
        type(cad, R.id.edtConteudoChave, "loja@example.com");
        click(cad, R.id.btnSalvar);
        // The form's intent goes back to the list, which refreshes its counter before it is read.
        back(chaves, cad.getIntent());
        assertEquals("1", text(chaves, R.id.itens_total));

        item(chaves.findViewById(R.id.list), 0);
        cad = follow(chaves, CadastroChavePixActivity.class);
        assertEquals("loja@example.com", text(cad, R.id.edtConteudoChave));
        // The content field is rewritten on the reopened form; the description stays as it was.
        type(cad, R.id.edtConteudoChave, "+5511999990000");
        click(cad, R.id.btnSalvar);
        // A single value with the new content shows the edit updated the stored key and did not
        // add another.
        assertEquals("Loja|+5511999990000", value("SELECT DESCRICAO||'|'||CONTEUDO FROM CHAVES_PIX"));

        item(chaves.findViewById(R.id.list), 0);
        cad = follow(chaves, CadastroChavePixActivity.class);
        click(cad, R.id.btnRemover);
        reply(0, null, R.id.dialog_btn_ok);
        // After the confirmed removal the list is refreshed through back, and its total falls to
        // 0.
        back(chaves, cad.getIntent());
        assertEquals("0", text(chaves, R.id.itens_total));
    }
}
