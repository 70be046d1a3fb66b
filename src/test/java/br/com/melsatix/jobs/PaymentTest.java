package br.com.melsatix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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
import br.com.melsatix.gui.ProcessoActivity;
import br.com.melsatix.gui.QrCodePixActivity;
import br.com.melsatix.gui.VendaActivity;

import static br.com.melsatix.jobs.SaleTest.press;
import static br.com.melsatix.jobs.SaleTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppTest {

    private MainActivity main;

    /**
     * Sells the products of these codes from the main screen and opens the payment chooser with
     * the extras DocActivity hands on for an NFC-e (ID_VENDA and TOTAL_VENDA as VendaActivity gave them).
     */
    private PagtoActivity pagto(String... codigos) {
        if (main == null) {
            main = start(MainActivity.class);
            SaleTest.produtos();
            config("webview", "token");
        }
        press(main, R.id.btn_venda);
        VendaActivity venda = follow(main, VendaActivity.class);
        for (String codigo : codigos) {
            type(venda, R.id.cod_produto, codigo);
            press(venda, R.id.add_produto);
        }
        press(venda, R.id.btn_pagar);
        Intent doc = shadowOf(venda).getNextStartedActivity();
        return start(PagtoActivity.class, new Intent().putExtras(doc.getExtras()));
    }

    /** A sale of this code paid in cash, on the customer screen that payment leads to. */
    private ClienteActivity pago(String codigo) {
        PagtoActivity pagto = pagto(codigo);
        press(pagto, R.id.pagto_btn_dinheiro);
        PagtoDinActivity din = follow(pagto, PagtoDinActivity.class);
        press(din, R.id.pagto_din_continuar);
        return follow(din, ClienteActivity.class);
    }

    /** Checks that {@code from} handed the sale to ProcessoActivity, starts it and lets the emission (J22) run to its end. */
    private static void processo(Activity from, int idVenda) {
        ProcessoActivity processo = follow(from, ProcessoActivity.class);
        assertEquals(idVenda, processo.getIntent().getIntExtra("ID_VENDA", 0));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return shadowOf(processo).peekNextStartedActivity() != null;
        });
    }

    private static int idVenda(Activity screen) {
        return screen.getIntent().getIntExtra("ID_VENDA", 0);
    }

    /** The sale's payments as "form value nsu/qnm authorisation" lines. */
    private static String pagamentos(int idVenda) {
        Cursor c = PagamentosDB.listarPagamentos(idVenda);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext())
            s.append(c.getString(c.getColumnIndex("TP_FORMA_PAGAMENTO"))).append(' ')
                    .append(c.getString(c.getColumnIndex("VALOR"))).append(' ')
                    .append(c.getString(c.getColumnIndex("NSU"))).append(' ')
                    .append(c.getString(c.getColumnIndex("AUTORIZACAO"))).append('\n');
        c.close();
        return s.toString();
    }

    @Test
    public void splitPayment() {
        PagtoActivity pagto = pagto("101", "102", "103");
        int idVenda = idVenda(pagto);
        assertEquals("28,40", text(pagto, R.id.saldo_valor));

        press(pagto, R.id.pagto_btn_cheque);
        PagtoChqActivity chq = follow(pagto, PagtoChqActivity.class);
        type(chq, R.id.banco_valor, "001");
        type(chq, R.id.agencia_valor, "1234");
        type(chq, R.id.conta_valor, "56789");
        type(chq, R.id.cheque_valor, "850123");
        type(chq, R.id.item_valor, "30,00");                  // above the balance: refused
        press(chq, R.id.pagto_chq_continuar);
        assertEquals(chq.getString(R.string.valor_maior_saldo), ShadowToast.getTextOfLatestToast());
        assertEquals("", pagamentos(idVenda));
        type(chq, R.id.item_valor, "5,00");
        press(chq, R.id.pagto_chq_continuar);

        pagto = follow(chq, PagtoActivity.class);
        assertEquals("23,40", text(pagto, R.id.saldo_valor));
        press(pagto, R.id.pagto_btn_outros_cartoes);
        PagtoCarOutrosActivity car = follow(pagto, PagtoCarOutrosActivity.class);
        type(car, R.id.item_valor, "5,00");
        type(car, R.id.ed_autorizacao, "4711");
        press(car, R.id.pagto_car_continuar);

        pagto = follow(car, PagtoActivity.class);
        press(pagto, R.id.pagto_btn_pix);
        PagtoPixActivity pix = follow(pagto, PagtoPixActivity.class);
        assertEquals(View.VISIBLE, pix.findViewById(R.id.div2_2).getVisibility());   // no key yet
        press(pix, R.id.cadastrar_chave);
        result(pix, CadastroChavePixActivity.class, cadastro -> {
            type(cadastro, R.id.edtDescricaoChave, "Loja");
            type(cadastro, R.id.edtConteudoChave, "loja@example.com");
            press(cadastro, R.id.btnSalvar);
        });
        type(pix, R.id.item_valor, "5,00");
        press(pix, R.id.pagto_pix_continuar);
        QrCodePixActivity qr = follow(pix, QrCodePixActivity.class);
        waitFor(() -> ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable() != null);
        press(qr, R.id.btn_confirmar);
        press(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));

        pagto = follow(qr, PagtoActivity.class);
        assertEquals("13,40", text(pagto, R.id.saldo_valor));
        press(pagto, R.id.pagto_btn_dinheiro);
        PagtoDinActivity din = follow(pagto, PagtoDinActivity.class);
        type(din, R.id.item_valor, "20,00");
        assertEquals(din.getString(R.string.troco) + "6,60", text(din, R.id.troco));
        press(din, R.id.pagto_din_continuar);

        ClienteActivity cliente = follow(din, ClienteActivity.class);
        assertEquals(idVenda, idVenda(cliente));
        assertEquals("CHQ 5 850123 null\nCRT 5 outros 004711\nPIX 5 null null\nDNR 13.4 null null\n", pagamentos(idVenda));
        assertEquals(0f, VendasDB.calcularSaldoPagar(idVenda), 0);
    }

    @Test
    public void marketplace() {
        PagtoActivity pagto = pagto("102");
        int idVenda = idVenda(pagto);
        press(pagto, R.id.pagto_btn_marketplace);
        PagtoMarketplace mp = follow(pagto, PagtoMarketplace.class);
        type(mp, R.id.edt_cnpj_marketplace, "11444777000161");
        type(mp, R.id.edt_nome_usuario, "comprador01");
        press(mp, R.id.txt_continuar);

        follow(mp, ClienteActivity.class);
        assertEquals("DNR 4.5 null null\n", pagamentos(idVenda));
        Cursor c = IntermediadoresDB.obterIntermediador(idVenda);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void customer() throws Exception {
        ClienteActivity cliente = pago("101");
        int semCliente = idVenda(cliente);
        press(cliente, R.id.btn_nao_informado);
        processo(cliente, semCliente);
        assertEquals(0, VendasDB.obter(semCliente).idCliente);

        cliente = pago("102");
        int comCpf = idVenda(cliente);
        press(cliente, R.id.btn_cpf);
        ClienteCnpjCpfActivity cpf = follow(cliente, ClienteCnpjCpfActivity.class);
        type(cpf, R.id.cliente_valor, "52998224726");             // wrong check digit
        assertFalse(cpf.findViewById(R.id.cliente_continuar).isEnabled());
        type(cpf, R.id.cliente_valor, "52998224725");
        assertEquals("529.982.247-25", text(cpf, R.id.cliente_valor));
        press(cpf, R.id.cliente_continuar);
        processo(cpf, comCpf);
        assertEquals(ClientesDB.obterPeloCNPJCPF("52998224725", 'F').idCliente, VendasDB.obter(comCpf).idCliente);

        cliente = pago("103");
        int estrangeiro = idVenda(cliente);
        press(cliente, R.id.btn_estrangeiro);
        ClienteEstrangeiroActivity passaporte = follow(cliente, ClienteEstrangeiroActivity.class);
        type(passaporte, R.id.cliente_valor, "FX123456");
        press(passaporte, R.id.cliente_continuar);
        processo(passaporte, estrangeiro);
        assertEquals(ClientesDB.obterPeloCNPJCPF("FX123456", 'E').idCliente, VendasDB.obter(estrangeiro).idCliente);

        Fixtures.emissor(main);                                     // the cadastro lookup goes out with the A1 certificate
        StandIns.start(main);
        cliente = pago("101");
        int comCnpj = idVenda(cliente);
        press(cliente, R.id.btn_cnpj);
        ClienteCnpjCpfActivity cnpj = follow(cliente, ClienteCnpjCpfActivity.class);
        type(cnpj, R.id.cliente_valor, "12345678000195");
        press(cnpj, R.id.cliente_consultar);
        waitFor(() -> cnpj.getString(R.string.cliente_encontrado).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("CLIENTE EXEMPLO COMERCIO LTDA", text(cnpj, R.id.nome_cliente));
        press(cnpj, R.id.cliente_continuar);
        processo(cnpj, comCnpj);
        assertEquals(ClientesDB.obterPeloCNPJCPF("12345678000195", 'J').idCliente, VendasDB.obter(comCnpj).idCliente);
    }
}
