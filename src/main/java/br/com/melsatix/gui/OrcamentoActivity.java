/*
 * Builds a non-fiscal quote for the sale whose id arrives in the "ID_VENDA" extra, and sends it to
 * e-mail, a printer or a share target. createOrcamento produces marked-up text lines: ^C centres a
 * line, ^R- draws a rule and ^L pads the gap before right-side text. Three renderers turn those
 * lines into HTML for e-mail, a Bitmap or PNG for receipt printers, or a PDF for the Android print
 * framework and sharing. The print button picks a route from the terminal type. Without one it
 * offers Bluetooth, Android printing or sharing. The generated PNG or PDF lives in the shared
 * field file, which the later printing steps read and onDestroy deletes, so it must be produced
 * before those steps run.
 */
package br.com.melsatix.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.SizeTag;
import br.com.melsatix.util.Util;

import cielo.sdk.order.PrinterListener;
import cielo.sdk.printer.PrinterManager;

import co.poynt.os.model.PrinterStatus;
import co.poynt.os.services.v1.IPoyntReceiptPrintingServiceListener;

import com.datecs.api.printer.Printer;
import com.datecs.api.printer.ProtocolAdapter;
import com.solralio.peripherals.IDirectPrintListener;
import com.zj.btsdk.BluetoothService;
import com.zj.btsdk.PrintPic;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import printer.PatchedInputStream;
import printer.PrinterServer;
import printer.PrinterServerListener;

public class OrcamentoActivity extends ActivityDefault
{

    /**
     * Character width of a printed line. breakLine cuts text into chunks of this size,
     * createOrcamento uses it to decide whether an item's price fits beside its description, and
     * the PDF rule is MAXLEN - 2 = 40 dashes long.
     */
    public static final int MAXLEN = 42;
    /**
     * finishActivity receives this code when a network printer connects, closing any activity
     * started for result with it.
     */
    private static final int REQUEST_GET_DEVICE = 0;
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult re-runs the Bluetooth
     * print flow when the result is OK.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Request code for SelecaoBluetoothActivity; onActivityResult saves the returned MAC and name
     * and then prints.
     */
    private static final int REQUEST_CONNECT_DEVICE = 2;
    /**
     * Filled from the intent in setListeners and used by every quote builder.
     */
    private int idVenda;
    /**
     * Holds whichever dialog was opened last: the print-choice dialog or the e-mail dialog.
     * onDestroy dismisses it.
     */
    private Dialog dialog;
    /**
     * Last generated PNG or PDF. montarImg overwrites it with a PNG, and the Android-print and
     * share routes overwrite it with a PDF. printImage, imprimir, imprimirLioV2 and the print
     * adapter read it, so a failed generation leaves the previous file or null here.
     */
    private File file;

    // CIELO LIO
    private PrinterManager printerManager;
    /**
     * Only assigned when isLio2Terminal() is true in onCreate; imprimirLioV2 passes it to every
     * print request.
     */
    private PrinterListener printerListener;

    // BLUETOOTH
    private BluetoothService bluetoothService;
    private BluetoothDevice bluetoothDevice;
    /**
     * Static, so the chosen printer name outlives this activity instance. montarImg compares it
     * with impressora to choose the font size, and the Bluetooth routes compare it to pick between
     * the Printer/socket path and BluetoothService.
     */
    private static String nomeImpressora = "";
    private static final String impressora = "DPP-350";

    /**
     * Non-null once connectBluetooth has connected, letting the next print reuse the socket and
     * call printImage directly instead of reconnecting.
     */
    private BluetoothSocket mBluetoothSocket;
    /**
     * Created on the thread that builds the activity. Worker threads and the event-pulling thread
     * post toasts, progress dialogs and printImage through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Assigned by initPrinter for either connection type; printImage writes through it.
     */
    private Printer mPrinter;

    /**
     * Listener opened by waitForConnection; closeNetwork closes and clears it together with
     * mPrinterSocket.
     */
    private PrinterServer mPrinterServer;
    private Socket mPrinterSocket;

    /**
     * While true, I/O failures in the event thread and in connection setup reopen the
     * PrinterServer. onDestroy clears it so teardown does not start a new server.
     */
    private boolean mRestart;

    /**
     * Set only as a side effect of createOrcamento. The e-mail, Android-print and share routes
     * each build the quote before using it in titles, so it is filled by then.
     */
    private String nomeEmpresa;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setListeners runs before the Bluetooth service is built: it reads idVenda and marks the
        // sale "DAV" on every creation of this activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orcamento);

        setListeners();

        if (isLio2Terminal()) {
            inicializarLio2();
        }

        // BluetoothHandler keeps only a weak reference to this activity, so pending connection
        // messages do not hold a finished activity.
        bluetoothService = new BluetoothService(getBaseContext(), new BluetoothHandler(this));
        setEnabledImprimir(true);

