/*
 * Robolectric tests run the app under different Build manufacturer and model values and check that
 * it picks the matching printer integration. Each integration records what it prints in a static
 * list named printed. Some of these classes are registered as bound services by
 * servicosDoTerminal, and the rest are SDK classes that the app calls directly. TERMINAIS pairs
 * each model with its list, and SEM_PAPEL pairs models with classes that have a static outOfPaper
 * flag. The app caches its printer in static fields, so ligar clears them before every start, and
 * the @After method also resets connectivity, paper flags and proxy properties. Other tests cover
 * card receipts after a note, the terminal information service, USB permission order and the proxy
 * used for support.
 */
package br.com.melsatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import br.com.melsatix.AppTest;
import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.gui.ActivityDefault;
import br.com.melsatix.gui.FimActivity;
import br.com.melsatix.gui.MainActivity;
import br.com.melsatix.gui.NotaActivity;
import br.com.melsatix.gui.OrcamentoActivity;
import br.com.melsatix.gui.Venda;
import br.com.melsatix.gui.WebViewActivity;
import br.com.melsatix.util.Util;
import br.com.quaneren.posmp_api.printer.EstadoPrinter;
import br.com.quaneren.posmp_api.printer.Printer;
import br.com.quaneren.posmp_api.printer.PrinterListener;
import co.poynt.os.services.v1.IPoyntReceiptPrintingService;
import standin.device.CarbonDirectPrintService;
import standin.device.TerminalInformationService;
import standin.device.UsdkDeviceService;
import standin.device.VfiDeviceService;
import standin.device.WangposBinderPool;

