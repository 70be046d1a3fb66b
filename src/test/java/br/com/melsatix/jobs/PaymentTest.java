/*
 * Takes sales from the sale screen through the payment chooser to the customer screen. The pagto
 * helper reopens PagtoActivity with the extras the sale screen sent. dinheiro pays what is left in
 * cash. pagamentos prints the recorded payments of a sale, so the tests can compare them as a
 * single string. The tests cover a balance split across cheque, another card, Pix and cash with
 * change, a marketplace intermediary, and the four ways of identifying the customer, down to the
 * process screen.
 */
package br.com.melsatix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.IntermediadoresDB;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.CadastroChavePixActivity;
import br.com.melsatix.gui.ClienteActivity;
import br.com.melsatix.gui.ClienteCnpjCpfActivity;
import br.com.melsatix.gui.ClienteEstrangeiroActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.PagtoActivity;
import br.com.melsatix.gui.PagtoCarOutrosActivity;
import br.com.melsatix.gui.PagtoChqActivity;
import br.com.melsatix.gui.PagtoDinActivity;
import br.com.melsatix.gui.PagtoMarketplace;
import br.com.melsatix.gui.PagtoPixActivity;
import br.com.melsatix.gui.QrCodePixActivity;
import br.com.melsatix.gui.VendaActivity;

