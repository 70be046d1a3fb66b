/*
 * Drives a cash NFC-e sale to the result screen and then checks each after-sale output. These are
 * printing over Bluetooth to two kinds of printer, falling back to a network printer, Android
 * print and PDF sharing, mailing the note, and reporting a rejection. Each test builds the sale
 * through EmissionTest's helpers. The printer helpers fake a paired device, and a background
 * thread reads its RFCOMM output into a buffer that the test polls with waitFor. The imagem scan
 * decides when a whole raster image has arrived.
 */
package br.com.melsatix.jobs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;

import com.datecs.api.printer.Printer;
import com.zj.btsdk.BluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import br.com.melsatix.AppTest;
import br.com.melsatix.Fixtures;
import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.gui.ClienteActivity;
import br.com.melsatix.gui.FimActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.SelecaoBluetoothActivity;
import printer.PrinterServer;

import static br.com.melsatix.jobs.EmissionTest.nota;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)                  // the DANFE image measures its text
public class AfterSaleTest extends AppTest {

    private MainActivity main;
    private int idVenda;

    @Before
    public void loja() throws Exception {
        // Fixtures.loja supplies the main screen; the portal token and the licence flag are stored
        // before any sale starts.
        main = Fixtures.loja();
        config("webview", "token");
        config("licen.activated", "true");
    }

    /** A cash NFC-e sale of product 101 up to the result screen. */
    private FimActivity vendido() {
        ClienteActivity cliente = EmissionTest.pago(main, "101", R.id.doc_btn_nfce);
        // The sale id is read before emitting, because the tests later look up the note's fields
        // by it.
        idVenda = EmissionTest.idVenda(cliente);
        return EmissionTest.emitir(cliente);
    }

