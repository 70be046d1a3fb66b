/*
 * Exercises the db classes against the database DbHelper creates. abrir opens it, points the
 * static db field of each class at it, and reads the seeded emitter id from configuration. The
 * tests then check the seeded emitter row, that a key saved twice keeps its last value, that a
 * registered product lists with its unit description and tax columns, and that a sale with one
 * item and one payment gets its total, discount and balance.
 */
package br.com.melsatix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The seeded database as the app opens it (ActivityDefault.onCreate), used through the db classes.
 */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	private int idEmpresa;

	@Before
	public void abrir() {
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Each class below reads its own static db field, so all of them must be set before any
		// call.
		VendasDB.db = PagamentosDB.db = ProdutosDB.db = ConfiguracoesDB.db = EmissoresDB.db = db;
		idEmpresa = Integer.parseInt(ConfiguracoesDB.obter("geral.empresaEmissora"));
	}

	private int cadastrarCafe() {
		return ProdutosDB.cadastrar("001", "7891000100103", "CAFE 500G", 10f, 1, "09012100", null,
				18f, 0f, 0f, 0f, 0f, "00", "01", "01", "0", null, null, 0, 5f);
	}

	@Test
	public void emissorSemeadoAindaNaoConfigurado() {
		Cursor c = EmissoresDB.obter(idEmpresa);
		assertTrue(c.moveToFirst());
		assertEquals("", c.getString(c.getColumnIndex("CNPJCPF")));
		assertEquals("", c.getString(c.getColumnIndex("NOME_FANTASIA")));
		assertTrue(c.isNull(c.getColumnIndex("CSC_TOKEN")));
		assertEquals("AC", c.getString(c.getColumnIndex("UF")));
		c.close();
	}

	@Test
	public void configuracaoSalvaELida() {
		ConfiguracoesDB.salvar("cfop.padrao", "5102");
		// The second save of the same key must replace the first value.
		ConfiguracoesDB.salvar("cfop.padrao", "5405");
		assertEquals("5405", ConfiguracoesDB.obter("cfop.padrao"));
	}

	@Test
	public void produtoSalvoEListado() {
		int idProduto = cadastrarCafe();
		Cursor c = ProdutosDB.listar("CAFE");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(idProduto, c.getInt(c.getColumnIndex("_id")));
		assertEquals("Unidade", c.getString(c.getColumnIndex("UN_DESCRICAO")));
		assertEquals("09012100", c.getString(c.getColumnIndex("NCM")));
		assertEquals("00", c.getString(c.getColumnIndex("CST")));
		assertEquals("0", c.getString(c.getColumnIndex("FCP")));
		c.close();
	}

	@Test
	public void vendaComItemEPagamento() {
		VendasDB.VendaItem item = new VendasDB.VendaItem();
		item.idProduto = cadastrarCafe();
		item.descricao = "CAFE 500G";
		item.cdProduto = "001";
		item.qtde = 2;
		item.precoUnitario = 10f;
		// A line total of 18 against 2 × 10 = 20; the test expects the sale to show 20 as its
		// total and the difference of 2 as discount.
		item.valorTotal = 18f;
		int idVenda = VendasDB.cadastrar(idEmpresa, 0);
		VendasDB.adicionarItem(idVenda, item);
		int idPagamento = PagamentosDB.pagar(idVenda, PagamentosDB.DINHEIRO, 18f);

		VendasDB.Venda venda = VendasDB.obter(idVenda);
		assertEquals("PRE", venda.status);
		assertEquals(1, venda.itens.size());
		assertEquals("UN", venda.itens.get(0).unidade);
		assertEquals(20f, venda.valorTotal, 0.001f);
		assertEquals(2f, venda.desconto, 0.001f);
		// A due amount of 20 − 2 = 18 minus the 18 paid leaves a balance of 0.
		assertEquals(0f, VendasDB.calcularSaldoPagar(idVenda), 0.001f);

		Cursor c = PagamentosDB.listarPagamentos(idVenda);
		assertTrue(c.moveToFirst());
		assertEquals(idPagamento, c.getInt(c.getColumnIndex("_id")));
		assertEquals("Dinheiro", c.getString(c.getColumnIndex("FP_DESCRICAO")));
		c.close();
	}
}