import static br.com.melsatix.jobs.EmissionTest.idVenda;
import static br.com.melsatix.jobs.EmissionTest.processo;
import static br.com.melsatix.jobs.SaleTest.result;
import static br.com.melsatix.jobs.SaleTest.venda;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppTest {

    private MainActivity main;

    @Before
    public void loja() {
        // Products are loaded after the main screen starts, and the config entry webview is set to
        // token before each test.
        main = start(MainActivity.class);
        Fixtures.produtos();
        config("webview", "token");
    }

    /**
     * "Pagar" on the sale screen: the payment chooser, opened with the extras the sale screen gave
     * DocActivity, which hands them on for an NFC-e (ID_VENDA and TOTAL_VENDA).
     */
    static PagtoActivity pagto(VendaActivity venda) {
        click(venda, R.id.btn_pagar);
        // getNextStartedActivity takes the intent the pay button sent. Its extras are copied to
        // open PagtoActivity directly.
        return start(PagtoActivity.class, new Intent().putExtras(shadowOf(venda).getNextStartedActivity().getExtras()));
    }

    /** The whole balance paid in cash, on the customer screen that payment leads to. */
    static ClienteActivity dinheiro(PagtoActivity pagto) {
        click(pagto, R.id.pagto_btn_dinheiro);
        PagtoDinActivity din = follow(pagto, PagtoDinActivity.class);
        // Continuing without typing a value pays whatever is left of the balance in cash.
        click(din, R.id.pagto_din_continuar);
        return follow(din, ClienteActivity.class);
    }

    /**
     * The payments of the sale {@code screen} handles, a line each: form, value and these attributes
     * (CAU authorisation, QNM NSU, CBD card brand, CAQ acquirer's CNPJ).
     */
    static String pagamentos(Activity screen, String... atributos) {
        // Columns are read by position: 0 is the payment id used for the attribute lookup, 1 the
        // form, 2 the value. A value prints as its stored number, so 5 prints as "5" and 13.40 as
        // "13.4".
        Cursor c = PagamentosDB.listarPagamentos(idVenda(screen));
        List<String> linhas = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder s = new StringBuilder(c.getString(1) + " " + c.getString(2));
            // A missing attribute is appended as the text null, as in "PIX 5 null null".
            for (String atributo : atributos) s.append(' ').append(PagamentosDB.obterAtributo(c.getInt(0), atributo));
            linhas.add(s.toString());
        }
        c.close();
        // Gives an empty string when the sale has no payments, which the check after the refused
        // cheque relies on.
        return String.join("\n", linhas);
    }

    @Test
    public void splitPayment() {
        PagtoActivity pagto = pagto(venda(main, "101", "102", "103"));
        int idVenda = idVenda(pagto);
        // The three products 101, 102 and 103 add up to a balance of 28,40.
        assertEquals("28,40", text(pagto, R.id.saldo_valor));

        click(pagto, R.id.pagto_btn_cheque);
        PagtoChqActivity chq = follow(pagto, PagtoChqActivity.class);
        type(chq, R.id.banco_valor, "001");
        type(chq, R.id.agencia_valor, "1234");
        type(chq, R.id.conta_valor, "56789");
        type(chq, R.id.cheque_valor, "850123");
        type(chq, R.id.item_valor, "30,00");                  // above the balance: refused
        click(chq, R.id.pagto_chq_continuar);
        assertEquals(chq.getString(R.string.valor_maior_saldo), ShadowToast.getTextOfLatestToast());
        // The refused cheque leaves no payment recorded.
        assertEquals("", pagamentos(chq, "QNM", "CAU"));
        type(chq, R.id.item_valor, "5,00");
        click(chq, R.id.pagto_chq_continuar);

        pagto = follow(chq, PagtoActivity.class);
        // The balance falls 5,00 per payment: 28,40, then 23,40 after the cheque, 18,40 after the
        // card, and 13,40 after Pix.
        assertEquals("23,40", text(pagto, R.id.saldo_valor));
        click(pagto, R.id.pagto_btn_outros_cartoes);
        PagtoCarOutrosActivity car = follow(pagto, PagtoCarOutrosActivity.class);
        type(car, R.id.item_valor, "5,00");
        type(car, R.id.ed_autorizacao, "4711");
        click(car, R.id.pagto_car_continuar);

        pagto = follow(car, PagtoActivity.class);
        click(pagto, R.id.pagto_btn_pix);
        PagtoPixActivity pix = follow(pagto, PagtoPixActivity.class);
        assertEquals(View.VISIBLE, pix.findViewById(R.id.div2_2).getVisibility());   // no key yet
        click(pix, R.id.cadastrar_chave);
        // A key is registered through CadastroChavePixActivity before Pix can take a value.
        result(pix, CadastroChavePixActivity.class, cadastro -> {
            type(cadastro, R.id.edtDescricaoChave, "Loja");
            type(cadastro, R.id.edtConteudoChave, "loja@example.com");
            click(cadastro, R.id.btnSalvar);
        });
        type(pix, R.id.item_valor, "5,00");
        click(pix, R.id.pagto_pix_continuar);
        QrCodePixActivity qr = follow(pix, QrCodePixActivity.class);
        // The QR code image is filled in asynchronously, so the test waits for its drawable before
        // confirming.
        waitFor(() -> ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable() != null);
        click(qr, R.id.btn_confirmar);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));

        pagto = follow(qr, PagtoActivity.class);
        assertEquals("13,40", text(pagto, R.id.saldo_valor));
        click(pagto, R.id.pagto_btn_dinheiro);
        PagtoDinActivity din = follow(pagto, PagtoDinActivity.class);
        type(din, R.id.item_valor, "20,00");
        // The change is the tendered amount minus the balance: 20,00 − 13,40 = 6,60.
        assertEquals(din.getString(R.string.troco) + "6,60", text(din, R.id.troco));
        click(din, R.id.pagto_din_continuar);

        ClienteActivity cliente = follow(din, ClienteActivity.class);
        assertEquals(idVenda, idVenda(cliente));
        // Cash is recorded as the balance it settles, 13.4, not the 20,00 tendered. The card
        // authorisation typed as 4711 comes back as CAU 004711, with QNM holding outros.
        assertEquals("CHQ 5 850123 null\nCRT 5 outros 004711\nPIX 5 null null\nDNR 13.4 null null", pagamentos(cliente, "QNM", "CAU"));
        assertEquals(0f, VendasDB.calcularSaldoPagar(idVenda), 0);
    }

    @Test
    public void marketplace() {
        PagtoActivity pagto = pagto(venda(main, "102"));
        int idVenda = idVenda(pagto);
        click(pagto, R.id.pagto_btn_marketplace);
        PagtoMarketplace mp = follow(pagto, PagtoMarketplace.class);
        type(mp, R.id.edt_cnpj_marketplace, "11444777000161");
        type(mp, R.id.edt_nome_usuario, "comprador01");
        click(mp, R.id.txt_continuar);

        follow(mp, ClienteActivity.class);
        // The marketplace payment is recorded as cash for the full 4.5 of product 102, and one
        // intermediary row is stored for the sale.
        assertEquals("DNR 4.5 null null", pagamentos(mp, "QNM", "CAU"));
        Cursor c = IntermediadoresDB.obterIntermediador(idVenda);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void customer() throws Exception {
        ClienteActivity cliente = dinheiro(pagto(venda(main, "101")));
        int semCliente = idVenda(cliente);
        click(cliente, R.id.btn_nao_informado);
        assertEquals(semCliente, idVenda(processo(cliente)));
        // With the customer not informed, the sale keeps idCliente 0.
        assertEquals(0, VendasDB.obter(semCliente).idCliente);

        cliente = dinheiro(pagto(venda(main, "102")));
        int comCpf = idVenda(cliente);
        click(cliente, R.id.btn_cpf);
        ClienteCnpjCpfActivity cpf = follow(cliente, ClienteCnpjCpfActivity.class);
        type(cpf, R.id.cliente_valor, "52998224726");             // wrong check digit
        assertFalse(cpf.findViewById(R.id.cliente_continuar).isEnabled());
        type(cpf, R.id.cliente_valor, "52998224725");
        // A valid CPF enables continue and is shown with its mask.
        assertEquals("529.982.247-25", text(cpf, R.id.cliente_valor));
        click(cpf, R.id.cliente_continuar);
        assertEquals(comCpf, idVenda(processo(cpf)));
        // Each customer is looked up by document plus a type code: F for the CPF, E for the
        // passport and J for the CNPJ.
        assertEquals(ClientesDB.obterPeloCNPJCPF("52998224725", 'F').idCliente, VendasDB.obter(comCpf).idCliente);

        cliente = dinheiro(pagto(venda(main, "103")));
        int estrangeiro = idVenda(cliente);
        click(cliente, R.id.btn_estrangeiro);
        ClienteEstrangeiroActivity passaporte = follow(cliente, ClienteEstrangeiroActivity.class);
        type(passaporte, R.id.cliente_valor, "FX123456");
        click(passaporte, R.id.cliente_continuar);
        assertEquals(estrangeiro, idVenda(processo(passaporte)));
        assertEquals(ClientesDB.obterPeloCNPJCPF("FX123456", 'E').idCliente, VendasDB.obter(estrangeiro).idCliente);

        Fixtures.emissor(main);                                     // the cadastro lookup goes out with the A1 certificate
        StandIns.start(main);
        cliente = dinheiro(pagto(venda(main, "101")));
        int comCnpj = idVenda(cliente);
        click(cliente, R.id.btn_cnpj);
        ClienteCnpjCpfActivity cnpj = follow(cliente, ClienteCnpjCpfActivity.class);
        type(cnpj, R.id.cliente_valor, "12345678000195");
        // The lookup fills in the company name before the customer is confirmed.
        click(cnpj, R.id.cliente_consultar);
        waitFor(() -> cnpj.getString(R.string.cliente_encontrado).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("CLIENTE EXEMPLO COMERCIO LTDA", text(cnpj, R.id.nome_cliente));
        click(cnpj, R.id.cliente_continuar);
        assertEquals(comCnpj, idVenda(processo(cnpj)));
        assertEquals(ClientesDB.obterPeloCNPJCPF("12345678000195", 'J').idCliente, VendasDB.obter(comCnpj).idCliente);
    }
}
