/*
 * Runs the NFC-e notes screens from the main screen, with emissions answered by the Sefaz class,
 * whose notes map is keyed by access key and holds the authorisation and cancellation protocols.
 * The emitir helper registers and fully pays a one-product cash sale, then emits it through the
 * customer and process screens. abrir opens a note from the list. The tests cover date and status
 * filters with zip export by share or SMTP, the DANFE view with print and send, cancellation
 * behind the owner password followed by a refund, and a cancellation the server rejects, which
 * leaves the note and sale unchanged.
 */
package br.com.melsatix.jobs;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.StandIns;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.ClienteActivity;
import br.com.melsatix.gui.EstornoActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.NotaActivity;
import br.com.melsatix.gui.NotasActivity;
import br.com.melsatix.gui.ProcessoActivity;
import br.com.melsatix.gui.Venda;
import br.com.melsatix.util.Util;
import standin.Sefaz;

import static br.com.melsatix.jobs.EmissionTest.nota;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The notes list, one note's screen and its cancellation, against the SEFAZ stand-in. */
public class NotesTest extends AppTest {

    /**
     * Rebuilt before each test by Fixtures.loja. abrir starts from this screen.
     */
    MainActivity main;

    @Before
    public void emissor() throws Exception {
        main = Fixtures.loja();
    }

    /**
     * A cash sale of one product and its NFC-e, emitted as the app does once the sale is paid:
     * ClienteActivity "não informado" > ProcessoActivity (Venda.autorizar against the SEFAZ stand-in) > FimActivity.
     */
    static int emitir(int idProduto) {
        // The item is filled from the product row. With a quantity of 1, the unit price is also
        // the item total and the amount paid.
        Cursor p = ProdutosDB.obter(idProduto);
        p.moveToFirst();
        VendasDB.VendaItem item = new VendasDB.VendaItem();
        item.idProduto = idProduto;
        item.cdProduto = p.getString(p.getColumnIndex("CD_PRODUTO"));
        item.descricao = p.getString(p.getColumnIndex("DESCRICAO"));
        float preco = item.precoUnitario = item.valorTotal = p.getFloat(p.getColumnIndex("PRECO_UNITARIO"));
        item.qtde = 1;
        item.cfop = "5102";
        p.close();
        // The sale is registered for Util.idEmpresa with status PAG.
        int idVenda = VendasDB.cadastrar(Util.idEmpresa, -1, "PAG");
        VendasDB.adicionarItem(idVenda, item);
        // Paying the whole price in cash brings the balance to zero before the customer screen
        // opens, as the app does after payment.
        PagamentosDB.pagar(idVenda, "DNR", preco);
        // The extras match what the payment screens pass on: the sale id, and the total formatted
        // with Util.df.
        ClienteActivity cliente = start(ClienteActivity.class, new Intent().putExtra("ID_VENDA", idVenda)
                .putExtra("TOTAL_VENDA", Util.df.format(preco)));
        EmissionTest.emitir(cliente);
        return idVenda;
    }

    /** Main > notas, then the note at {@code pos} of the list. */
    static NotaActivity abrir(MainActivity main, int pos) {
        click(main, R.id.notas);
        NotasActivity notas = follow(main, NotasActivity.class);
        item(notas.findViewById(R.id.list), pos);
        // The note screen opened is the one behind the clicked list row, so pos depends on the
        // list's order and current filter.
        return follow(notas, NotaActivity.class);
    }

    @Test
    public void notesListedFilteredAndMailed() throws Exception {
        emitir(1);
        int antiga = emitir(2);
        // The second note is backdated to March 2020, so the date filters have an older note to
        // exclude.
        NotasFiscaisDB.db.execSQL("UPDATE NOTAS_FISCAIS SET DT_EMISSAO=? WHERE ID_VENDA=?",
                new Object[]{ "2020-03-10T10:00:00-03:00", antiga });
        StandIns.down(() -> emitir(3));                // SEFAZ unreachable in SP: the sale is cancelled

        click(main, R.id.notas);
        NotasActivity notas = follow(main, NotasActivity.class);
        ListView list = notas.findViewById(R.id.list);
        // The counts trace the filters. All notes gives 3. Today gives 2, since the backdated note
        // drops out. Today with not emitted gives 1, the sale attempted while the server was down.
        // Today with emitted gives 1. All dates with emitted gives 2. All statuses gives 3 again.
        assertEquals(3, list.getCount());
        click(notas, R.id.data);
        click(notas, R.id.hoje);
        assertEquals(2, list.getCount());
        click(notas, R.id.rb_nao_emitidas);
        assertEquals(1, list.getCount());
        click(notas, R.id.rb_emitidas);
        assertEquals(1, list.getCount());
        click(notas, R.id.data);
        click(notas, R.id.todas);
        assertEquals(2, list.getCount());
        click(notas, R.id.rb_todas);
        assertEquals(3, list.getCount());
        click(notas, R.id.data_fim);                        // up to the end of 2020
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months in DatePickerDialog start at 0, so 11 is December. The end date of 2020-12-31
        // leaves only the backdated note.
        picker.updateDate(2020, 11, 31);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, list.getCount());
        assertEquals(nota(antiga, "NUMERO"), text(list.getChildAt(0), R.id.item_nota_numero));

