/*
 * Shows the outcome of issuing the fiscal note in Venda.idNotaFiscal, judged from Venda's static
 * status, and lets the operator print it, e-mail it, refund the sale or mail a failure report.
 * onCreate chooses which buttons are visible from that status. For authorised outcomes it
 * subtracts the sold quantities from stock and dispatches the note, each at most once, guarded by
 * the static flags soldItemsUpdated and sentNote. Printing branches by terminal: built-in printer
 * services, the Android print dialog, a share chooser, or Bluetooth. On Bluetooth, a printer named
 * like impressora goes through Printer/ProtocolAdapter, and any other through BluetoothService,
 * whose BluetoothHandler calls imprimir. The rendered files kept in file and xmlFile are shared by
 * the print, mail and report paths, and onDestroy deletes them and closes every printer
 * connection.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Money;
import br.com.melsatix.util.Util;

import cielo.sdk.order.PrinterListener;
import cielo.sdk.printer.PrinterManager;

import co.poynt.os.model.PrinterStatus;
import co.poynt.os.services.v1.IPoyntReceiptPrintingServiceListener;

import com.datecs.api.printer.Printer;
import com.datecs.api.printer.ProtocolAdapter;
import com.google.gson.annotations.SerializedName;
import com.solralio.peripherals.IDirectPrintListener;
import com.zj.btsdk.BluetoothService;
import com.zj.btsdk.PrintPic;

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

public class FimActivity extends ActivityDefault {
  /**
   * Request code for EstornoActivity; its result, whatever it is, makes onActivityResult run
   * verificarPagamentos to decide whether the refund button stays visible.
   */
  private static final int REQUEST_ESTORNO = 741;

    /**
     * Note XML loaded by sendNota and handed as the "XML" extra of the br.com.veronfce.NFEXML
     * intent; the Gson annotation only affects serialisation of this object by Gson.
     */
    @SerializedName("xml")
    private String xml; 
  /**
   * Printer name compared with nomeImpressora: equality sends printing through
   * connectBluetooth/initPrinter/printImage; any other name goes through bluetoothService and
   * imprimir.
   */
  private static final String impressora = "DPP-350";
  /**
   * Request codes told apart in onActivityResult; REQUEST_GET_DEVICE is only used to close that
   * activity when a network printer connects.
   */
  private static final int REQUEST_ENABLE_BLUETOOTH = 1;
  private static final int REQUEST_GET_DEVICE = 0;
  private static final int REQUEST_CONNECT_DEVICE = 2;
  /**
   * Name of the chosen Bluetooth printer, read from ConfiguracoesDB "impressora.nome" or from the
   * picker's result; being static it is shared by every instance and also passed to createPngFile.
   */
  private static String nomeImpressora;
  /**
   * Listening server opened by waitForConnection; each accepted socket is stored in mPrinterSocket
   * and fed to initPrinter.
   */
  private PrinterServer mPrinterServer;
  private Socket mPrinterSocket;
  private BluetoothSocket mBluetoothSocket;
  /**
   * Set by initPrinter on either the protocol channel or the raw streams, and used by printImage;
   * it stays null until some printer connection succeeds.
   */
  private Printer mPrinter;
  /**
   * Last generated attachments, overwritten by each print, mail or report action and deleted in
   * onDestroy.
   */
  private File xmlFile;
  private File file;
  private BluetoothService bluetoothService;
  private BluetoothDevice bluetoothDevice;
  private Dialog dialog;
  private PrinterManager printerManager;
  private PrinterListener printerListener;
  /**
   * Set only when a contingency batch was partly authorised; while non-null, onClickReportarFalha
   * sends the per-note batch report instead of the single-note one.
   */
  private ArrayList<Venda.ErroAutorizarContingencia> erroLista;
  /**
   * True while the activity is alive; connection failures use it to reopen the printer server, and
   * onDestroy clears it before closing so that the dying polling thread does not reopen anything.
   */
  private boolean mRestart;
  /**
   * Static so that a recreated activity, for example after rotation, does not subtract stock or
   * dispatch the note a second time; this class only ever sets them to true.
   */
  public static boolean soldItemsUpdated;
  public static boolean sentNote;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fim);

    // Listeners must be attached before the status switch, because the denied-note case later
    // replaces the imprimir listener set here.
    setListeners();
    // The LIO printer manager and listener must exist before imprimirLioV2 can run, so they are
    // created here only on that terminal.
    if (isLio2Terminal()) {
        inicializarLio2();
    }
    // The handler keeps only a weak reference, so connection messages arriving after the activity
    // is gone are dropped.
    bluetoothService = new BluetoothService(getBaseContext(), new BluetoothHandler(FimActivity.this));

    // Each status case sets icon, text and button visibility; statuses not listed keep the layout
    // defaults.
    switch (Venda.getStatus()) {
      case Venda.RESULT_ERRO_CERT:
        ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_erro);
        ((TextView) findViewById(R.id.transacao_status)).setText(getString(R.string.result_erro_cert));
        findViewById(R.id.estornar).setVisibility(View.VISIBLE);
        findViewById(R.id.reportar_falha).setVisibility(View.VISIBLE);
        findViewById(R.id.enviar_nota).setVisibility(View.GONE);
        break;
      case Venda.RESULT_ERRO_GERA:
        ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_erro);
        ((TextView) findViewById(R.id.transacao_status)).setText(getString(R.string.result_erro_gera));
        findViewById(R.id.estornar).setVisibility(View.VISIBLE);
        findViewById(R.id.reportar_falha).setVisibility(View.VISIBLE);
        findViewById(R.id.enviar_nota).setVisibility(View.GONE);
        break;
      case Venda.RESULT_ERRO_CONSULTA_RECIBO: //consulta de recibo
        ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_erro);
        ((TextView) findViewById(R.id.transacao_status)).setText(getString(R.string.result_erro_consulta_recibo));
        findViewById(R.id.estornar).setVisibility(View.VISIBLE);
        findViewById(R.id.reportar_falha).setVisibility(View.VISIBLE);
        findViewById(R.id.enviar_nota).setVisibility(View.GONE);
        break;
      // Service unavailable: sending and printing are hidden, and the rejection reason from
      // Venda.getMotivo is shown in place of the authorisation number.
      case Venda.RESULT_ERRO_AMBIENTE_INDISPONIVEL:
        findViewById(R.id.enviar_nota).setVisibility(View.GONE);
        findViewById(R.id.imprimir).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_erro);
        ((TextView) findViewById(R.id.transacao_status)).setText(getString(R.string.nfe_indisponivel));
        findViewById(R.id.mensagem).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.mensagem)).setText(Venda.getMotivo());
        findViewById(R.id.n_autorizacao).setVisibility(View.GONE);
        findViewById(R.id.estornar).setVisibility(View.VISIBLE);
        break;
      case Venda.RESULT_ERRO_XML:
        ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_erro);
        ((TextView) findViewById(R.id.transacao_status)).setText(getString(R.string.result_erro_xml));
        break;
      case Venda.RESULT_ERRO_CTG:
        ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_erro);
        ((TextView) findViewById(R.id.transacao_status)).setText(getString(R.string.result_erro_ctg));
        break;
      case Venda.RESULT_ERRO_AUTORIZAR:
        ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_erro);
        ((TextView) findViewById(R.id.transacao_status)).setText(getString(R.string.result_erro_emitir));
        findViewById(R.id.estornar).setVisibility(View.VISIBLE);
        findViewById(R.id.reportar_falha).setVisibility(View.VISIBLE);
        findViewById(R.id.enviar_nota).setVisibility(View.GONE);
        break;
      // Batch contingency authorisation: with total 5 and qtde 3, the report button appears,
      // sending is hidden, the info icon is used and " 3 de 5" is appended; with qtde 0 the error
      // icon is used; with qtde equal to total the icon and buttons stay as they are.
      case Venda.RESULT_CONTING_AUTORIZADA:
        int total = Venda.getContingTotal();
        int qtde = Venda.getContingAutorizadas();
        if (qtde != total) {
          findViewById(R.id.reportar_falha).setVisibility(View.VISIBLE);
          findViewById(R.id.enviar_nota).setVisibility(View.GONE);
          // Keeping the error list makes onClickReportarFalha attach every failed note of the
          // batch.
          erroLista = Venda.erroListaContingencia;
        }
        if (qtde == 0) {
          ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_erro);
        } else if (qtde < total) {
          ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_info);
        }
        ((TextView) findViewById(R.id.transacao_status)).append(" " + qtde + " " + getString(R.string.de) + " " + total);
        if (!soldItemsUpdated)
          updateItensVendidos();
        if (!sentNote)
          sendNota();
        break;
      // Issued in contingency: printing and sending are enabled, but stock is not updated and
      // nothing is dispatched in this case.
      case Venda.RESULT_CONTING:
        findViewById(R.id.reportar_contingencia).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.transacao_status)).setText(getString(R.string.result_conting));
        ((TextView) findViewById(R.id.mensagem)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.mensagem)).setText(getString(R.string.result_conting_msg));
        enableEnviarNota(true);
        setEnabledImprimir(true);
        break;
      case Venda.RESULT_AUTORIZADA:
        enableEnviarNota(true);
        setEnabledImprimir(true);
        String n_autorizacao = Venda.getNAutorizacao();
        
        // A number "123" becomes the R.string.num text followed by " 123"; null or empty leaves
        // the field blank.
        n_autorizacao = (n_autorizacao != null && !n_autorizacao.isEmpty())?(getString(R.string.num) + " " + n_autorizacao):"";
        ((TextView) findViewById(R.id.n_autorizacao)).setText(n_autorizacao);
        if (!soldItemsUpdated)
          updateItensVendidos();
        if (!sentNote)
          sendNota();
        break;
      // Denied note: the refund button is shown, and the print button is repurposed below as a
      // return to the cart.
      case Venda.RESULT_ERRO_DENEG:
        findViewById(R.id.enviar_nota).setVisibility(View.GONE);
        findViewById(R.id.reportar_falha).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.ico_status)).setImageResource(R.drawable.ico_erro);
        ((TextView) findViewById(R.id.transacao_status)).setText(getString(R.string.result_erro_deneg));
        findViewById(R.id.mensagem).setVisibility(View.VISIBLE);
        String cod_motivo = "[" + Venda.getCodigo() + "] " + Venda.getMotivo();
        ((TextView) findViewById(R.id.mensagem)).setText(cod_motivo);
        findViewById(R.id.n_autorizacao).setVisibility(View.GONE);
        findViewById(R.id.estornar).setVisibility(View.VISIBLE);

        // The print button is enabled so the repurposed return action can be clicked.
        setEnabledImprimir(true);
        final TextView b = ((TextView) findViewById(R.id.imprimir));
        b.setBackgroundResource(R.drawable.button_blue);

        // Tablet landscape layouts take the icon above the text, and other layouts take it on the
        // left.
        if (getResources().getBoolean(R.bool.isTabletLand)) {
          b.setText(R.string.pagto_voltar_u);
          b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_g_ico_iniciar_venda, 0, 0);
        } else {
          b.setText(R.string.pagto_voltar);
          b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_h_ico_iniciar_venda, 0, 0, 0);
        }
        // Replaces the print listener from setListeners, so on a denied note this button never
        // prints.
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (oneClick())
              onClickCarrinho();
          }
        });
        // A denied note is still dispatched, but stock is not subtracted.
        if (!sentNote)
          sendNota();
        break;
      default:
        break;
    }

    // Shows the sale total passed by the caller; without that extra the divider is hidden and the
    // total field keeps its layout value.
    if (getIntent().hasExtra("TOTAL_VENDA")) {
      Bundle bundle = getIntent().getExtras();
      ((TextView) findViewById(R.id.compra_valor)).setText(bundle != null ? bundle.getString("TOTAL_VENDA") : "");
    } else {
      findViewById(R.id.div2).setVisibility(View.INVISIBLE);


    }

    // mRestart must be true before waitForConnection so that a later connection failure reopens
    // the server.
    mRestart = true;
    waitForConnection();
  }

  private void inicializarLio2() {
    printerManager = new PrinterManager(this);
    // Results of LIO printing arrive here and are only reported as toasts.
    printerListener = new PrinterListener() {
      @Override
      public void onWithoutPaper() {
        toastLong(getString(R.string.lioSemPapel));
      }

      @Override
      public void onPrintSuccess() {
        toastLong(getString(R.string.lioSucesso));
      }

      @Override
      public void onError(Throwable throwable) {
        toastLong(getString(R.string.lioErro));
      }
    };
  }

  /**
   * The flag is set first, so a failure is not retried on recreation. Each row from
   * VendasDB.obterQtde subtracts its QTDE from the product's current stock; for example stock 10
   * and QTDE 2.5 stores 7.5. Any exception stops the loop, and rows not yet reached keep their
   * stock.
   */
  private void updateItensVendidos() {
    try {
      soldItemsUpdated = true;
      Cursor c = VendasDB.obterQtde(true, Venda.idNotaFiscal);
      while (c.moveToNext()) {
        String codigo = c.getString(c.getColumnIndex("CD_PRODUTO"));
        float qtdeASubtrair = c.getFloat(c.getColumnIndex("QTDE"));
        ProdutosDB.alterarQtdeEstoque(codigo, ProdutosDB.obterQtdeEstoque(codigo) - qtdeASubtrair);
      }
      c.close();
    } catch (Exception e) {
    }
  }

  /**
   * Posting through mHandler lets the channel listener and background jobs show toasts on the UI
   * thread.
   */
  private void toast(final String text) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        toastLong(text);
      }
    });
  }

  /**
   * The toast is posted to the UI thread, while the reconnect runs on the calling thread, often a
   * worker thread.
   */
  private void error(final String text, final boolean reconnect) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        toastLong(text);
      }
    });

    if (reconnect) {
      waitForConnection();
    }
  }

  /**
   * The progress dialog is shown on the UI thread and the job runs on a new thread; the finally
   * block dismisses the dialog even when the job throws.
   */
  private void doJob(final Runnable job, final int messageId) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        final ProgressDialog progress = ProgressDialog.show(FimActivity.this, getString(R.string.title_please_wait), getString(messageId));
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              job.run();
            } finally {
              progress.dismiss();
            }
          }
        }).start();
      }
    });
  }

  /**
   * Created during activity construction, so it is bound to the main looper and every post runs on
   * the UI thread.
   */
  private final Handler mHandler = new Handler();
  /**
   * Forwards paper, overheating and low-battery events from the printer channel as toasts; barcode
   * and card events are ignored.
   */
  private final ProtocolAdapter.ChannelListener mChannelListener = new ProtocolAdapter.ChannelListener() {

    @Override
    public void onPaperReady(boolean ready) {
      if (ready) {
        toast(getString(R.string.msg_paper_ready));
      } else {
        toast(getString(R.string.msg_no_paper));
      }
    }

    @Override
    public void onReadBarcode() {
    }

    @Override
    public void onReadCard() {
    }

    @Override
    public void onReadEncryptedCard() {
    }

    @Override
    public void onOverHeated(boolean overHeated) {
      if (overHeated) {
        toast(getString(R.string.msg_overheated));
      }
    }

    @Override
    public void onLowBattery(boolean lowBattery) {
      if (lowBattery) {
        toast(getString(R.string.msg_low_battery));
      }
    }
  };

  /**
   * Wraps the input in PatchedInputStream. When the protocol is enabled, the printer talks over
   * channel 1 and a thread polls its events; otherwise the raw streams are used. Either way
   * printImage is posted at the end, so a print starts as soon as a printer connects.
   */
  protected void initPrinter(InputStream in, OutputStream out) throws IOException {
    PatchedInputStream fixedStream = new PatchedInputStream(in);
    final ProtocolAdapter protocol = new ProtocolAdapter(fixedStream, out);

    if (protocol.isProtocolEnabled()) {
      final ProtocolAdapter.Channel channel = protocol.getChannel(1);
      channel.setListener(mChannelListener);

      // Poll printer events until the connection drops
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Polls for an event every 50 ms. An IOException means the link dropped: the server is
          // reopened if the activity is alive, and the thread ends.
          while (true) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            try {
              channel.pullEvent();
            } catch (IOException e) {
              if (mRestart) {
                waitForConnection();
              }
              break;
            }
          }
        }
      }).start();

      mPrinter = new Printer(channel.getInputStream(), channel.getOutputStream());
    } else {
      mPrinter = new Printer(fixedStream, out);
    }

    mHandler.post(new Runnable() {
      @Override
      public void run() {
        printImage();
      }
    });
  }

  /**
   * Synchronized and closes every existing link first, so only one server or socket is open at a
   * time. When a client connects, the device picker is closed, the socket is kept and initPrinter
   * starts printing. A failure to create the server is ignored and leaves mPrinterServer null.
   */
  public synchronized void waitForConnection() {
    closeNovo();

    try {
      mPrinterServer = new PrinterServer(new PrinterServerListener() {
        @Override
        public void onConnect(Socket socket) {

          finishActivity(REQUEST_GET_DEVICE);
          mPrinterSocket = socket;

          try {
            InputStream in = mPrinterSocket.getInputStream();
            OutputStream out = mPrinterSocket.getOutputStream();
            initPrinter(in, out);
          } catch (IOException e) {
            error(getString(R.string.msg_failed_to_init), mRestart);
          }
        }
      });
    } catch (IOException e) { }
  }

  /**
   * Only the network side is closed here; the Bluetooth connect and init then run inside doJob on
   * a worker thread behind a progress dialog.
   */
  private void connectBluetooth(final String address) {
    closeNetwork();

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    doJob(new Runnable() {
      @Override
      public void run() {
        // Discovery is cancelled before connecting because an ongoing scan slows down RFCOMM
        // connections.
        adapter.cancelDiscovery();

        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        InputStream in;
        OutputStream out;

        try {
          BluetoothSocket connection = device.createRfcommSocketToServiceRecord(uuid);
          connection.connect();

          mBluetoothSocket = connection;
          in = mBluetoothSocket.getInputStream();
          out = mBluetoothSocket.getOutputStream();
        } catch (IOException e) {
          // A failed connection also clears the stored MAC and name, so the next Bluetooth print
          // opens the printer picker again.
          error(getString(R.string.nao_possivel_conectar), mRestart);
          ConfiguracoesDB.salvar("impressora.mac", "");
          ConfiguracoesDB.salvar("impressora.nome", "");
          return;
        }

        try {
          initPrinter(in, out);
        } catch (IOException e) {
          // If the link opened but init failed, the socket is closed and no reconnect is
          // attempted.
          closeBlutooth();
          error(getString(R.string.msg_failed_to_init), false);
        }
      }
    }, R.string.msg_connecting);
  }

  /**
   * The field is cleared even if close throws, so callers checking mBluetoothSocket treat the link
   * as gone.
   */
  private synchronized void closeBlutooth() {
    try {
      if (mBluetoothSocket != null) {
        mBluetoothSocket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    mBluetoothSocket = null;
  }

  /**
   * Both directions are shut down before close, then the server is closed; both fields end up null
   * whatever failed.
   */
  private synchronized void closeNetwork() {
    // Close connection
    try {
      if (mPrinterSocket != null) {
        mPrinterSocket.shutdownInput();
        mPrinterSocket.shutdownOutput();
        mPrinterSocket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    mPrinterSocket = null;

    // Close server
    try {
      if (mPrinterServer != null) {
        mPrinterServer.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    mPrinterServer = null;
  }

  private synchronized void closeNovo() {
    closeBlutooth();
    closeNetwork();
  }

  /**
   * Needs file from montarImg and mPrinter from initPrinter. The PNG is decoded into one int per
   * pixel (a 384 x 1000 image gives 384000 ints) and the bitmap is recycled before the slow
   * printer I/O runs on the job thread.
   */
  private void printImage() {
    doJob(new Runnable() {
      @Override
      public void run() {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        try {
            // The printer is reset before each image so that state left by an earlier job does not
            // affect this one.
            mPrinter.reset();
            mPrinter.printImage(pixels, width, height, 1, true);

            mPrinter.feedPaper(110);
        } catch (IOException e) {
          error(getString(R.string.msg_failed_to_print_text), mRestart);
        }
      }
    }, R.string.msg_printing);
  }



  /**
   * Back goes to MainActivity through onClickInicio instead of finishing this screen.
   */
  @Override
  public void onBackPressed() {
    onClickInicio();
  }

  /**
   * Every button acts only when oneClick() returns true.
   */
  private void setListeners() {
    findViewById(R.id.home_btn_inicio).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (oneClick())
          onClickInicio();
      }
    });
    findViewById(R.id.reportar_falha).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (oneClick())
          onClickReportarFalha();
      }
    });
    findViewById(R.id.enviar_nota).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (oneClick())
          onClickEnviarNota();
      }
    });
    findViewById(R.id.imprimir).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (oneClick()) {
          // Terminal checks run in this order and the first match wins; only a generic device
          // falls through to the dialog offering Bluetooth, Android print or share.
          if (isPoyntTerminal()) {
            onClickImprimirPoynt();
          } else if (isCarbon10Terminal()) {
            onClickImprimirCarbon();
          } else if(isLio2Terminal()){
              imprimirLioV2();
          } else if (Util.isPOSAndroidTerminal()) {
            Util.onClickImprimirPosAndroid(Venda.idNotaFiscal, FimActivity.this, true);
          } else {
            dialog = new Dialog(FimActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_impressao);
            dialog.findViewById(R.id.dialog_btn_bluetooth).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (oneClick()) {
                  onClickImprimirBluetooth();
                  dialog.dismiss();
                }
              }
            });

            // The Android print option is shown only from KitKat on, since PrintManager and
            // PrintDocumentAdapter exist from that API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              dialog.findViewById(R.id.dialog_btn_android).setVisibility(View.VISIBLE);
              dialog.findViewById(R.id.dialog_btn_android).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (oneClick()) {
                    onClickImprimirAndroid();
                    dialog.dismiss();
                  }
                }
              });
            }

            dialog.findViewById(R.id.dialog_btn_outro).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (oneClick()) {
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
    findViewById(R.id.reportar_contingencia).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (oneClick())
          onClickReportarContingencia();
      }
    });
    findViewById(R.id.estornar).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (oneClick())
          estornar();
      }
    });
  }

  /**
   * montarImg renders the receipt into file, which is decoded and sent to the LIO printer. The
   * toast only means the job was submitted; the real outcome comes through printerListener. Any
   * exception gives the LIO error toast.
   */
  private void imprimirLioV2() {
    try {
      Bitmap bitmap;
      HashMap<String, Integer> attributes = new HashMap<>();
      montarImg();
      bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
      attributes.put("key_attributes_align", 2);
      printerManager.printImage(bitmap, attributes, printerListener);
      toastLong(getString(R.string.lioImprimindo));
    } catch (Exception e) {
      toastLong(getString(R.string.lioErro));
    }
  }

  private void enableEnviarNota(boolean bool) {
    (findViewById(R.id.enviar_nota)).setEnabled(bool);
  }

  private void setEnabledImprimir(boolean bool) {
    (findViewById(R.id.imprimir)).setEnabled(bool);
  }

  /**
   * CLEAR_TOP brings back the existing MainActivity and removes the activities above it, this one
   * included.
   */
  private void onClickInicio() {
    Intent i = new Intent(this, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
  }

  /**
   * With a batch error list the batch report is used. Otherwise the note's company, access key and
   * issue date are read; if the note row is missing, Util.idEmpresa, an empty key and the current
   * date stand in.
   */
  private void onClickReportarFalha() {
    if (erroLista != null) {
      reportarFalhaContigencia();
    } else {
      int idEmpresa;
      String chave_acesso, dt_emissao;
      String desc, empresa_razaoSocial, subject;

      Cursor c = NotasFiscaisDB.obter(Venda.idNotaFiscal);
      if (c.getCount() > 0) {
        c.moveToFirst();

        idEmpresa = c.getInt(c.getColumnIndex("ID_EMPRESA"));
        chave_acesso = c.getString(c.getColumnIndex("CHAVE_ACESSO"));
        dt_emissao = c.getString(c.getColumnIndex("DT_EMISSAO"));
      } else {
        idEmpresa = Util.idEmpresa;
        chave_acesso = "";
        dt_emissao = Util.dataPadrao(new Date());
      }
      c.close();

      c = EmissoresDB.obter(idEmpresa);
      c.moveToFirst();

      empresa_razaoSocial = c.getString(c.getColumnIndex("RAZAO_SOCIAL"));
      c.close();

      // Converts the stored issue time from yyyy-MM-dd'T'kk:mm:ss to dd/MM/yyyy kk:mm:ss for the
      // mail body; a parse failure puts a fixed text in place of the date.
      try {
        desc = "Relatório de falha.<br>Data: " +
                DateFormat.format("dd/MM/yyyy kk:mm:ss",
                    new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Util.locale).parse(dt_emissao)) + ".";
      } catch (Exception e) {
        desc = "Relatório de falha.<br>Data: " + "(Falha ao obter data)." ;
      }

      // Generation, certificate, receipt-query and authorisation errors with a failure message are
      // mailed as text only; every other case attaches the note XML and the service response.
      if ((Venda.getStatus() == Venda.RESULT_ERRO_GERA
          || Venda.getStatus() == Venda.RESULT_ERRO_CERT
          || Venda.getStatus() == Venda.RESULT_ERRO_CONSULTA_RECIBO
          || Venda.getStatus() == Venda.RESULT_ERRO_AUTORIZAR)
          && Venda.msgFalhaEmissao != null && Venda.msgFalhaEmissao.length() > 0) {
        desc = desc + "  " + Venda.msgFalhaEmissao;
        desc = Util.fromHtml(desc).toString();

        Util.sendMail(this, getString(R.string.app_mail_atendimento), "Relatório de falha - " + empresa_razaoSocial, desc);
      } else {
        try {
          xmlFile = createXMLFile(chave_acesso);
        } catch (Exception e) {
          toastLong(R.string.xml_falha);
          return;
        }

        try {
          // The second attachment is prefixed "falha-" and holds the service response from
          // Venda.getResposta.
          file = createXMLFile("falha-" + chave_acesso, Venda.getResposta());
        } catch (Exception e) {
          toastLong(R.string.xml_falha);
          return;
        }

        subject = "Relatório de falha - " + empresa_razaoSocial;
        desc = Util.fromHtml(desc).toString();
        Util.sendMail(this, getString(R.string.app_mail_atendimento), subject, desc, xmlFile, file);
      }
    }
  }

  /**
   * Two attachment slots per failed note: with 3 errors the array has 6 entries, filled as pairs
   * at 0/1, 2/3 and 4/5. The company comes from the first error's note; if that lookup fails, the
   * body gets an error remark and the subject an empty company name.
   */
  private void reportarFalhaContigencia() {
    File[] files = new File[erroLista.size() * 2];
    int i = 0, j = 0, idEmpresa;
    String desc, erro, empresa_razaoSocial = "", subject;

    try {
      Cursor c = NotasFiscaisDB.obter(erroLista.get(0).idNotaFiscal);
      c.moveToFirst();

      idEmpresa = c.getInt(c.getColumnIndex("ID_EMPRESA"));
      c.close();

      c = EmissoresDB.obter(idEmpresa);
      c.moveToFirst();

      empresa_razaoSocial = c.getString(c.getColumnIndex("RAZAO_SOCIAL"));
      c.close();

      erro = "";
    } catch (Exception e) {
      erro = " Erro ao obter dados da nota.";
    }

    try {
      desc = "Relatório de falha.<br>Data: " +
              DateFormat.format("dd/MM/yyyy kk:mm:ss",
                  new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Util.locale).parse(Util.dataPadrao(new Date()))) + ".";
    } catch (Exception e) {
      desc = "Relatório de falha.<br>Data: " + "(Falha ao obter data)." ;
    }
    desc = desc + erro;

    // Any attachment that cannot be created aborts the whole report after a toast.
    for (ArrayList<Venda.ErroAutorizarContingencia> vendas = erroLista; i < vendas.size(); i++) {
      try {
        xmlFile = createXMLFile(vendas.get(i).chaveAcesso);
      } catch (Exception e) {
        toastLong(R.string.xml_falha);
        return;
      }

      try {
        // A missing response XML is written as empty content instead of failing.
        file = createXMLFile("falha-" + vendas.get(i).chaveAcesso, (vendas.get(i).respostaXml != null ? vendas.get(i).respostaXml : ""));
      } catch (Exception e) {
        toastLong(R.string.xml_falha);
        return;
      }

      files[j++] = xmlFile;
      files[j++] = file;
    }

    subject = "Relatório de falha, autorizar contingência - " + empresa_razaoSocial;
    desc = Util.fromHtml(desc).toString();
    Util.sendMail(this, getString(R.string.app_mail_atendimento), subject, desc, files);
  }

  /**
   * Builds a contingency report from the authorisation service address ("AUT"), the note's stored
   * XML and the issuer's name. A text file holds device model, service address, SDK level, serial
   * number and the failure message, a second file holds the XML, and both are mailed to support.
   */
  private void onClickReportarContingencia() {
    String caminho, host, cd_ibge, uf;
    int porta;
    String xml;
    String empresa_razaoSocial;
    int idEmpresa;
    String subject, mensagem, info;
    File infoFile, xmlReportFile;

    Cursor c = NotasFiscaisDB.obterEnderecoServico("AUT");
    c.moveToFirst();
    host = c.getString(c.getColumnIndex("HOST"));
    porta = c.getInt(c.getColumnIndex("PORTA"));
    caminho = c.getString(c.getColumnIndex("CAMINHO"));
    uf = c.getString(c.getColumnIndex("UF"));
    cd_ibge = c.getString(c.getColumnIndex("CD_IBGE"));
    c.close();

    c = NotasFiscaisDB.obter(Venda.idNotaFiscal);
    c.moveToFirst();
    idEmpresa = c.getInt(c.getColumnIndex("ID_EMPRESA"));
    xml = c.getString(c.getColumnIndex("NFEXML"));
    c.close();

    c = EmissoresDB.obter(idEmpresa);
    c.moveToFirst();
    empresa_razaoSocial = c.getString(c.getColumnIndex("RAZAO_SOCIAL"));
    c.close();

    try {
      mensagem = "Relatório de contingência.<br>Data: " +
              DateFormat.format("dd/MM/yyyy kk:mm:ss",
                  new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Util.locale).parse(Util.dataPadrao(new Date()))) + ".";
    } catch (Exception e) {
      mensagem = "Relatório de contingência.<br>Data: " + "(Falha ao obter data)." ;
    }
    info = "Informações: Build.MODEL: " + Build.MODEL;
    info += ", Endereço Serviço: ";
    info += "HOST = " + host;
    info += ", PORTA = " + porta;
    info += ", CAMINHO = " + caminho;
    info += ", UF = " + uf;
    info += ", CDIBGE = " + cd_ibge + ".";
    info += ". VERSÃO: 1.01.28";
    info += ". VERSÃO SDK: " + Build.VERSION.SDK_INT;
    info += ". NÚMERO DE SÉRIE: " + getNumeroSerie();
    info += ". FALHA: " + Venda.msgFalhaEmissao;
    try {
      // If either report file cannot be created, nothing is mailed.
      infoFile = createrReporteFile(info, "info");
    } catch (Exception e) {
      toastLong(R.string.file_contingencia);
      return;
    }

    try {
      xmlReportFile = createrReporteFile(xml, "xml");
    } catch (Exception e) {
      toastLong(R.string.file_contingencia);
      return;
    }

    subject = "Relatório de contingência - " + empresa_razaoSocial;
    mensagem = Util.fromHtml(mensagem).toString();
    Util.sendMail(this, getString(R.string.app_mail_atendimento), subject, mensagem, infoFile, xmlReportFile);
  }

  /**
   * Requires both the sale id and total extras; without them the button does nothing. The
   * outstanding balance from VendasDB.calcularSaldoPagar is formatted through Money and passed
   * along with the flag marking a refund for a cancelled note.
   */
  private void estornar() {
    if (getIntent().hasExtra("ID_VENDA") && getIntent().hasExtra("TOTAL_VENDA")) {
      int idVenda = getIntent().getIntExtra("ID_VENDA", 0);
      String totalVenda = getIntent().getStringExtra("TOTAL_VENDA");

      String saldo = new Money(VendasDB.calcularSaldoPagar(idVenda)).toString();

      Intent intent = new Intent(FimActivity.this, EstornoActivity.class);
      intent.putExtra("ID_VENDA", idVenda);
      intent.putExtra("TOTAL_VENDA", totalVenda);
      intent.putExtra("SALDO_VENDA", saldo);
      intent.putExtra("ESTORNO_NOTA_CANCELADA", true);
      startActivityForResult(intent, REQUEST_ESTORNO);
    }
  }

  /**
   * Called after the refund screen returns: the refund button stays visible only while the note
   * still has payments listed, and is hidden when the note row is missing.
   */
  private void verificarPagamentos() {
    Cursor c = NotasFiscaisDB.obter(Venda.idNotaFiscal);
    if (c.getCount() > 0) {
      c.moveToFirst();

      int idNotaFiscal = c.getInt(c.getColumnIndex("_id"));
      c.close();

      c = PagamentosDB.listarPagamentos(idNotaFiscal);
      findViewById(R.id.estornar).setVisibility(c.moveToFirst() ? View.VISIBLE : View.GONE);
    } else {
      findViewById(R.id.estornar).setVisibility(View.GONE);
    }
    // Closes whichever cursor c holds at this point: the payments cursor in the first branch, the
    // note cursor in the second.
    c.close();
  }

  /**
   * Builds the customer mail from the note and issuer rows, a PDF of the receipt text and the XML,
   * then opens a dialog prefilled with the customer e-mail that the operator can edit before
   * sending.
   */
  private void onClickEnviarNota() {
    int idEmpresa;
    String chaveAcesso, dt_emissao, qrcode, modelo, razaoSocial, cliente_email;
    String subject, mensagem, tipo = "";

    Cursor c = NotasFiscaisDB.obter(Venda.idNotaFiscal);
    c.moveToFirst();
    idEmpresa = c.getInt(c.getColumnIndex("ID_EMPRESA"));
    chaveAcesso = c.getString(c.getColumnIndex("CHAVE_ACESSO"));
    dt_emissao = c.getString(c.getColumnIndex("DT_EMISSAO"));
    qrcode = c.getString(c.getColumnIndex("QR_CODE"));
    modelo = c.getString(c.getColumnIndex("MODELO"));
    cliente_email = c.getString(c.getColumnIndex("C_EMAIL"));
    c.close();

    c = EmissoresDB.obter(idEmpresa);
    c.moveToFirst();
    razaoSocial = c.getString(c.getColumnIndex("RAZAO_SOCIAL"));
    c.close();

    try {
      mensagem = "Prezado cliente.<br>Seguem em anexo documentos eletrônicos referentes à sua compra em " +
              DateFormat.format("dd/MM/yyyy kk:mm:ss",
                  new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Util.locale).parse(dt_emissao)) + ".";
    } catch (Exception e) {
      mensagem = "Prezado cliente.<br>Seguem em anexo documentos eletrônicos referentes à sua compra em " + "(Falha ao obter data).";
    }

    // Model "65" adds the QR code link and access key, "59" only sets the subject suffix, and "55"
    // adds the web service host plus path (empty when no WEB/NFE row exists) and the access key.
    if (modelo.equals("65")) {
      tipo = " - Nota Fiscal Eletrônica";
      mensagem += "<br><br><b>Consulte a Nota Fiscal Eletrônica em:</b><br>" + qrcode;
      mensagem += "<br><br><b>Chave de acesso:</b> " + chaveAcesso;
    } else if (modelo.equals("59")) {
      tipo = " - Cupom Fiscal Eletrônico";
    } else if (modelo.equals("55")) {
      tipo = " - Nota Fiscal Eletrônica";

      c = NotasFiscaisDB.obterEnderecoServico("WEB", "NFE");
      mensagem += "<br><br><b>Consulte a Nota Fiscal Eletrônica em:</b><br>" + (c.moveToFirst() ? c.getString(c.getColumnIndex("HOST")) + c.getString(c.getColumnIndex("CAMINHO")) : "");
      mensagem += "<br><br><b>Chave de acesso:</b> " + chaveAcesso;
      c.close();
    }


    mensagem += "<br><br><br>Atenciosamente,<br>" + razaoSocial + ".";
    try {
      // The receipt text from Danfe or ExtratoCFe is split into lines for createPdfFile; the
      // second argument true is passed to both generators for this mailed copy.
      if (modelo.equals("65") || modelo.equals("55")) {
        file = createPdfFile(Danfe.danfeSimplificadoEnviar(Venda.idNotaFiscal, true).split("\n"), chaveAcesso, qrcode);
      }else if (modelo.equals("59")) {
        file = createPdfFile( ExtratoCFe.getExtratoCFeFormatado(Venda.idNotaFiscal, true).split("\n") , chaveAcesso, qrcode);
      }
    } catch (Exception e) {
      toastLong(R.string.danfe_falha);
      return;
    }

    try {
      xmlFile = createXMLFile(chaveAcesso);
    } catch (Exception e) {
      toastLong(R.string.xml_falha);
      return;
    }

    subject = razaoSocial + tipo;
    mensagem = Util.fromHtml(mensagem).toString();

    dialog = new Dialog(FimActivity.this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_email);

    ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.enviar_nota_para);

    ((EditText) dialog.findViewById(R.id.dialog_edit_desc)).setText(cliente_email);
    dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (oneClick())
          dialog.dismiss();
      }
    });

    // Final copies let the positive-button listener use the subject and body.
    final String subject_ = subject;
    final String mensagem_ = mensagem;
    dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (oneClick()) {
          // The address is read when the button is clicked, so an edit made in the dialog is used.
          String email_ = ((TextView) dialog.findViewById(R.id.dialog_edit_desc)).getText().toString();
          Util.sendMail(FimActivity.this, email_, subject_, mensagem_, xmlFile, file);
          dialog.dismiss();
        }
      }
    });
    dialog.show();
  }

  /**
   * Renders the receipt lines and QR code into a bitmap with 15f and 320 passed to createBitmap,
   * and submits it to the receipt service under a random job id; the listener reports queued or
   * failed.
   */
  private void onClickImprimirPoynt() {
    Cursor c = NotasFiscaisDB.obter(Venda.idNotaFiscal);
    c.moveToFirst();
    String qrcode = c.getString(c.getColumnIndex("QR_CODE"));
    String modelo = c.getString(c.getColumnIndex("MODELO"));
    c.close();

    try {
      Bitmap b = null; 
      if(modelo.equals("65") || modelo.equals("55")){
        b = createBitmap(Danfe.danfeSimplificadoEnviar(Venda.idNotaFiscal,false).split("\n"), qrcode, 15f, 320);
      }else if(modelo.equals("59")){    
        b = createBitmap(ExtratoCFe.getExtratoCFeFormatado(Venda.idNotaFiscal,false).split("\n") , qrcode, 15f, 320);
      }
      MainActivity.receiptPrintingService.printBitmap(UUID.randomUUID().toString(), b, receiptPrintingServiceListener);
    } catch (RemoteException e) {
      toastLong(R.string.imprimir_falha);
    }
  }

  /**
   * Queued and failed callbacks only give feedback to the operator; no retry is made.
   */
  private IPoyntReceiptPrintingServiceListener receiptPrintingServiceListener =
      new IPoyntReceiptPrintingServiceListener.Stub() {
        @Override
        public void printQueued() {
          toastLong(R.string.imprimindo_aguarde);
        }
        @Override
        public void printFailed(PrinterStatus printerStatus) {
          toastLong(R.string.imprimir_falha);
        }
      };

  /**
   * Same as the Poynt path, but with 22f passed to createBitmap and printing through
   * carbonPrintService with printListener.
   */
  private void onClickImprimirCarbon() {
    Cursor c = NotasFiscaisDB.obter(Venda.idNotaFiscal);
    c.moveToFirst();
    String qrcode = c.getString(c.getColumnIndex("QR_CODE"));
    String modelo = c.getString(c.getColumnIndex("MODELO"));
    c.close();

    try {
      Bitmap b = null;
      if(modelo.equals("65") || modelo.equals("55")) {
        b = createBitmap(Danfe.danfeSimplificadoEnviar(Venda.idNotaFiscal,false).split("\n"), qrcode, 22f, 320);
      }else if(modelo.equals("59")){
        b = createBitmap(ExtratoCFe.getExtratoCFeFormatado(Venda.idNotaFiscal,false).split("\n"), qrcode, 22f, 320);
      }
      MainActivity.carbonPrintService.printBitmap(printListener, b);
    } catch (RemoteException e) {
      toastLong(R.string.imprimir_falha);
    }
  }


  /**
   * Start and block both show the "please wait" message, cancel and failure show the print
   * failure, and completion is silent.
   */
  private IDirectPrintListener printListener = new IDirectPrintListener.Stub() {
    @Override
    public void started(String printId) {
      toastLong(R.string.imprimindo_aguarde);
    }

    @Override
    public void block(String printId, String reason) {
      toastLong(R.string.imprimindo_aguarde);
    }

    @Override
    public void complete(String printId) {
    }

    @Override
    public void cancel(String printId) {
      toastLong(R.string.imprimir_falha);
    }

    @Override
    public void failed(String printId, String reason) {
      toastLong(R.string.imprimir_falha);
    }
  };

  /**
   * Renders the current note into a PNG kept in file, passing nomeImpressora to createPngFile; it
   * must run before printImage, imprimir or imprimirLioV2 read file. A failure is only toasted,
   * not thrown.
   */
  public void montarImg() {
    String chaveAcesso, qrcode, modelo;

    Cursor c = NotasFiscaisDB.obter(Venda.idNotaFiscal);
    c.moveToFirst();
    chaveAcesso = c.getString(c.getColumnIndex("CHAVE_ACESSO"));
    qrcode = c.getString(c.getColumnIndex("QR_CODE"));
    modelo = c.getString(c.getColumnIndex("MODELO"));
    c.close();

    try {
      if (modelo.equals("65") || modelo.equals("55")) {
       file = createPngFile(Danfe.danfeSimplificadoEnviar(Venda.idNotaFiscal, false).split("\n"), chaveAcesso, qrcode, nomeImpressora);
      }else if (modelo.equals("59")) {
          file = createPngFile(ExtratoCFe.getExtratoCFeFormatado(Venda.idNotaFiscal, false).split("\n"), chaveAcesso, qrcode, nomeImpressora);
      }

    } catch (Exception e) {
      toastLong(R.string.danfe_falha);
    }
  }

  /**
   * Bluetooth off: enabling is requested, and onActivityResult calls this method again on success.
   * No stored MAC: the picker opens and its result continues in onActivityResult. Otherwise the
   * stored printer is used directly.
   */
  private void onClickImprimirBluetooth() {
    if (bluetoothService.isAvailable()) {
      if (!bluetoothService.isBTopen()) {
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBTIntent, REQUEST_ENABLE_BLUETOOTH);
      } else {
        final String macAddress = ConfiguracoesDB.obter("impressora.mac");
        if (macAddress.equals("")) {
          Intent serverIntent = new Intent(this, SelecaoBluetoothActivity.class);
          startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        } else {
          nomeImpressora = ConfiguracoesDB.obter("impressora.nome");
          montarImg();
            // Matching name: an open socket is reused through printImage, or connectBluetooth
            // connects and initPrinter then posts printImage. Any other name connects through
            // bluetoothService, and BluetoothHandler calls imprimir once connected.
            if(impressora.equals(nomeImpressora)) {
              if (mBluetoothSocket != null) {
                printImage();
              } else {
                connectBluetooth(macAddress);
              }
            }else{
              try{
                bluetoothDevice = bluetoothService.getDevByMac(macAddress);
                bluetoothService.connect(bluetoothDevice);
              }catch(Exception e){
                toastLong(getResources().getString(R.string.nao_possivel_conectar) + ", erro: " + e.getMessage());
                ConfiguracoesDB.salvar("impressora.mac", "");
                ConfiguracoesDB.salvar("impressora.nome", "");
              }
            }
        }
      }
    } else {
      toastLong(R.string.bluetooth_indisponivel);
    }
  }

  /**
   * Renders the receipt as a PDF, then hands the system print dialog an adapter that streams that
   * file unchanged.
   */
  private void onClickImprimirAndroid() {
    String chave_acesso, qrcode, modelo;

    Cursor c = NotasFiscaisDB.obter(Venda.idNotaFiscal);
    c.moveToFirst();
    chave_acesso = c.getString(c.getColumnIndex("CHAVE_ACESSO"));
    qrcode = c.getString(c.getColumnIndex("QR_CODE"));
    modelo = c.getString(c.getColumnIndex("MODELO"));
    c.close();

    try {
      if (modelo.equals("65") || modelo.equals("55")) {
        file = createPdfFile(Danfe.danfeSimplificadoEnviar(Venda.idNotaFiscal, false).split("\n"), chave_acesso, qrcode);
      }else if (modelo.equals("59")) {
          file = createPdfFile(ExtratoCFe.getExtratoCFeFormatado(Venda.idNotaFiscal, false).split("\n"), chave_acesso, qrcode);
      }
    } catch (Exception e) {
      toastLong(R.string.danfe_falha);
      return;
    }

    PrintDocumentAdapter pda = new PrintDocumentAdapter() {
      @Override
      public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor pfd, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream in = null;
        OutputStream out = null;
        try {
          in = new FileInputStream(file);
          out = new FileOutputStream(pfd.getFileDescriptor());

          byte[] buf = new byte[1024];
          int bytesRead;
          // Copies in 1 KB chunks until read returns -1 at end of file, then reports all pages as
          // written.
          while ((bytesRead = in.read(buf)) > 0) {
            out.write(buf, 0, bytesRead);
          }
          callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
          callback.onWriteFailed(e.getMessage());
        } finally {
          try {
            if (in != null)
              in.close();
            if (out != null)
              out.close();
          } catch (Exception e) {
          }
        }
      }

      @Override
      public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
          callback.onLayoutCancelled();
        } else {
          PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(getString(R.string.nota)).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
          // The document is reported with no page count, and passing true tells the framework the
          // content changed so it calls onWrite.
          callback.onLayoutFinished(pdi, true);
        }
      }
    };

    PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
    if (printManager != null)
      printManager.print(getString(R.string.nota), pda, null);
  }

  /**
   * Renders a PDF and offers it through a share chooser under a FileProvider URI with read
   * permission.
   */
  private void onClickImprimirOutro() {
    String chave_acesso;
    String qrcode, modelo;

    Cursor c = NotasFiscaisDB.obter(Venda.idNotaFiscal);
    c.moveToFirst();

    chave_acesso = c.getString(c.getColumnIndex("CHAVE_ACESSO"));

    qrcode = c.getString(c.getColumnIndex("QR_CODE"));
    modelo = c.getString(c.getColumnIndex("MODELO"));
    c.close();
    try {
      if (modelo.equals("65") || modelo.equals("55")) {
        file = createPdfFile(Danfe.danfeSimplificadoEnviar(Venda.idNotaFiscal, false).split("\n"), chave_acesso, qrcode);
      }else if (modelo.equals("59")) {
          file = createPdfFile(ExtratoCFe.getExtratoCFeFormatado(Venda.idNotaFiscal, false).split("\n"), chave_acesso, qrcode);
      }
    } catch (Exception e) {
      toastLong(R.string.danfe_falha);
      return;
    }

    try {
      Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("application/pdf");
      intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.nota));
      intent.putExtra(Intent.EXTRA_STREAM,  FileProvider.getUriForFile(getBaseContext(), getString(R.string.fileprovider), file));
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      // Above API 28 read and write permission on the URI is granted to every app that resolves
      // the chooser intent before it is started.
      if (Build.VERSION.SDK_INT>28) {
        Intent shareIntent = Intent.createChooser(intent, getString(R.string.enviar_n_nota));
        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        Uri fileUri =FileProvider.getUriForFile(getApplicationContext(), getString(R.string.fileprovider), file);
        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          grantUriPermission(packageName, fileUri,
                  Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(shareIntent);
      }else{
        startActivity(Intent.createChooser(intent, getString(R.string.enviar_n_nota)));
      }
    } catch (Exception e) {
      toastLong(R.string.imprimir_falha);
    }

  }

  /**
   * Called by BluetoothHandler once BluetoothService reports a connection; draws the PNG from
   * montarImg at the origin of a 384-pixel-wide canvas and writes the resulting bytes to the
   * printer.
   */
  private void imprimir() {
    PrintPic pg = new PrintPic();
    pg.initCanvas(384);
    pg.initPaint();
    pg.drawImage(0, 0, file.getAbsolutePath());
    bluetoothService.write(pg.printDraw());
  }

  /**
   * Returns to the cart for the same sale when ID_VENDA was passed; CLEAR_TOP reuses an existing
   * VendaActivity.
   */
  private void onClickCarrinho() {
    Intent i = new Intent(this, VendaActivity.class);
    if (getIntent().hasExtra("ID_VENDA")) {
      i.putExtra("ID_VENDA", getIntent().getIntExtra("ID_VENDA", 0));
    }
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
  }
  /**
   * The weak reference lets the activity be collected while BluetoothService still posts messages;
   * after that, messages are ignored.
   */
  private static class BluetoothHandler extends Handler {
    private final WeakReference<FimActivity> weakReference;
    BluetoothHandler(FimActivity activity) {
      this.weakReference = new WeakReference<>(activity);
    }
    @Override
    public void handleMessage(Message msg) {
      final FimActivity activity = weakReference.get();
      if (activity != null) {
        switch (msg.what) {
          case 1: // state change
          switch (msg.arg1){
            case 3: // connected
              activity.toastLong(R.string.imprimindo);
              activity.imprimir();
              break;
            case 2: // connecting
              activity.toastLong(R.string.conectando);
              break;
          }
        break;
          case 5: // connection lost
            activity.toastLong(R.string.conexao_perdida);
            break;
          case 6: // unable to connect
            activity.toastLong(R.string.nao_possivel_conectar);
            // Failing to connect forgets the stored printer, so the next print opens the picker.
            ConfiguracoesDB.salvar("impressora.mac", "");
            ConfiguracoesDB.salvar("impressora.nome", "");
            break;
        }
      }
    }
  }
    /**
     * Runs BackupWeb.executeDispatch off the UI thread with the device serial number and the
     * CNPJCPF of the issuer Util.idEmpresa. Any exception, including the activity already being
     * collected, is swallowed.
     */
    private static class SendNotaTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<FimActivity> weakReference;
        SendNotaTask(FimActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... strings) {
            try {
                final FimActivity activity = weakReference.get();
                String numero_serie = activity.getNumeroSerie(), cnpjcpf;
                Cursor cEmissor = EmissoresDB.obter(Util.idEmpresa);
                cEmissor.moveToFirst();
                cnpjcpf = cEmissor.getString(cEmissor.getColumnIndex("CNPJCPF"));
                cEmissor.close();
                BackupWeb.executeDispatch(activity.getBaseContext(), numero_serie, cnpjcpf);

            } catch (Exception e) {
            }
            return null;
        }
    }


  /**
   * The flag is set before any work, so recreation never repeats the dispatch even if it fails.
   * The backup dispatch starts only when Util.isConnected says there is a connection, and the note
   * XML is then offered to another app through the br.com.veronfce.NFEXML action.
   */
  public void sendNota(){
      sentNote = true;
      if (Util.isConnected(this)) {
          new SendNotaTask(FimActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
      try {
          xml = NotasFiscaisDB.obterXML(Venda.idNotaFiscal);
          if (xml != null) {
              Intent sendXml = new Intent("br.com.veronfce.NFEXML");
              sendXml.putExtra("XML", xml);
              // If no activity handles the action, the ActivityNotFoundException is caught below
              // and nothing else happens.
              startActivityForResult(sendXml, 963);
          }
      } catch (Exception e) {
      }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Same routing as onClickImprimirBluetooth, except the picked address and name are saved
      // first, so later prints skip the picker.
      case REQUEST_CONNECT_DEVICE:
        if (resultCode == Activity.RESULT_OK) {
          String address = data.getStringExtra(SelecaoBluetoothActivity.IMPRESSORA_MAC);
          nomeImpressora = data.getStringExtra(SelecaoBluetoothActivity.NOME_IMPRESSORA);
          if(address != null && !address.equals("")) {
            ConfiguracoesDB.salvar("impressora.mac", address);
            ConfiguracoesDB.salvar("impressora.nome", nomeImpressora);
            montarImg();
            if (impressora.equals(nomeImpressora)) {
              if (mBluetoothSocket != null) {
                printImage();
              } else {
                connectBluetooth(address);
              }
            } else {
              try {
                bluetoothDevice = bluetoothService.getDevByMac(address);
                bluetoothService.connect(bluetoothDevice);
              } catch (Exception e) {
                toastLong(getResources().getString(R.string.nao_possivel_conectar) + ", erro: " + e.getMessage());
                ConfiguracoesDB.salvar("impressora.mac", "");
                ConfiguracoesDB.salvar("impressora.nome", "");
              }
            }
          }
        }

        break;
      // After the user turns Bluetooth on, the print flow is restarted from the beginning.
      case REQUEST_ENABLE_BLUETOOTH:
        if (resultCode == Activity.RESULT_OK) {
          onClickImprimirBluetooth();
        }
        break;
      case REQUEST_ESTORNO:
        verificarPagamentos();
        break;
    }
  }


  @Override
  protected void onDestroy() {
    // The dialog is dismissed so that no window outlives the activity.
    if (dialog != null)
      dialog.dismiss();

    if(file != null)
      file.delete();
    if(xmlFile != null)
      xmlFile.delete();

    if (bluetoothService != null) {
      bluetoothService.stop();
      bluetoothService = null;
    }


    // Cleared before closeNovo so that the polling thread, which sees an IOException when its
    // socket closes, does not reopen the server.
    mRestart = false;
    closeNovo();
    super.onDestroy();
  }
}