    /** A paired Bluetooth printer of this name: what the app sends it over RFCOMM. */
    private static ByteArrayOutputStream impressora(String nome, String mac) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(nome);
        // setBondedDevices replaces the paired list with this single device, so it appears as row
        // 0 of the selection list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Returns a buffer filled from the sink of an RFCOMM socket to this device, which is where
        // the tests expect the app's writes to show up.
        return recebe(shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink());
    }

    /** Collects what reaches the printer's end of a Bluetooth link. */
    static ByteArrayOutputStream recebe(InputStream link) {
        ByteArrayOutputStream recebido = new ByteArrayOutputStream();
        // The reader has its own thread because read blocks until data arrives; the loop ends when
        // read returns -1, and any exception simply ends the thread.
        Thread printer = new Thread(() -> {
            try {
                byte[] b = new byte[4096];
                // ByteArrayOutputStream's methods are synchronized, so the test thread can take
                // toByteArray snapshots while this loop is still writing.
                for (int n; (n = link.read(b)) > 0; ) recebido.write(b, 0, n);
            } catch (Exception e) {
            }
        });
        // Marked as a daemon so that a link which is never closed does not keep the JVM alive
        // after the tests.
        printer.setDaemon(true);
        printer.start();
        return recebido;
    }

    /** Print > Bluetooth, choosing the paired printer in the device list. */
    private static void imprimirBluetooth(FimActivity fim) {
        click(fim, R.id.imprimir);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_bluetooth));
        // The selection screen is answered by picking row 0 of the paired list, which is the
        // single bonded device.
        SaleTest.result(fim, SelecaoBluetoothActivity.class, sel -> item(sel.findViewById(R.id.paired_devices), 0));
    }

    /** Whether the bytes hold a whole ESC/POS raster image (GS v 0) with black dots. */
    private static boolean imagem(byte[] b) {
        // Every offset is tried as the start of a header; the bound i + 8 < b.length keeps the
        // eight header bytes inside the array.
        for (int i = 0; i + 8 < b.length; i++) {
            // n is the product of two 16-bit little-endian counts read at offsets 4–5 and 6–7. For
            // example, 0x02 0x00 and 0x03 0x00 give 2 × 3 = 6 payload bytes.
            int n = ((b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8) * ((b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8);
            // The payload has to fit in the buffer, so a partly received image keeps waitFor
            // polling; a payload that is all zero bytes does not count.
            if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30 && i + 8 + n <= b.length)
                for (int j = i + 8; j < i + 8 + n; j++)
                    if (b[j] != 0) return true;
        }
        return false;
    }

    /** zj printer: chosen once in the device list, then remembered; the DANFE goes over RFCOMM as a raster image. */
    @Test
    public void bluetoothPrinter() throws Exception {
        FimActivity fim = vendido();
        // written is static, so it is cleared to drop bytes left by earlier tests before index 0
        // is read.
        BluetoothService.written.clear();
        ByteArrayOutputStream recebido = impressora("MPT-II", "00:11:22:33:44:55");
        imprimirBluetooth(fim);
        waitFor(() -> imagem(recebido.toByteArray()));
        assertTrue(imagem(BluetoothService.written.get(0)));
        // The chosen device's address and name are saved in the settings, which is what lets the
        // printer be remembered.
        assertEquals("00:11:22:33:44:55", ConfiguracoesDB.obter("impressora.mac"));
        assertEquals("MPT-II", ConfiguracoesDB.obter("impressora.nome"));
    }

    /** A Datecs DPP-350 prints through its SDK over the Bluetooth link. */
    @Test
    public void datecsPrinter() throws Exception {
        FimActivity fim = vendido();
        // printed is static as well, so it is cleared before the size check below.
        Printer.printed.clear();
        ByteArrayOutputStream recebido = impressora("DPP-350", "00:11:22:33:44:66");
        imprimirBluetooth(fim);
        waitFor(() -> imagem(recebido.toByteArray()));
        // The DANFE takes exactly one print call through the printer SDK.
        assertEquals(1, Printer.printed.size());
    }

    /** A Datecs printer out of reach is forgotten and the screen listens again: a network printer gets the DANFE. */
    @Test
    public void networkPrinter() throws Exception {
        FimActivity fim = vendido();
        impressora("DPP-350", "00:11:22:33:44:77");
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77")
                .createRfcommSocketToServiceRecord(UUID.randomUUID()).close();       // the RFCOMM connect fails
        imprimirBluetooth(fim);
        // The stored address is emptied when the printer is forgotten; it is polled because this
        // happens after the click has returned.
        waitFor(() -> ConfiguracoesDB.obter("impressora.mac").isEmpty());
        assertEquals(string(R.string.nao_possivel_conectar), ShadowToast.getTextOfLatestToast());
        // Connecting to PrinterServer's port on localhost plays the part of the network printer,
        // and the DANFE is expected on this socket's input.
        try (Socket rede = new Socket("127.0.0.1", PrinterServer.PORTA)) {
            ByteArrayOutputStream recebido = recebe(rede.getInputStream());
            waitFor(() -> imagem(recebido.toByteArray()));
        }
    }

    /** Android print gets the DANFE as a PDF; "other" shares that PDF. */
    @Test
    public void androidPrintAndSharePdf() throws Exception {
        FimActivity fim = vendido();
        // The authorisation protocol is read from the note first, because both the printed PDF and
        // the shared file must contain it.
        String protocolo = nota(idVenda, "AUTORIZACAO");
        click(fim, R.id.imprimir);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_android));
        // The PDF is expected in an app-name folder under the external files directory, named
        // after the note's access key.
        File pdf = new File(fim.getExternalFilesDir(null), fim.getString(R.string.app_name) + "/" + nota(idVenda, "CHAVE_ACESSO") + ".pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "UTF-8").contains(protocolo));

        click(fim, R.id.imprimir);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_outro));
        // "other" hands the PDF to a share intent; its stream URI is read back and checked for the
        // PDF signature and the protocol.
        String compartilhado = read(shared(fim).getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(compartilhado.startsWith("%PDF") && compartilhado.contains(protocolo));
    }

    @Test
    public void mailXmlAndDanfe() throws Exception {
        // Sending the note first asks for an address, then opens a send intent that carries the
        // address, the access key in the body, and two attachments: the stored XML first and the
        // PDF second.
        FimActivity fim = vendido();
        click(fim, R.id.enviar_nota);
        reply(R.id.dialog_edit_desc, "cliente@example.com", R.id.dialog_btn_positive);
        Intent mail = shared(fim);
        assertEquals("cliente@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(nota(idVenda, "CHAVE_ACESSO")));
        ArrayList<Uri> anexos = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(nota(idVenda, "NFEXML"), read(anexos.get(0)));
        assertTrue(read(anexos.get(1)).startsWith("%PDF"));
    }

    /** A rejected note's failure report goes to the support address with the note and the SEFAZ's reply. */
    @Test
    public void failureReport() throws Exception {
        // Arranged before the sale so that its emission is rejected; the second attachment then
        // holds a reply with status 539.
        EmissionTest.numeroJaAutorizado();
        FimActivity fim = vendido();
        click(fim, R.id.reportar_falha);
        Intent mail = shared(fim);
        // The recipient comes from the app's resources, not from anything the user typed.
        assertEquals(fim.getString(R.string.app_mail_atendimento), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> anexos = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(nota(idVenda, "NFEXML"), read(anexos.get(0)));
        assertTrue(read(anexos.get(1)).contains("<cStat>539</cStat>"));
    }
}