        click(notas, R.id.titlebar_enviar);                 // plain device: the share sheet
        reply(R.id.dialog_edit_desc, "contador@example.com", R.id.dialog_btn_positive);
        Intent send = shared(notas);
        assertEquals("contador@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        List<String> xmls = new ArrayList<>();
        // The zip holds one entry, named after the access key of the single note left by the
        // filter, which shows that export follows the list's current filter.
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) xmls.add(e.getName());
        }
        assertEquals("[nfe-" + nota(antiga, "CHAVE_ACESSO") + ".xml]", xmls.toString());

        ShadowBuild.setManufacturer("POYNT");               // a POS terminal sends it itself by SMTP
        click(notas, R.id.titlebar_enviar);
        reply(R.id.dialog_edit_desc, "contador@example.com", R.id.dialog_btn_positive);
        waitFor(() -> "Mensagem enviada.".equals(ShadowToast.getTextOfLatestToast()));
        // The mail server keeps every message received, so the last one is taken. The zip is the
        // second body part and is named after the company, not the note.
        MimeMessage mail = StandIns.mail().getReceivedMessages()[StandIns.mail().getReceivedMessages().length - 1];
        assertEquals("contador@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("nfe-EMPRESA DEMONSTRACAO LTDA.zip", ((Multipart) mail.getContent()).getBodyPart(1).getFileName());
    }

    @Test
    public void noteShownPrintedAndResent() throws Exception {
        int venda = emitir(1);
        String chave = nota(venda, "CHAVE_ACESSO");
        NotaActivity nota = abrir(main, 0);
        // The access key is compared with whitespace removed, because the DANFE text may break the
        // key into groups. The nProt recorded by Sefaz must appear as the authorisation protocol.
        String danfe = text(nota, R.id.nota);
        assertTrue(danfe, danfe.contains("Café torrado 500g"));
        assertTrue(danfe, danfe.replaceAll("\\s", "").contains(chave));
        assertTrue(danfe, danfe.contains(Sefaz.notes.get(chave).nProt));

        click(nota, R.id.btn_imprimir);                     // generic dialog: another printing app
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_outro));
        Intent print = shared(nota);
        // A PDF file starts with the bytes %PDF, so the first four characters identify the printed
        // file.
        assertEquals("%PDF", read(print.getParcelableExtra(Intent.EXTRA_STREAM)).substring(0, 4));

        click(nota, R.id.btn_enviar);
        reply(R.id.dialog_edit_desc, "cliente@example.com", R.id.dialog_btn_positive);
        Intent send = shared(nota);
        // Sending shares two files with ACTION_SEND_MULTIPLE: first the stored NFEXML exactly as
        // saved, then the PDF.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("EMPRESA DEMONSTRACAO LTDA - Nota Fiscal Eletrônica", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(nota(venda, "NFEXML"), read(files.get(0)));
        assertEquals("%PDF", read(files.get(1)).substring(0, 4));
    }

    @Test
    public void noteCancelledThenRefunded() throws Exception {
        int venda = emitir(1);
        String chave = nota(venda, "CHAVE_ACESSO");
        config("password.owner", "7138532CC76BB14550C865C740D12077B20E320D"); // SHA-1 of "1234"
        NotaActivity nota = abrir(main, 0);
        click(nota, R.id.btn_cancel);
        // A wrong password shows a toast and leaves the password dialog open, so the next reply
        // reuses the same dialog.
        reply(R.id.dialogEdtSenha, "4321", R.id.dialog_btn_positive);
        assertEquals("Senha incorreta.", ShadowToast.getTextOfLatestToast());
        reply(R.id.dialogEdtSenha, "1234", R.id.dialog_btn_positive);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));
        waitFor(() -> dialogText().startsWith("Nota cancelada."));
        // The protocol shown to the user must be the cancellation protocol Sefaz stored for this
        // key.
        String protocolo = Sefaz.notes.get(chave).cancelProt;
        assertEquals("Nota cancelada. Protocolo: " + protocolo, dialogText());
        // A successful cancel marks IND_CANCELADA as 1, puts the protocol followed by a space at
        // the start of STATUS_PROTOCOLO, and moves the sale to CAN.
        assertEquals("1", nota(venda, "IND_CANCELADA"));
        assertTrue(nota(venda, "STATUS_PROTOCOLO").startsWith(protocolo + " "));
        assertEquals("CAN", VendasDB.obter(venda).status);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
        assertTrue(nota.isFinishing());

        nota = abrir(main, 0);                               // the cancelled note offers the refund
        // Once a note is cancelled, its cancel button is disabled and the refund button takes its
        // place.
        assertFalse(nota.findViewById(R.id.btn_cancel).isEnabled());
        click(nota, R.id.btn_estornar);
        EstornoActivity estorno = follow(nota, EstornoActivity.class);
        ListView pagamentos = estorno.findViewById(R.id.list);
        assertEquals(1, pagamentos.getCount());
        item(pagamentos, 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive));
        // Refunding the only payment empties both the screen's list and the payment records of the
        // sale.
        assertEquals(0, pagamentos.getCount());
        assertEquals(0, PagamentosDB.listarPagamentos(venda).getCount());
    }

    @Test
    public void noteUnknownToSefazNotCancelled() throws Exception {
        int venda = emitir(1);
        Sefaz.notes.remove(nota(venda, "CHAVE_ACESSO"));    // the server does not know the note
        NotaActivity nota = abrir(main, 0);
        click(nota, R.id.btn_cancel);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok));
        waitFor(() -> dialogText().startsWith("Falha ao cancelar"));
        // The rejection code and text from the server are shown as they arrive. The note keeps
        // IND_CANCELADA at 0 and the sale stays FIM.
        assertEquals("Falha ao cancelar a nota: [217] Rejeicao: NF-e nao consta na base de dados da SEFAZ", dialogText());
        assertEquals("0", nota(venda, "IND_CANCELADA"));
        assertEquals("FIM", VendasDB.obter(venda).status);
    }
}
