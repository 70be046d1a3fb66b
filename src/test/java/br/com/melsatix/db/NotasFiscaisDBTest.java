/*
 * Checks NotasFiscaisDB against a freshly created database. Generating a note for a sale is
 * expected to return the same id when repeated, with its number taken from the model's counter.
 * Service addresses are expected to follow the issuer's state and the current environment. Before
 * each test, every DB class's static handle is pointed at one writable connection so that their
 * calls share it. After each test, the static environment flag is put back to production, because
 * the second test changes it.
 */
package br.com.melsatix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notes and SEFAZ addresses on the seeded database, through NotasFiscaisDB as the sale flow calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotasFiscaisDBTest {

	@Before
	public void abrir() {
		// Each test builds a new helper. The chained assignment below hands this one connection to
		// all five DB classes, which read it through a static field.
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		NotasFiscaisDB.db = VendasDB.db = EmissoresDB.db = EnderecosDB.db = ConfiguracoesDB.db = db;
	}

	@After
	public void restaurarAmbiente() {
		// tipoAmbiente is static, so without this reset a test that leaves homologation set would
		// leak it into later tests.
		NotasFiscaisDB.tipoAmbiente = NotasFiscaisDB.AMBIENTE_PRODUCAO;
	}

	private String campo(Cursor c, String coluna) {
		return c.getString(c.getColumnIndex(coluna));
	}

	@Test
	public void notaGeradaNumeradaEReaproveitada() {
		int idEmpresa = Integer.parseInt(ConfiguracoesDB.obter("geral.empresaEmissora"));
		int idVenda = VendasDB.cadastrar(idEmpresa, 0);
		int idNota = NotasFiscaisDB.gerar(idVenda, "NFCE", NotasFiscaisDB.EMISSAO_NORMAL);
		// A second call for the same sale and model returns the existing note's id instead of
		// inserting another note.
		assertEquals(idNota, NotasFiscaisDB.gerar(idVenda, "NFCE", NotasFiscaisDB.EMISSAO_NORMAL));

		Cursor c = NotasFiscaisDB.obter(idNota);
		assertTrue(c.moveToFirst());
		assertEquals("65", campo(c, "MODELO"));
		assertEquals("1", campo(c, "SERIE"));
		assertEquals("1", campo(c, "NUMERO"));
		assertEquals("1", campo(c, "TP_EMISSAO"));
		c.close();

		// gerar numbers the note from the current counter, so advancing the counter first is what
		// gives the next sale's note the number 2.
		NotasFiscaisDB.incrementarNumero("NFCE");
		int idNota2 = NotasFiscaisDB.gerar(VendasDB.cadastrar(idEmpresa, 0), "NFCE", NotasFiscaisDB.EMISSAO_NORMAL);
		assertNotEquals(idNota, idNota2);
		c = NotasFiscaisDB.obter(idNota2);
		assertTrue(c.moveToFirst());
		assertEquals("2", campo(c, "NUMERO"));
		c.close();
	}

	@Test
	public void enderecoDoServicoSegueUfDoEmissorEAmbiente() {
		NotasFiscaisDB.tipoAmbiente = NotasFiscaisDB.AMBIENTE_HOMOLOGACAO;
		Cursor c = NotasFiscaisDB.obterEnderecoServico("AUT", "NFCE");
		assertTrue(c.moveToFirst());
		assertEquals("nfce-homologacao.svrs.rs.gov.br", campo(c, "HOST"));
		assertEquals(443, c.getInt(c.getColumnIndex("PORTA")));
		assertEquals("/ws/NfeAutorizacao/NFeAutorizacao4.asmx", campo(c, "CAMINHO"));
		assertEquals("4.00", campo(c, "VERSAO"));
		// The state comes from the seeded issuer's city; moving the issuer to an SP city below
		// changes the host that is chosen.
		assertEquals("AC", campo(c, "UF"));
		assertEquals("12", campo(c, "CD_IBGE"));
		c.close();

		Cursor cidade = EnderecosDB.listarCidadePorUf("SP");
		assertTrue(cidade.moveToFirst());
		// Moves issuer 1 to the first city listed for SP, so the following lookups resolve through
		// that state.
		EmissoresDB.atualizarCidade(1, cidade.getInt(cidade.getColumnIndex("_id")));
		cidade.close();
		NotasFiscaisDB.tipoAmbiente = NotasFiscaisDB.AMBIENTE_PRODUCAO;
		c = NotasFiscaisDB.obterEnderecoServico("AUT", "NFE");
		assertTrue(c.moveToFirst());
		assertEquals("nfe.fazenda.sp.gov.br", campo(c, "HOST"));
		c.close();
		// The overload with no model yields the QR-code address, and its host and path joined
		// together form the whole URL prefix.
		c = NotasFiscaisDB.obterEnderecoServico("QRCODE");
		assertTrue(c.moveToFirst());
		assertEquals("https://www.nfce.fazenda.sp.gov.br/qrcode?", campo(c, "HOST") + campo(c, "CAMINHO"));
		c.close();
	}
}