        // Set before waitForConnection so a failure on the first network connection also restarts
        // the server.
        mRestart = true;
        waitForConnection();
    }

    /**
     * Creates the PrinterManager and a listener that turns each print outcome (no paper, success,
     * error) into a long toast; imprimirLioV2 needs both.
     */
    private void inicializarLio2() {
        printerManager = new PrinterManager(this);

        printerListener = new PrinterListener()
        {
            @Override
            public void onWithoutPaper()
            {
                toastLong(getString(R.string.lioSemPapel));
            }

            @Override
            public void onPrintSuccess()
            {
                toastLong(getString(R.string.lioSucesso));
            }

            @Override
            public void onError(Throwable throwable)
            {
                toastLong(getString(R.string.lioErro));
            }
        };
    }

    /**
     * Posts through mHandler because callers such as mChannelListener run on the event-pulling
     * thread, not the UI thread.
     */
    private void toast(final String msg)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                toastLong(msg);
            }
        });
    }

    /**
     * The toast is posted to the UI thread, but waitForConnection runs synchronously on the
     * caller's thread. That closes both the Bluetooth and network connections before a new server
     * is opened.
     */
    private void error(final String msg, final boolean restartRequired)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                toastLong(msg);
            }
        });
        if (restartRequired)
        {
            waitForConnection();
        }
    }

    /**
     * Shows a ProgressDialog on the UI thread, then runs the job on a new thread so blocking
     * socket and printer calls stay off the UI thread. The finally block closes the dialog even
     * when the job throws an unchecked exception.
     */
    private void doJob(final Runnable job, final int resId)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {

                final ProgressDialog dialog = ProgressDialog.show(OrcamentoActivity.this, getString(R.string.title_please_wait), getString(resId));
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            job.run();
                        }
                        finally
                        {
                            dialog.dismiss();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Wraps the raw input in PatchedInputStream and checks whether the printer speaks the framed
     * protocol. If it does, channel 1 carries print data and a background thread pulls status
     * events into mChannelListener. If not, the Printer talks to the streams directly. Both
     * connection types, network and Bluetooth, end here.
     */
    protected void initPrinter(final InputStream in, final OutputStream out) throws IOException
    {
        PatchedInputStream pin = new PatchedInputStream(in);
        ProtocolAdapter adapter = new ProtocolAdapter(pin, out);
        if (adapter.isProtocolEnabled())
        {
            final ProtocolAdapter.Channel channel = adapter.getChannel(1);
            channel.setListener(mChannelListener);
            // Create new event pulling thread
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    // Polls every 50 ms until pullEvent throws. An interrupt is swallowed, so only
                    // an I/O failure ends the thread. That failure also reopens the server when
                    // mRestart is set.
                    while (true)
                    {
                        // Sleep 50 ms
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (InterruptedException e)
                        {
                        }

                        try
                        {
                            channel.pullEvent();
                        }
                        catch (IOException e)
                        {
                            if (mRestart)
                            {
                                OrcamentoActivity.this.waitForConnection();
                            }
                            return;
                        }
                    }
                }
            }).start();
            // In protocol mode, print data must go through the channel streams, not the raw socket
            // streams, or it would collide with the event frames.
            mPrinter = new Printer(channel.getInputStream(), channel.getOutputStream());
        }
        else
        {
            mPrinter = new Printer(pin, out);
        }

        // Imprime o orçamento assim que a impressora estiver pronta
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // file is null when a network printer connects before any quote image was
                // generated, so nothing is printed then.
                if (file != null)
                {
                    printImage();
                }
            }
        });
    }

    /**
     * Card and barcode events are ignored. Paper, battery and temperature events become toasts;
     * toast() is used because these callbacks arrive on the event-pulling thread.
     */
    private final ProtocolAdapter.ChannelListener mChannelListener = new ProtocolAdapter.ChannelListener()
    {
        @Override
        public void onReadCard()
        {
        }

        @Override
        public void onReadEncryptedCard()
        {

        }

        @Override
        public void onReadBarcode()
        {
        }

        @Override
        public void onPaperReady(boolean state)
        {
            if (state)
            {
                toast(getString(R.string.msg_paper_ready));
            }
            else
            {
                toast(getString(R.string.msg_no_paper));
            }
        }

        @Override
        public void onLowBattery(boolean state)
        {
            if (state)
            {
                toast(getString(R.string.msg_low_battery));
            }
        }

        @Override
        public void onOverHeated(boolean state)
        {
            if (state)
            {
                toast(getString(R.string.msg_overheated));
            }
        }
    };

    /**
     * Synchronized with the close methods so that tearing down and reopening the server cannot
     * interleave. closeNovo first drops any Bluetooth or network printer, leaving at most one
     * printer connection. If the PrinterServer constructor fails, the IOException is ignored and
     * mPrinterServer stays null after closeNetwork cleared it.
     */
    public synchronized void waitForConnection()
    {
        closeNovo();
        try
        {
            mPrinterServer = new PrinterServer(new PrinterServerListener()
            {

                @Override
                public void onConnect(Socket socket)
                {
                    // A connecting network printer closes any activity started with
                    // REQUEST_GET_DEVICE before the socket is adopted.
                    finishActivity(REQUEST_GET_DEVICE);
                    mPrinterSocket = socket;

                    try
                    {
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();

                        initPrinter(in, out);
                    }
                    catch (IOException e)
                    {
                        error(getString(R.string.msg_failed_to_init), mRestart);
                    }
                }
            });
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Closes only the network printer; any open Bluetooth socket stays in mBluetoothSocket. The
     * connect runs inside doJob because socket.connect() blocks. On success initPrinter queues
     * printImage. On connect failure the saved MAC is cleared, so the next print opens the device
     * picker again.
     */
    private void connectBluetooth(final String address)
    {
        closeNetwork();

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        doJob(new Runnable()
        {
            @Override
            public void run()
            {
                // Android recommends cancelling discovery before an RFCOMM connect, because an
                // active discovery slows the connection down.
                adapter.cancelDiscovery();
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                BluetoothDevice device = adapter.getRemoteDevice(address);
                InputStream in = null;
                OutputStream out = null;
                BluetoothSocket socket = null;
                try
                {
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                    socket.connect();
                    mBluetoothSocket = socket;

                    in = mBluetoothSocket.getInputStream();
                    out = mBluetoothSocket.getOutputStream();
                }
                catch (IOException e)
                {
                    // A socket created but not connected is closed here so its resources are not
                    // kept after the failure.
                    if (socket != null)
                    {
                        try
                        {
                            socket.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                    error(getString(R.string.nao_possivel_conectar), mRestart);
                    ConfiguracoesDB.salvar("impressora.mac", "");
                    return;
                }

                // Streams are obtained in the first try block; a failure during printer setup is
                // handled separately so the connected socket is closed before the error is shown.
                try
                {
                    initPrinter(in, out);
                }
                catch (IOException e)
                {
                    closeBlutooth();
                    error(getString(R.string.msg_failed_to_init), mRestart);
                }
            }
        }, R.string.msg_connecting);
    }

    /**
     * The field is cleared even when close() throws, so the next Bluetooth print reconnects rather
     * than reusing a broken socket.
     */
    private synchronized void closeBlutooth()
    {
        try
        {
            if (mBluetoothSocket != null)
            {
                mBluetoothSocket.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        mBluetoothSocket = null;
    }

    /**
     * Input and output are shut down before close, and both fields are nulled whatever close
     * throws. Closing the socket makes a running pullEvent fail, which ends the event thread.
     */
    private synchronized void closeNetwork()
    {
        try
        {
            if (mPrinterSocket != null)
            {
                mPrinterSocket.shutdownInput();
                mPrinterSocket.shutdownOutput();
                mPrinterSocket.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        mPrinterSocket = null;

        try
        {
            if (mPrinterServer != null)
            {
                mPrinterServer.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        mPrinterServer = null;
    }

    private synchronized void closeNovo()
    {
        closeBlutooth();
        closeNetwork();
    }

    /**
     * Decodes file on a worker thread at run time, so it prints whatever file holds then. The
     * pixels are copied into an ARGB array and the Bitmap is recycled before the slow printer I/O.
     * The printer is reset, the image printed and paper fed. An IOException shows an error and,
     * with mRestart set, reopens the network server.
     */
    private void printImage()
    {
        doJob(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] argb = new int[width * height];

                bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                bitmap.recycle();

                try
                {
                    mPrinter.reset();
                    mPrinter.printImage(argb, width, height, 1, true);
                    mPrinter.feedPaper(110);
                }
                catch (IOException e)
                {
                    error(getString(R.string.msg_failed_to_print_text), mRestart);
                }
            }
        }, R.string.msg_printing);
    }

    private void setListeners()
    {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        // getExtras() must be non-null and carry ID_VENDA; without the extra getInt yields 0.
        idVenda = getIntent().getExtras().getInt("ID_VENDA");

        // Atualiza o status da venda para "DAV"
        VendasDB.alterarStatus(idVenda, "DAV");

        findViewById(R.id.home_btn_inicio).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (oneClick())
                {
                    onClickInicio();
                }
            }
        });
        findViewById(R.id.enviar_orcamento).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (oneClick())
                {
                    onClickEnviarOrcamento();
                }
            }
        });
        findViewById(R.id.imprimir).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Terminal checks run in a fixed order and the first match wins: Poynt, Carbon10,
                // Lio2, then POS Android. Any other device gets the choice dialog.
                if (oneClick())
                {
                    if (isPoyntTerminal())
                    {
                        onClickImprimirPoynt();
                    }
                    else if (isCarbon10Terminal())
                    {
                        onClickImprimirCarbon();
                    }
                    else if (isLio2Terminal()) {
                       imprimirLioV2();
                    }
                    else if(Util.isPOSAndroidTerminal()){
                        onClickImprimirOrcamentoPosAndroid();
                    }
                    else
                    {
                        dialog = new Dialog(OrcamentoActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_impressao);
                        dialog.findViewById(R.id.dialog_btn_bluetooth).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (oneClick())
                                {
                                    onClickImprimirBluetooth();
                                    dialog.dismiss();
                                }
                            }
                        });
                        // PrintManager and PrintDocumentAdapter exist from API 19, so the
                        // Android-print option stays hidden on older systems.
                        if (Build.VERSION.SDK_INT >= 19)
                        {
                            dialog.findViewById(R.id.dialog_btn_android).setVisibility(View.VISIBLE);
                            dialog.findViewById(R.id.dialog_btn_android).setOnClickListener(new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (oneClick())
                                    {
                                        onClickImprimirAndroid();
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                        dialog.findViewById(R.id.dialog_btn_outro).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (oneClick())
                                {
                                    onClickImprimirOutro();
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Regenerates the PNG, then decodes it and queues it on the PrinterManager. The "printing"
     * toast appears right away; the real outcome arrives through printerListener. If montarImg
     * produced no file, the null access lands in the catch and shows the error toast.
     */
    private void imprimirLioV2() {
        try {
            HashMap<String, Integer> itemMap = new HashMap<String, Integer>();

            montarImg();
            itemMap.put("key_attributes_align", 2);

            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            printerManager.printImage(bitmap, itemMap, printerListener);
            toastLong(getString(R.string.lioImprimindo));
        }
        catch (Exception e) {
            toastLong(getString(R.string.lioErro));
        }
    }

    /**
     * Font size is 15, or 22 when the saved printer name equals impressora. A failure only shows a
     * toast, leaving file at its previous value or null for the caller.
     */
    private void montarImg() {
        int tamFonte = 15;
        if (nomeImpressora.equals(impressora)) {
            tamFonte = 22;
        }

        try {
            // Gera arquivo PNG, ao invés de enviar o bitmap direto para a impressora
            Bitmap b = createOrcamentoBitmap(idVenda, tamFonte);
            file = createOrcamentoPng(b);
        }
        catch (Exception ex) {
            toastLong(R.string.falha_orcamento);
        }
    }

    @Override
    public void onBackPressed()
    {
        onClickInicio();
    }

    private void setEnabledImprimir(boolean enabled)
    {
        findViewById(R.id.imprimir).setEnabled(enabled);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity and finishes the activities
     * above it, this one included. Back does the same.
     */
    private void onClickInicio()
    {
        Intent it = new Intent(this, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    /**
     * Builds the HTML quote, which also fills nomeEmpresa for the subject, and converts it to
     * plain text with Util.fromHtml. The address typed in the dialog is passed to Util.sendMail as
     * entered. A failure to build the quote stops before any dialog opens.
     */
    private void onClickEnviarOrcamento()
    {
        String msg = "";
        try
        {
            msg = createOrcamentoEnviar(idVenda);
        }
        catch (Exception ex)
        {
            toastLong(R.string.falha_orcamento);
            return;
        }
        final String assunto = nomeEmpresa + " - " + getResources().getString(R.string.orcamento);
        final String mensagem = Util.fromHtml(msg, null, new SizeTag(20)).toString();

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_email);
        ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.enviar_orcamento_para);
        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (oneClick())
                {
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (oneClick())
                {
                    String email = ((TextView) dialog.findViewById(R.id.dialog_edit_desc)).getText().toString();
                    Util.sendMail(OrcamentoActivity.this, email, assunto, mensagem);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Renders the bitmap at font size 15 and hands it to the receipt service under a fresh random
     * job id. Progress and failure come back through receiptPrintingServiceListener; a
     * RemoteException means the service call itself failed.
     */
    private void onClickImprimirPoynt()
    {
        Bitmap orcamentoBitmap;
        try
        {
            orcamentoBitmap = createOrcamentoBitmap(idVenda, 15);
        }
        catch (Exception e)
        {
            toastLong(R.string.falha_orcamento);
            return;
        }
        try
        {
            MainActivity.receiptPrintingService.printBitmap(UUID.randomUUID().toString(), orcamentoBitmap, receiptPrintingServiceListener);
        }
        catch (RemoteException e)
        {
            toastLong(R.string.imprimir_falha);
        }
    }

    /**
     * Same flow as the Poynt route, but at font size 22 and with printListener receiving the job
     * events.
     */
    private void onClickImprimirCarbon()
    {
        Bitmap orcamentoBitmap;
        try
        {
            orcamentoBitmap = createOrcamentoBitmap(idVenda, 22);
        }
        catch (Exception e)
        {
            toastLong(R.string.falha_orcamento);
            return;
        }
        try
        {
            MainActivity.carbonPrintService.printBitmap(printListener, orcamentoBitmap);
        }
        catch (RemoteException e)
        {
            toastLong(R.string.imprimir_falha);
        }
    }

    /**
     * Reports queueing and failure as toasts; nothing is shown on success.
     */
    private IPoyntReceiptPrintingServiceListener receiptPrintingServiceListener = new IPoyntReceiptPrintingServiceListener.Stub()
    {

        @Override
        public void printQueued() throws RemoteException
        {
            toastLong(R.string.imprimindo_aguarde);
        }

        @Override
        public void printFailed(PrinterStatus printerStatus) throws RemoteException
        {
            toastLong(R.string.imprimir_falha);
        }
    };

    /**
     * started and block both show the "please wait" toast; cancel and failed show the failure
     * toast; complete shows nothing.
     */
    private IDirectPrintListener printListener = new IDirectPrintListener.Stub()
    {

        @Override
        public void started(String s) throws RemoteException
        {
            toastLong(R.string.imprimindo_aguarde);
        }

        @Override
        public void block(String s, String s1) throws RemoteException
        {
            toastLong(R.string.imprimindo_aguarde);
        }

        @Override
        public void cancel(String s) throws RemoteException
        {
            toastLong(R.string.imprimir_falha);
        }

        @Override
        public void failed(String s, String s1) throws RemoteException
        {
            toastLong(R.string.imprimir_falha);
        }

        @Override
        public void complete(String s) throws RemoteException
        {

        }
    };

    /**
     * Checks run in order: adapter present, Bluetooth on, printer saved. Turning Bluetooth on and
     * picking a printer both go through another activity, and onActivityResult continues from
     * there. With a saved printer, the image is built first, because both paths below print from
     * file.
     */
    private void onClickImprimirBluetooth()
    {
        if (!bluetoothService.isAvailable())
        {
            toastLong(R.string.bluetooth_indisponivel);
            return;
        }
        else if (!bluetoothService.isBTopen())
        {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
            return;
        }

        // Verifica se tem alguma impressora configurada.
        String macImpressora = ConfiguracoesDB.obter("impressora.mac");
        // An empty MAC means no printer was chosen or a failed connection cleared it. Both lead to
        // the picker.
        if (macImpressora.equals(""))
        {
            Intent it = new Intent(this, SelecaoBluetoothActivity.class);
            startActivityForResult(it, REQUEST_CONNECT_DEVICE);
        }
        else
        {
            nomeImpressora = ConfiguracoesDB.obter("impressora.nome");
            montarImg();

            // Já tem uma impressora configurada, busca e conecta.
            if (impressora.equals(nomeImpressora)) {
                if (mBluetoothSocket != null)
                {
                    printImage();
                }
                else
                {
                    connectBluetooth(macImpressora);
                }
            }
            else {
                // Other printers go through BluetoothService, which connects asynchronously.
                // Printing happens in BluetoothHandler when the connected state arrives. A failure
                // here clears the saved MAC and name.
                try {
                    bluetoothDevice = bluetoothService.getDevByMac(macImpressora);
                    bluetoothService.connect(bluetoothDevice);
                }
                catch (Exception ex) {
                    toastLong(getResources().getString(R.string.nao_possivel_conectar) + ", erro: " + ex.getMessage());
                    ConfiguracoesDB.salvar("impressora.mac", "");
                    ConfiguracoesDB.salvar("impressora.nome", "");
                }
            }
        }
    }

    /**
     * Builds the PDF into file, then gives the system print dialog an adapter that reports one
     * document and streams the file's bytes as its content. Nothing happens below API 19.
     */
    private void onClickImprimirAndroid()
    {
        try
        {
            file = createOrcamentoPdf(idVenda);
        }
        catch (Exception ex)
        {
            toastLong(R.string.falha_orcamento);
            return;
        }
        if (Build.VERSION.SDK_INT >= 19)
        {
            PrintDocumentAdapter printDocumentAdapter = new PrintDocumentAdapter()
            {
                @Override
                public void onWrite(
                        PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback)
                {
                    // Copies the PDF into the framework's descriptor in 1 KB blocks until read
                    // returns -1 at end of file. All pages are reported as written, and both
                    // streams are closed in finally whatever the outcome.
                    InputStream input = null;
                    OutputStream output = null;

                    try
                    {
                        input = new FileInputStream(file);
                        output = new FileOutputStream(destination.getFileDescriptor());

                        byte[] buf = new byte[1024];
                        int bytesRead;

                        while ((bytesRead = input.read(buf)) > 0)
                        {
                            output.write(buf, 0, bytesRead);
                        }

                        if (Build.VERSION.SDK_INT >= 19)
                        {
                            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        }
                    }
                    catch (Exception e)
                    {
                        callback.onWriteFailed(e.getMessage());
                    }
                    finally
                    {
                        try
                        {
                            if (input != null)
                            {
                                input.close();
                            }
                            if (output != null)
                            {
                                output.close();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }

                @Override
                public void onLayout(
                        PrintAttributes oldAttributes,
                        PrintAttributes newAttributes,
                        CancellationSignal cancellationSignal,
                        LayoutResultCallback callback,
                        Bundle extras)
                {
                    if (Build.VERSION.SDK_INT >= 19)
                    {
                        // A cancelled layout must be reported as cancelled, or the framework waits
                        // for a result.
                        if (cancellationSignal.isCanceled())
                        {
                            callback.onLayoutCancelled();
                        }
                        else
                        {
                            PrintDocumentInfo info = new PrintDocumentInfo
                                    .Builder(getString(R.string.nota))
                                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                    .build();
                            // Passing true says the layout changed, so the framework asks for
                            // onWrite again.
                            callback.onLayoutFinished(info, true);
                        }
                    }
                }
            };

            PrintManager printManager = (PrintManager) OrcamentoActivity.this.getSystemService(Context.PRINT_SERVICE);
            if (printManager != null)
            {
                printManager.print(nomeEmpresa + " - " + getString(R.string.orcamento), printDocumentAdapter, null);
            }
        }
    }

    /**
     * Renders at font size 15 and sends the bitmap to printer, then ejects and closes it. On any
     * failure the toast is shown and close is retried, ignoring a second failure.
     */
    public void onClickImprimirOrcamentoPosAndroid() {

        Bitmap orcamentoBitmap = null;
        try
        {
            orcamentoBitmap = createOrcamentoBitmap(idVenda, 15);

            printer.print(orcamentoBitmap);
            printer.eject();
            printer.close();
        }
        catch (Exception e)
        {
            toastLong(R.string.imprimir_falha);
            try
            {
                printer.close();
            }
            catch (Exception ignored)
            {
            }
        }

    }

    /**
     * Shares the PDF as an ACTION_SEND stream through a FileProvider content URI with read
     * permission. From Android Q, read and write permission on the URI is also granted to each
     * package that resolves the chooser intent before it starts. Any failure shows the
     * print-failure toast.
     */
    private void onClickImprimirOutro()
    {
        try
        {
            file = createOrcamentoPdf(idVenda);
        }
        catch (Exception ex)
        {
            toastLong(R.string.falha_orcamento);
            return;
        }
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_SUBJECT, nomeEmpresa + " - " + getString(R.string.orcamento));
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseContext(), getString(R.string.fileprovider), file));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                String title = "Enviar Orçamento";
                Intent chooser = Intent.createChooser(intent, title);

                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

                Uri uri = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.fileprovider), file);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivity(chooser);
            } else {
                startActivity(Intent.createChooser(intent, getString(R.string.enviar_orcamento)));
            }
        }
        catch (Exception ex)
        {
            toastLong(R.string.imprimir_falha);
        }
    }

    /**
     * Runs from BluetoothHandler once BluetoothService reports a connection. It draws the PNG in
     * file onto a PrintPic canvas of width 384, converts that to printer bytes and writes them
     * through the service.
     */
    private void imprimir()
    {
        PrintPic pg = new PrintPic();
        pg.initCanvas(384);
        pg.initPaint();
        pg.drawImage(0, 0, file.getAbsolutePath());

        byte[] sendData = pg.printDraw();
        bluetoothService.write(sendData);
    }

    /**
     * Produces the marked-up lines shared by all renderers: header, issuer name and CNPJ,
     * timestamp, one or two lines per item, then discount, surcharge and total. Throws when the
     * sale is missing. As a side effect it sets nomeEmpresa, so call it before using that field.
     */
    public ArrayList<String> createOrcamento(int idVenda) throws Exception
    {
        ArrayList<String> lines = new ArrayList<>();

        VendasDB.Venda venda = VendasDB.obter(idVenda);
        if (venda == null)
        {
            throw new Exception();
        }

        lines.add("^CORÇAMENTO");
        lines.add("^CNÃO É DOCUMENTO FISCAL - NÃO É VÁLIDO");
        lines.add("^CCOMO RECIBO OU GARANTIA DE MERCADORIA");
        lines.add("^CNÃO COMPROVA PAGAMENTO");
        lines.add("^R-");
        // Only the cursor's first row is read, and the cursor is closed after the CNPJ is taken.
        Cursor c = EmissoresDB.obter(venda.idEmpresa);
        c.moveToFirst();

        nomeEmpresa = c.getString(c.getColumnIndex("RAZAO_SOCIAL"));

        // Names longer than MAXLEN are cut into 42-character chunks, each centred on its own line.
        for (String s : breakLine(nomeEmpresa))
        {
            lines.add("^C" + s);
        }
        lines.add("^CCNPJ: " + c.getString(c.getColumnIndex("CNPJCPF")));
        c.close();

        // kk prints the hour as 1–24, so midnight shows as 24.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss", Util.locale);
        lines.add("^C" + sdf.format(new Date()));
        lines.add("^R-");

        for (int i = 0; i < venda.itens.size(); i++)
        {
            VendasDB.VendaItem item = venda.itens.get(i);

            // Items are numbered from 0. The description line is split at MAXLEN; every chunk but
            // the last is added as-is, and the last chunk may share a line with the quantity and
            // price.
            String line1 = i + ":[" + item.cdProduto + "]" + item.descricao;
            String line2;
            line2 = new Money(item.qtde, 3, 0) + " " + item.unidade + " x " + new Money(item.precoUnitario) + " = " + new Money(item.valorTotal);
            ArrayList<String> line1broken = breakLine(line1);
            for (int j = 0; j < line1broken.size() - 1; j++)
            {
                lines.add(line1broken.get(j));
            }
            String lastLine1 = line1broken.get(line1broken.size() - 1);

            // The 3 leaves room for the padding spaces. With a 20-character last chunk and a
            // 25-character price line, 20 + 25 + 3 = 48 > 42, so the chunk gets its own padded
            // line and the price is right-aligned on the next. With 15 and 20, 38 fits on one
            // line.
            if (lastLine1.length() + line2.length() + 3 > MAXLEN)
            {
                lines.add(lastLine1 + "^L");
                lines.add("^L" + line2);
            }
            else
            {
                lines.add(lastLine1 + "^L" + line2);
            }
        }

        lines.add("^R-");

        // The printed total is valorTotal minus desconto plus acrescimo; zero adjustments are not
        // listed. Example: 100.00, discount 10.00, surcharge 5.00 prints TOTAL 95.00.
        Money total = new Money(venda.valorTotal);
        if (venda.desconto != 0)
        {
            Money desconto = new Money(venda.desconto);
            lines.add("DESCONTO:^L" + desconto);
            total = total.add(desconto.negate());
        }
        if (venda.acrescimo != 0)
        {
            Money acrescimo = new Money(venda.acrescimo);
            lines.add("ACRÉSCIMO:^L" + acrescimo);
            total = total.add(acrescimo);
        }
        lines.add("TOTAL:^L" + total);

        lines.add("^R-");
        lines.add("^CÉ vedada a autenticação deste documento");

        return lines;
    }

    /**
     * Expands the markup into HTML for a 43-column monospace layout. The padding count ignores the
     * ^C and ^R- markers but counts the two ^L characters, which the two spaces around the fill
     * replace. "TOTAL:^L95,00" is 13 characters, giving 30 underscores and a 43-character line. A
     * line longer than 43 gives a negative count, so no padding is added.
     */
    private String createOrcamentoEnviar(int idVenda) throws Exception
    {
        String result = "";

        for (String line : createOrcamento(idVenda))
        {
            int total = 43;
            int sublinhado = total - line.replace("^C", "").replace("^R-", "").length();
            String sublinhadoStr = "";
            for (int i = 0; i < sublinhado; i++)
            {
                sublinhadoStr += "_";
            }

            // Each rule becomes its own paragraph-like block of 43 dashes, set off by line breaks.
            if (line.contains("^R"))
            {
                String traco = "<br>&nbsp;";
                for (int i = 0; i < total; ++i)
                {
                    traco += "-";
                }
                line = line.replace("^R-", traco + "<br>");
            }
            // A centred line gets half the spare width on each side. "ORÇAMENTO" (9 characters)
            // leaves 34, so 17 &nbsp; go on each side.
            if (line.contains("^C"))
            {
                String espaco = "";
                // &nbsp; is used because HTML collapses runs of ordinary spaces.
                for (int i = 0; i < sublinhado / 2; ++i)
                {
                    espaco += "&nbsp;";
                }
                line = espaco + line.replace("^C", "") + espaco;
            }
            line = line.replace("^L", " " + sublinhadoStr + " ");

            result += line + "<br>";
        }

        return "<html>" +
                "<body><font face=\"monospace\"><size>" +
                result +
                "</size></font>" +
                "</body>" +
                "</html>";
    }

    /**
     * Writes the bitmap as Orcamento.png under an app-named folder. From Android Q that is the
     * app-specific external files directory, before it the public external storage root. The fixed
     * name means each call overwrites the last image. The returned File is null only when that
     * directory is unavailable on Q or later. A File is returned even if the directory or file
     * could not be created and nothing was written.
     */
    protected File createOrcamentoPng(Bitmap bitmap) throws Exception
    {
        FileOutputStream fos = null;
        File file = null;

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                File dir = getApplicationContext().getExternalFilesDir(null);
                if (dir != null)
                {
                    String caminho = dir.getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/Orcamento.png";
                    file = new File(caminho);
                }
            } else {
                file = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) + "/Orcamento.png");
            }

            if (file != null && (file.getParentFile().mkdirs() || file.getParentFile().isDirectory()) && (file.exists() || file.createNewFile()))
            {
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        }
        finally
        {
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            } catch (Exception ex)
            {
            }
        }

        return file;
    }

    /**
     * Expands the markup like createOrcamentoEnviar, but each line gets a trailing newline before
     * counting, so the fill is one shorter. "TOTAL:^L95,00\n" (14) gives 29 underscores. The
     * bitmap is then sized from the longest line's text bounds, and each line is drawn in the
     * bundled monospace font. Black text goes on a white background, with the first baseline at 10
     * plus one line height.
     */
    protected Bitmap createOrcamentoBitmap(int idVenda, float tamFonte) throws Exception
    {
        ArrayList<String> lines = createOrcamento(idVenda);

        for (int i = 0; i < lines.size(); i += 1)
        {
            String line = lines.get(i) + "\n";
            int total = 43;
            int espacos = total - line.replace("^C", "").replace("^R-", "").length();
            String sublinhado = "";
            for (int j = 0; j < espacos; ++j)
            {
                sublinhado += "_";
            }

            // Rules become one space plus 40 dashes, a fixed width that does not depend on the 43
            // used for padding.
            if (line.contains("^R"))
            {
                String linha = " ";
                int max = 40;
                for (int j = 0; j < max; ++j)
                {
                    linha += "-";
                }
                line = line.replace("^R-", linha);
            }

            // The newline is removed before padding and put back at the end, so the right-hand
            // spaces come before it.
            if (line.contains("^C"))
            {
                String espaco = "";
                for (int j = 0; j < espacos / 2; ++j)
                {
                    espaco += " ";
                }
                line = espaco + line.replace("^C", "").replace("\n", "") + espaco + "\n";
            }

            lines.set(i, line.replace("^L", " " + sublinhado + " "));
        }

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/SourceCodePro-Bold.ttf");

        // Pega a linha com maior número de caracteres.
        String linhaMaior = "";
        // The longest string is chosen by character count; with a monospace font that is also the
        // widest line.
        for (String result : lines)
        {
            if (result.length() > linhaMaior.length()) {
                linhaMaior = result;
            }
        }

        Paint colorPaint = new Paint();
        colorPaint.setColor(getColorById(R.color.white));
        colorPaint.setStyle(Paint.Style.FILL);

        Paint fontPaint = new Paint();
        fontPaint.setTextSize(tamFonte);
        fontPaint.setColor(Color.BLACK);
        fontPaint.setStyle(Paint.Style.FILL);
        fontPaint.setTypeface(tf);

        Rect bounds = new Rect();
        fontPaint.getTextBounds(linhaMaior, 0, linhaMaior.length(), bounds);

        // Line height is 1.7 times the bound height of the longest line. A bound height of 20
        // gives 34, and 30 lines then need 30 × 34 + 170 = 1190 pixels.
        int linhaAltura = (int) (bounds.height() * 0.7 + bounds.height());

        int left = 0;
        int top = 0;
        int width = left + bounds.left + bounds.right;
        int height = top + lines.size() * linhaAltura + 150 + 20;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(left, top, width, height, colorPaint);

        int y = 10;

        for (String linha : lines){
            canvas.drawText(linha, left, y + linhaAltura, fontPaint);
            y += linhaAltura;
        }

        return bitmap;
    }

    /**
     * Uses the same markup expansion as the bitmap, with a MAXLEN - 2 = 40 dash rule. It lays the
     * lines out in a PDF page whose size follows the text. The file path follows the same rules as
     * createOrcamentoPng, with the name Orcamento.pdf. Write errors are swallowed and the File is
     * returned anyway.
     */
    protected File createOrcamentoPdf(int idVenda) throws Exception
    {
        ArrayList<String> lines_orig = createOrcamento(idVenda);
        ArrayList<String> lines_proc = new ArrayList<>();

        for (String s : lines_orig)
        {
            String line = s + "\n";
            int total = 43;
            int sublinhado = total - line.replace("^C", "").replace("^R-", "").length();
            String sublinhadoStr = "";
            for (int i = 0; i < sublinhado; i++)
            {
                sublinhadoStr += "_";
            }

            if (line.contains("^R"))
            {
                String traco = " ";
                int max = MAXLEN - 2;
                for (int i = 0; i < max; ++i)
                {
                    traco += "-";
                }
                line = line.replace("^R-", traco);
            }

            if (line.contains("^C"))
            {
                String espaco = "";
                for (int i = 0; i < sublinhado / 2; ++i)
                {
                    espaco += " ";
                }
                line = espaco + line.replace("^C", "").replace("\n", "") + espaco + "\n";
            }

            line = line.replace("^L", " " + sublinhadoStr + " ");
            lines_proc.add(line);
        }

        int pdfWidth = 0;
        for (String line : lines_proc)
        {
            if (line.replace("\n", "").length() > pdfWidth)
            {
                pdfWidth = line.replace("\n", "").length();
            }
        }
        // Courier advances 600/1000 em per character, so at 10 points each character takes 6
        // units. A 43-character widest line gives a page 258 wide, and 30 lines give a height of
        // 310.
        PDFWriter pdfw = new PDFWriter(pdfWidth * 6, lines_proc.size() * 10 + 10);
        pdfw.setFont("Type1", "Courier-Bold", "WinAnsiEncoding");
        // The PDF operator rg sets the fill colour used for text, here black.
        pdfw.addRawContent("0 0 0 rg\n");

        for (int i = lines_proc.size() - 1, y = 0; i >= 0; i--, y++)
        {
            pdfw.addText(0, y * 10 + 10, 10, lines_proc.get(i));
        }

        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            File dir = getApplicationContext().getExternalFilesDir(null);
            if (dir != null)
            {
                String caminho = dir.getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/Orcamento.pdf";
                file = new File(caminho);
            }
        } else {
            file = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) + "/Orcamento.pdf");
        }

        try
        {
            if (file != null && (file.getParentFile().mkdirs() || file.getParentFile().isDirectory()) && (file.exists() || file.createNewFile()))
            {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // ISO-8859-1 maps each accented character to a single byte, matching the
                // WinAnsiEncoding font set above.
                fileOutputStream.write(pdfw.asString().getBytes("ISO-8859-1"));
                fileOutputStream.close();
            }
        }
        catch (Exception exc)
        {
        }

        return file;
    }

    private static ArrayList<String> breakLine(String str)
    {
        return breakLine(str, MAXLEN);
    }

    /**
     * Cuts at fixed positions with no regard for word boundaries. A 90-character string with
     * maxLen 42 gives chunks of 42, 42 and 6. A null string, a string no longer than maxLen, or
     * maxLen <= 0 yields a one-element list holding the input unchanged, so the list is never
     * empty.
     */
    private static ArrayList<String> breakLine(String str, int maxLen)
    {
        ArrayList<String> strList = new ArrayList<>();
        if (maxLen <= 0 || str == null || str.length() <= maxLen)
        {
            strList.add(str);
        }
        else
        {
            for (int i = 0; i < str.length(); i += maxLen)
            {
                strList.add(str.substring(i, i + maxLen > str.length() ? str.length() : i + maxLen));
            }
        }
        return strList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes, and non-OK results, are ignored.
        switch (requestCode)
        {
            case REQUEST_CONNECT_DEVICE:
                // Quando vem da SelecaoBluetoothActivity
                if (resultCode == Activity.RESULT_OK)
                {
                    // Pega o mac que retornou na intent, e salva no banco de dados.
                    String macImpressora = data.getStringExtra(SelecaoBluetoothActivity.IMPRESSORA_MAC);
                    // The name is saved even when it is null, and later compared against
                    // impressora to choose the print path.
                    nomeImpressora = data.getStringExtra(SelecaoBluetoothActivity.NOME_IMPRESSORA);
                    if (macImpressora != null && !macImpressora.equals(""))
                    {
                        ConfiguracoesDB.salvar("impressora.mac", macImpressora);
                        ConfiguracoesDB.salvar("impressora.nome", nomeImpressora);

                        // From here the flow repeats the saved-printer branch of
                        // onClickImprimirBluetooth: build the image, then print over the socket
                        // path or through BluetoothService.
                        montarImg();

                        if (impressora.equals(nomeImpressora)) {
                            if (mBluetoothSocket != null)
                            {
                                printImage();
                            }
                            else
                            {
                                connectBluetooth(macImpressora);
                            }
                        }
                        else {
                            try {
                                bluetoothDevice = bluetoothService.getDevByMac(macImpressora);
                                bluetoothService.connect(bluetoothDevice);
                            }
                            catch (Exception ex) {
                                toastLong(getResources().getString(R.string.nao_possivel_conectar) + ", erro: " + ex.getMessage());
                                ConfiguracoesDB.salvar("impressora.mac", "");
                                ConfiguracoesDB.salvar("impressora.nome", "");
                            }
                        }
                    }
                }
                break;
            case REQUEST_ENABLE_BLUETOOTH:
                // Quando vem do dialogo de ativar o bluetooth
                if (resultCode == Activity.RESULT_OK)
                {
                    // With Bluetooth now on, the whole flow is re-run, so the picker or a saved
                    // printer takes over.
                    onClickImprimirBluetooth();
                }
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Dismissed here so an open dialog does not outlive its window.
        if (dialog != null)
        {
            dialog.dismiss();
        }
        if (file != null)
        {
            // Deletes whichever PNG or PDF was generated last; earlier files with the other
            // extension stay on disk.
            file.delete();
        }
        if (bluetoothService != null)
        {
            bluetoothService.stop();
            bluetoothService = null;
        }
        // Cleared before closeNovo, so the closed socket's failing pullEvent ends the event thread
        // without reopening the server.
        mRestart = false;
        closeNovo();

        super.onDestroy();
    }

    //region BluetoothService
    private static class BluetoothHandler extends Handler
    {
        /**
         * A weak reference lets the activity be collected while BluetoothService still holds this
         * handler; later messages then find null and are dropped.
         */
        private final WeakReference<OrcamentoActivity> weakReference;

        BluetoothHandler(OrcamentoActivity activity)
        {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final OrcamentoActivity activity = this.weakReference.get();
            if (activity != null)
            {
                switch (msg.what)
                {
                    case 1: // mudança de estado da conexão
                        switch (msg.arg1)
                        {
                            case 2: // conectando
                                activity.toastLong(R.string.conectando);
                                break;
                            case 3: // conectado
                                activity.toastLong(R.string.imprimindo);
                                // Printing waits for the connected state because
                                // BluetoothService.connect returns before the link is up.
                                activity.imprimir();
                                break;
                        }
                        break;
                    case 5: // conexão perdida
                        activity.toastLong(R.string.conexao_perdida);
                        break;
                    case 6: // não foi possível conectar
                        activity.toastLong(R.string.nao_possivel_conectar);
                        // Clearing both keys makes the next Bluetooth print open the picker
                        // instead of retrying the same device.
                        ConfiguracoesDB.salvar("impressora.mac", "");
                        ConfiguracoesDB.salvar("impressora.nome", "");
                        break;
                }
            }
        }
    }
    //endregion
}