/**
 * Printing on each POS terminal the app knows, and the terminal's services.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalsTest extends AppTest {

    /** Each terminal: Build.MANUFACTURER, Build.MODEL, what its printer (service or SDK stand-in) printed. */
    private static final Object[][] TERMINAIS = {
            {"", "X990", VfiDeviceService.printed},
            {"", "A920", com.pax.dal.IPrinter.printed},
            {"", "A910", com.pax.dal.IPrinter.printed},
            {"", "APOS A8OVS", UsdkDeviceService.printed},
            {"", "DX8000", UsdkDeviceService.printed},
            {"", "GPOS700", WangposBinderPool.printed},
            {"", "N910", com.newland.mtype.module.common.printer.Printer.printed},
            {"", "Veloh Smart", com.perto.pos.perto_sdk.PertoPrinter.printed},
            {"", "EP5855", com.wizarpos.htmllibrary.PrinterBitmapUtil.printed},
            {"POYNT", "P61", IPoyntReceiptPrintingService.Stub.Proxy.printed},
            {"", "Solralio Carbon-10", CarbonDirectPrintService.printed},
            {"", "Cielo_LIO", cielo.sdk.printer.PrinterManager.printed},
    };

    /** The terminals whose printer tells when it is out of paper, and its stand-in. */
    private static final Object[][] SEM_PAPEL = {
            {"X990", VfiDeviceService.class},
            {"A920", com.pax.dal.IPrinter.class},
            {"APOS A8OVS", UsdkDeviceService.class},
            {"GPOS700", WangposBinderPool.class},
            {"N910", com.newland.mtype.module.common.printer.Printer.class},
            {"Veloh Smart", com.perto.pos.perto_sdk.PertoPrinter.class},
    };

    /** The app keeps its terminal printer process-wide: the next test's device has none. */
    @After
    public void semTerminal() {
        // These statics outlive the test; leaving a printer here would make the next test's start
        // reuse the previous terminal's printer.
        ActivityDefault.printer = null;
        ActivityDefault.connectivity = null;
        ActivityDefault.tentativasInstancePrinter = 0;
        Printer.instance = null;
        EstadoPrinter.limpar();
        // semPapelOTerminalAvisa sets these flags to true; without this reset, later prints would
        // fail as out of paper.
        for (Object[] terminal : SEM_PAPEL)
            ReflectionHelpers.setStaticField((Class<?>) terminal[1], "outOfPaper", false);
        // The support screen sets these JVM-wide properties, which would otherwise carry over into
        // later tests.
        for (String p : new String[] {"https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort"})
            System.clearProperty(p);
    }

    /** The terminal's own services, which the app binds by intent: Poynt's, the printer services and Carbon's. */
    private static void servicosDoTerminal() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to this component returns a plain Binder with no printing interface behind it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("co.poynt.services", "poynt"), new Binder());
        servico(new Intent(VfiDeviceService.ACTION).setPackage(VfiDeviceService.PACKAGE), new VfiDeviceService());
        servico(new Intent(UsdkDeviceService.ACTION).setPackage(UsdkDeviceService.PACKAGE), new UsdkDeviceService());
        servico(new Intent(WangposBinderPool.ACTION).setPackage(WangposBinderPool.PACKAGE), new WangposBinderPool());
        // This print service is added to the package manager together with an action-and-category
        // filter, so looking it up by that intent finds the component; binding by the same intent
        // then returns its binder.
        ComponentName carbon = new ComponentName("com.solralio.print", "com.solralio.print.DirectPrintService");
        IntentFilter filtro = new IntentFilter(CarbonDirectPrintService.ACTION);
        filtro.addCategory(CarbonDirectPrintService.CATEGORY);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(carbon);
        shadowOf(app.getPackageManager()).addIntentFilterForService(carbon, filtro);
        servico(new Intent(CarbonDirectPrintService.ACTION).addCategory(CarbonDirectPrintService.CATEGORY).setComponent(carbon),
                new CarbonDirectPrintService());
    }

    private static void servico(Intent intent, IBinder servico) {
        // Service intents carry either a package or an explicit component; for the component-only
        // intent, the package is taken from the component.
        String pacote = intent.getPackage() != null ? intent.getPackage() : intent.getComponent().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(pacote, "servico"), servico);
    }

    /** The app started on that terminal. */
    private static MainActivity ligar(String fabricante, String modelo) {
        // Only the printer cache is cleared here, not the paper flags; a flag set to true before
        // ligar therefore holds when the app creates its printer.
        semTerminalAinda();
        ShadowBuild.setManufacturer(fabricante);
        ShadowBuild.setModel(modelo);
        return start(MainActivity.class);
    }

    private static void semTerminalAinda() {
        ActivityDefault.printer = null;
        ActivityDefault.tentativasInstancePrinter = 0;
        Printer.instance = null;
    }

    /** An authorised NFC-e of a finished sale, as the emission leaves it. */
    private static int notaAutorizada() {
        // The note belongs to a finished sale of the current company and uses normal emission.
        int idNota = NotasFiscaisDB.gerar(VendasDB.cadastrar(Util.idEmpresa, 0, "FIM"), "NFCE", NotasFiscaisDB.EMISSAO_NORMAL);
        String chave = "35240111222333000181650010000000011000000010";
        // The access key, protocol and QR code are filled in so that the print screens have an
        // authorised note to render.
        NotasFiscaisDB.atualizarChaveAcesso(idNota, chave);
        NotasFiscaisDB.registrarProtocolo(idNota, "135240000000001", "2024-01-10T10:00:00-03:00", "100", "Autorizado o uso da NF-e");
        NotasFiscaisDB.salvarQrCode(idNota, "https://www.nfce.fazenda.sp.gov.br/qrcode?p=" + chave + "|2|1|1|0A1B2C3D");
        return idNota;
    }

    private static void imprime(Activity tela, int botao, List<?> impressos) {
        // The list size is taken before the click and then waited on, because printing finishes
        // after the click returns; each click must add at least one entry.
        int antes = impressos.size();
        click(tela, botao);
        waitFor(() -> impressos.size() > antes);
    }

    /** A quote, a note and a sale printed on each terminal reach that terminal's printer. */
    @Test
    public void orcamentoNotaEVendaImpressosEmCadaTerminal() {
        servicosDoTerminal();
        // Every terminal runs against the same database, so each pass adds its own note and sales
        // rather than reusing earlier ones.
        for (Object[] terminal : TERMINAIS) {
            ligar((String) terminal[0], (String) terminal[1]);
            List<?> impressos = (List<?>) terminal[2];
            int idNota = notaAutorizada();

            // The quote is for a new sale with no items, with the total text the screen displays.
            Intent orcamento = new Intent().putExtra("ID_VENDA", VendasDB.cadastrar(Util.idEmpresa, 0)).putExtra("TOTAL_VENDA", "R$ 0,00");
            imprime(start(OrcamentoActivity.class, orcamento), R.id.imprimir, impressos);

            Intent nota = new Intent().putExtra("idNotaFiscal", idNota).putExtra("status", "FIM")
                    .putExtra("numero", "1").putExtra("serie", "1");
            imprime(start(NotaActivity.class, nota), R.id.btn_imprimir, impressos);

            // The static idNotaFiscal is set through reflection so that FimActivity prints this
            // note.
            ReflectionHelpers.setStaticField(Venda.class, "idNotaFiscal", idNota);
            Venda.setStatus(0);
            imprime(start(FimActivity.class), R.id.imprimir, impressos);
        }
    }

    /** On an N910, a sale paid by card prints its note and then asks the card app (BIN) for the card receipts. */
    @Test
    public void comprovantesDoCartaoAposANotaNaN910() {
        ligar("", "N910");
        int idNota = notaAutorizada();
        // The note's sale is looked up from NOTAS_FISCAIS and paid by card.
        int pagamento = PagamentosDB.pagar(Integer.parseInt(value("SELECT ID_VENDA FROM NOTAS_FISCAIS WHERE ID_NOTA_FISCAL=?",
                String.valueOf(idNota))), PagamentosDB.CARTAO, 10f);
        // The QNM value is what later arrives in LIST_NSU.
        PagamentosDB.adicionarAtributo(pagamento, "QNM", "000123");
        PagamentosDB.adicionarAtributo(pagamento, "CAQ", "04962772000165");
        ReflectionHelpers.setStaticField(Venda.class, "idNotaFiscal", idNota);
        Venda.setStatus(0);
        FimActivity fim = start(FimActivity.class);
        click(fim, R.id.imprimir);

        // After printing the note, the end screen starts the card app with the app_pagar_bin
        // action and the sale's NSU list.
        Intent comprovantes = shadowOf(fim).getNextStartedActivity();
        assertEquals(string(R.string.app_pagar_bin), comprovantes.getAction());
        assertEquals(Arrays.asList("000123"), comprovantes.getStringArrayListExtra("LIST_NSU"));
    }

    /** Each terminal's out-of-paper answer reaches the caller as Printer.ERRO_SEM_PAPEL, and nothing is printed. */
    @Test
    public void semPapelOTerminalAvisa() {
        servicosDoTerminal();
        for (Object[] terminal : SEM_PAPEL) {
            // The flag is set before ligar so that the printer is created while the terminal
            // already reports no paper.
            ReflectionHelpers.setStaticField((Class<?>) terminal[1], "outOfPaper", true);
            ligar("", (String) terminal[0]);
            // The list is read through reflection because each class keeps its own static printed
            // field.
            List<?> impressos = ReflectionHelpers.getStaticField((Class<?>) terminal[1], "printed");
            int antes = impressos.size();
            // -1 means that no callback has arrived yet. onFinish stores MAX_VALUE, so a
            // successful print fails the equality with ERRO_SEM_PAPEL instead of waiting forever.
            int[] erro = {-1};
            ActivityDefault.printer.print(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888), new PrinterListener.Stub() {
                @Override
                public void onFinish() {
                    erro[0] = Integer.MAX_VALUE;
                }

                @Override
                public void onError(int codigo) {
                    erro[0] = codigo;
                }
            });
            waitFor(() -> erro[0] != -1);
            assertEquals(terminal[0].toString(), Printer.ERRO_SEM_PAPEL, erro[0]);
            // The failed print must leave the terminal's list unchanged.
            assertEquals(antes, impressos.size());
        }
    }

    /** An Ingenico started again finds its printer cached, and that second getInstance still leaves it printing. */
    @Test
    public void ingenicoImprimeAposSegundoGetInstance() {
        servicosDoTerminal();
        ligar("", "APOS A8OVS");
        ActivityDefault.printer = null;                    // a later start asks again; Printer.instance stays
        ActivityDefault.tentativasInstancePrinter = 0;
        // This second start asks for the printer again while Printer.instance is still set, which
        // is the cached path under test.
        start(MainActivity.class);
        int antes = UsdkDeviceService.printed.size();
        int[] fim = {-1};
        ActivityDefault.printer.print(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888), new PrinterListener.Stub() {
            @Override
            public void onFinish() {
                fim[0] = 1;
            }

            @Override
            public void onError(int codigo) {
                fim[0] = 0;
            }
        });
        waitFor(() -> fim[0] != -1);
        // 1 means that onFinish was called, and 0 would mean onError.
        assertEquals(1, fim[0]);
        assertTrue(UsdkDeviceService.printed.size() > antes);
    }

    /** The telephony provider's preferred APN: a bank's private network (Connectivity.APN_URL). */
    public static class ApnDoBanco extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any query returns one row with a single apn column; the start-up test registers this
            // provider under the telephony authority.
            MatrixCursor apn = new MatrixCursor(new String[] {"apn"});
            apn.addRow(new Object[] {"pos.bcvero.com.br"});
            return apn;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static UsbDevice usb(String nome) {
        // The vendor, product and class values are the same for every device built here, so the
        // two devices in the test differ only by their name.
        return new UsbDevice.Builder(nome, 0x1234, 0x0001, 0, 0, 0, "Leitor", "Leitor", "1.00", new UsbConfiguration[0], "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String pacote) {
                        return "1";
                    }
                });
    }

    /** The device whose permission the app asked for last (MainActivity's USB permission request). */
    private static UsbDevice permissaoPedida(Context context) {
        // FLAG_NO_CREATE returns the pending intent the app already made for request code 1 and
        // this action, and creates none.
        PendingIntent pedido = PendingIntent.getBroadcast(context, 1, new Intent("br.com.melsatix.USB_DEVICE_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        // The device extra of the saved intent tells which device that request was made for.
        return shadowOf(pedido).getSavedIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    /**
     * On a terminal with a bank's SIM, the serial number its information service gives is stored at start,
     * USB permissions are asked one device at a time, and support opens through the SIM's proxy.
     */
    @Test
    public void servicosDoTerminalNoInicio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An active mobile connection together with the APN provider below is what makes this
        // start look like a terminal with a bank's SIM.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.setupContentProvider(ApnDoBanco.class, "telephony");
        MainActivity main;
        // The information service is closed after this block, so it only answers during the start
        // and the serial-number wait.
        try (TerminalInformationService informacoes = new TerminalInformationService("A920-0042")) {
            main = ligar("", "A920");
            waitFor(() -> "A920-0042".equals(ConfiguracoesDB.obter("pos.serialNumber")));
            // The first request the app sends to the information service carries the situation
            // "ATV".
            assertEquals("ATV", informacoes.requests.get(0).getString("Situation"));
        }

        UsbDevice leitor = usb("/dev/bus/usb/001/005"), balanca = usb("/dev/bus/usb/001/006");
        // Two devices attach, but only the first gets a permission request.
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, leitor));
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, balanca));
        idle();
        assertEquals(leitor, permissaoPedida(main));
        // Granting the first device makes the app move on and ask for the second one.
        main.sendBroadcast(new Intent("br.com.melsatix.USB_DEVICE_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, leitor)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals(balanca, permissaoPedida(main));

        click(main, R.id.suporte);
        follow(main, WebViewActivity.class);
        // Opening support sets the JVM-wide HTTPS proxy from the APN, and semTerminal clears it
        // again after the test.
        assertEquals("192.168.102.1", System.getProperty("https.proxyHost"));
        assertEquals("41040", System.getProperty("https.proxyPort"));
    }
}
