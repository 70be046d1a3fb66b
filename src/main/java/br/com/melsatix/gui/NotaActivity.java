/*
 * Shows one stored fiscal note, loaded by idNotaFiscal from the intent, as monospaced text and
 * lets the user print it, email it, cancel it or open a refund screen. setListeners reads the note
 * row once, derives total, saldo, modelo and notaIndisponivel, enables buttons from cdStatus,
 * IND_CANCELADA and the model code, and renders the text. Printing picks a path by terminal type:
 * terminal print services, the Android print framework, a share intent, or a Bluetooth printer
 * reached through BluetoothService or through a socket and ProtocolAdapter pipeline. The shared
 * field file holds the last rendered PNG or PDF, which the Bluetooth, Lio, Android print, share
 * and email paths read, so a render must precede them. Cancellation runs in AsyncTasks that call
 * cancelarNFe or cancelarCFe, which update the sale and note records and end in an alert that
 * closes the screen.
 */
package br.com.melsatix.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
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
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Money;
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

import jalraVio.nfe.NfeCancelamento;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import printer.PatchedInputStream;
import printer.PrinterServer;
import printer.PrinterServerListener;

import xmljava.XMLDocument;

@SuppressLint("HardwareIds")
public class NotaActivity extends ActivityDefault {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult, so they must stay
	 * distinct. REQUEST_GET_DEVICE is only used to finish that child activity when a network
	 * printer connects.
	 */
	private static final int REQUEST_GET_DEVICE = 0;
	private static final int REQUEST_ENABLE_BLUETOOTH = 1;
	private static final int REQUEST_CONNECT_DEVICE = 2;
	private static final int REQUEST_ESTORNO = 3;
	/**
	 * Compared with the saved printer name: an exact match sends printing through connectBluetooth
	 * and the ProtocolAdapter pipeline, and any other name goes through BluetoothService.
	 */
	private static final String impressora = "DPP-350";
	/**
	 * Created during field init on the UI thread, so posted runnables run on the main thread;
	 * worker threads use it for toasts, progress dialogs and printImage.
	 */
	private final Handler mHandler = new Handler();

	private int idNotaFiscal, idVenda;
	private String chaveAcesso, cdStatus;
	/**
	 * Static, so shared by all instances and kept after the activity ends; most print paths reload
	 * it from the note row before use, while nomeImpressora keeps the last chosen printer name.
	 */
	private static String qrCode;
	private String total, saldo, modelo;
	/**
	 * temPagamento is only set by verificarPagamentos. notaIndisponivel is true when the model
	 * code is 9999 and switches rendering, printing and email to the draft forms.
	 */
	private boolean temPagamento, notaIndisponivel;
	private BluetoothService bluetoothService;
	private BluetoothDevice bluetoothDevice;
	/**
	 * Temporary outputs deleted in onDestroy; file is overwritten by each render, so a print path
	 * always uses whatever was rendered last.
	 */
	private File xmlFile, file;
	private Dialog dialog;
	/**
	 * Tells error() whether to start a new listening server after a failure; onDestroy clears it
	 * so late failures from worker threads do not start one again.
	 */
	private boolean mRestart;
	private BluetoothSocket mBluetoothSocket;
	private Socket mPrinterSocket;
	private PrinterServer mPrinterServer;
	private static String nomeImpressora = "";
	private Printer mPrinter;
	private PrinterManager printerManager;
	private PrinterListener printerListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nota);

		// A missing id defaults to 0; a missing status extra makes cdStatus null, which throws in
		// setListeners and is caught below.
		idNotaFiscal = getIntent().getIntExtra("idNotaFiscal", 0);
		chaveAcesso = getIntent().getStringExtra("chaveAcesso");
		cdStatus = getIntent().getStringExtra("status");
		
		// Any exception during setup, such as missing extras, an empty cursor or a null model, is
		// turned into an error text returned to the caller with RESULT_CODE_ERROR, and the screen
		// closes without going further.
		try
		{
			setListeners();
		}
		catch (Exception ex)
		{
			StringWriter outError = new StringWriter();
			ex.printStackTrace(new PrintWriter(outError));
			String textoErro = "";

			try
			{
				// Built in its own try so a failure reading extras still leaves the stack trace to
				// report.
				textoErro = "<br>idNotaFiscal: " + idNotaFiscal + "<br>chaveAcesso: " + chaveAcesso
						+ "<br>statusProtocolo: " + getIntent().getStringExtra("statusProtocolo");
			}
			catch (Exception ex1)
			{
			}

			textoErro = textoErro + "<br>Stack Trace: " + outError.toString() + ". Exception: " + ex.toString();
			try
			{
				outError.close();
			}
			catch (IOException ex1)
			{
			}

			// Reuses the launching intent as the result, so the caller gets its original extras
			// back together with TXT_ERROR.
			Intent it = getIntent();
			it.putExtra(NotasActivity.TXT_ERROR, textoErro);
			setResult(NotasActivity.RESULT_CODE_ERROR, it);
			NotaActivity.this.finish();
			return;
		}

		// BluetoothHandler keeps only a weak reference, so messages arriving after the activity is
		// gone are dropped instead of keeping it alive.
		bluetoothService = new BluetoothService(getBaseContext(), new BluetoothHandler(this));

		// Set before waitForConnection so init failures on the network path start a new server.
		mRestart = true;
		waitForConnection();
		
        // Lio printer objects exist only on that terminal; elsewhere printerManager and
        // printerListener stay null, so imprimirLioV2 is only reached when isLio2Terminal is true.
        if (isLio2Terminal()){
        	inicializarLio2();
        }
	}

	/**
	 * The listener only reports the outcome with toasts; nothing is retried.
	 */
	private void inicializarLio2() {
		printerManager = new PrinterManager(this);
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
	 * Turns BluetoothService state messages into toasts; reaching the connected state calls
	 * imprimir, so BluetoothService printing is driven by this callback and not by the click
	 * handler.
	 */
	private static class BluetoothHandler extends android.os.Handler {

		private final WeakReference<NotaActivity> weakReference;

		BluetoothHandler(NotaActivity activity) {
			weakReference = new WeakReference<>(activity);
		}

		@Override
        public void handleMessage(Message msg) {
			NotaActivity activity = weakReference.get();

			if (activity != null)
				switch (msg.what) {
					case 5: // conexão perdida
						activity.toastLong(R.string.conexao_perdida);
						break;
					case 6: // não foi possível conectar
						activity.toastLong(R.string.nao_possivel_conectar);
						// A failed connect forgets the saved printer MAC and name, so the next
						// print opens device selection again.
						ConfiguracoesDB.salvar("impressora.mac", "");
						ConfiguracoesDB.salvar("impressora.nome", "");
						break;
					case 1: // mudança de estado
						switch (msg.arg1) {
							case 2: // conectando
								activity.toastLong(R.string.conectando);
								break;
							case 3: // conectado
								activity.toastLong(R.string.imprimindo);
								activity.imprimir();
								break;
						}
						break;
				}
		}
	}

	/**
	 * Posts to the main thread so it can be called from the channel polling thread or doJob
	 * workers.
	 */
	private void toast(final String text) {
		mHandler.post(new Runnable() {
			public void run() {
				toastLong(text);
			}
		});
	}

	/**
	 * Called from worker threads: the toast is posted to the UI thread, but waitForConnection runs
	 * on the calling thread and is synchronized with the close methods.
	 */
	private void error(final String text, boolean restart) {
		mHandler.post(new Runnable() {
			public void run() {
				toastLong(text);
			}
		});

		if (restart)
			waitForConnection();
	}

	/**
	 * Shows a progress dialog on the UI thread, then runs job on a new thread and dismisses the
	 * dialog in finally, so it closes even if job throws. The job runs off the main thread and
	 * must post any UI work.
	 */
	private void doJob(final Runnable job, final int titleId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final String title = getString(R.string.title_please_wait);
				final String message = getString(titleId);
				final ProgressDialog dialog = ProgressDialog.show(NotaActivity.this, title, message);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							job.run();
						} finally {
							dialog.dismiss();
						}
					}
				}).start();
			}
		});						
	}

	/**
	 * Asks ProtocolAdapter whether the printer uses the framed protocol; if so, channel 1 carries
	 * print data and a polling thread delivers status events, otherwise the raw streams are used.
	 * Either way mPrinter is set before printImage is posted.
	 */
	protected void initPrinter(InputStream in, OutputStream out) throws IOException {
		PatchedInputStream pin = new PatchedInputStream(in);

		ProtocolAdapter protocolAdapter = new ProtocolAdapter(pin, out);
		if (protocolAdapter.isProtocolEnabled()) {
			// canal da impressora
			final ProtocolAdapter.Channel channel = protocolAdapter.getChannel(1);
			channel.setListener(mChannelListener);

			// Polls every 50 ms until pullEvent throws, which reports the lost connection and ends
			// the loop; there is no other stop condition.
			new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
						try {
							channel.pullEvent();
						} catch (IOException e) {
							error(getString(R.string.conexao_perdida), mRestart);
							break;
						}
					}
				}
			}).start();

			mPrinter = new Printer(channel.getInputStream(), channel.getOutputStream());
		} else {
			mPrinter = new Printer(pin, out);
		}        
		
		// Posted to the UI thread because printImage starts a doJob, which shows a ProgressDialog.
		mHandler.post( new Runnable() {
			public void run() {
				printImage();
			}
		});
	}

	/**
	 * Closes any Bluetooth socket and previous server, then starts a PrinterServer that waits for
	 * a printer; on connect it stores the socket and runs initPrinter, which prints the current
	 * file. An IOException while creating the server is swallowed, leaving mPrinterServer null.
	 */
	public synchronized void waitForConnection() {
		closeNovo();
		try
		{
			mPrinterServer = new PrinterServer(new PrinterServerListener() {
				public void onConnect(Socket socket) {            	
					// A connection has arrived, so any activity started with REQUEST_GET_DEVICE is
					// no longer needed.
					finishActivity(REQUEST_GET_DEVICE);
					
					mPrinterSocket = socket;
					InputStream in;
					OutputStream out;
					try {
						in = socket.getInputStream();
						out = socket.getOutputStream();
					} catch (IOException e) {
						error(getString(R.string.msg_failed_to_init), mRestart);
						return;
					}

					try
					{
						initPrinter(in, out);
					}
					catch (IOException e) {
						error(getString(R.string.msg_failed_to_init), mRestart);
						return;
					}
				}
			});
		}
		catch (IOException e) {
		}
	}

	/**
	 * Closes the network transport first so only one is open, then connects on a doJob worker and
	 * hands the streams to initPrinter, which prints. A connect failure closes the socket and
	 * forgets the saved printer, as BluetoothHandler does.
	 */
	private void connectBluetooth(final String address) {
		closeNetwork();

		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		doJob(new Runnable() {
			@Override
			public void run() {
				// An ongoing device scan slows the RFCOMM connection, so it is stopped first.
				adapter.cancelDiscovery();

				UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				BluetoothDevice device = adapter.getRemoteDevice(address);

				InputStream in;
				OutputStream out;
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(uuid);
					socket.connect();
					// Assigned only after connect succeeds, so a non-null value means a connection
					// was made; onClickImprimirBluetooth relies on that to skip reconnecting.
					mBluetoothSocket = socket;
					in = mBluetoothSocket.getInputStream();
					out = mBluetoothSocket.getOutputStream();
				} catch (IOException e) {
					try { if (socket != null) socket.close(); } catch (IOException ex) { }
					error(getString(R.string.nao_possivel_conectar), mRestart);
					ConfiguracoesDB.salvar("impressora.mac", "");
					ConfiguracoesDB.salvar("impressora.nome", "");
					return;
				}

				try {
					initPrinter(in, out);
				} catch (IOException e) {
					error(getString(R.string.msg_failed_to_init), mRestart);
				}
			}
		}, R.string.msg_connecting);
	}

	/**
	 * The field is cleared even when close throws, so later checks see no socket.
	 */
	private synchronized void closeBlutooth() {
		try {
			if (mBluetoothSocket != null)
				mBluetoothSocket.close();
		} catch (IOException e) {
		}
		mBluetoothSocket = null;
	}

	/**
	 * Each resource is set to null even if closing it throws, so the next waitForConnection starts
	 * from a clean state.
	 */
	private synchronized void closeNetwork() {
		try {
			if (mPrinterSocket != null) {
				mPrinterSocket.shutdownInput();
				mPrinterSocket.shutdownOutput();
				mPrinterSocket.close();
			}
		} catch (IOException e) {
		}
		mPrinterSocket = null;

		try {
			if (mPrinterServer != null)
				mPrinterServer.close();
		} catch (IOException e) {
		}
		mPrinterServer = null;
	}

	/**
	 * Used before starting a new listener and on destroy so no earlier socket or server remains
	 * open.
	 */
	private synchronized void closeNovo() {
		closeBlutooth();
		closeNetwork();
	}

	/**
	 * Decodes file into ARGB pixels on a worker thread and sends them to mPrinter; file must hold
	 * a PNG from montarImg. A missing or undecodable file reports a print failure without
	 * restarting the server, and the bitmap is recycled once its pixels are copied.
	 */
	private void printImage() {
		doJob(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = file != null ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
				if (bitmap == null) {
					error(getString(R.string.msg_failed_to_print_text), false);
					return;
				}

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int pixels[] = new int[width * height];

				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				bitmap.recycle();

				try
				{
					// Resets printer state before each job so settings from an earlier job do not
					// carry over, then feeds paper after the image.
					mPrinter.reset();
					// imagem centralizada
					mPrinter.printImage(pixels, width, height, 1, true);
					mPrinter.feedPaper(110);
				}
				catch (IOException e) {
					error(getString(R.string.msg_failed_to_print_text), mRestart);
				}
			}
		}, R.string.msg_printing);						
	}

	/**
	 * Wires the title, print, send, cancel and refund buttons and renders the note text. The
	 * fields it derives from the note row are used by every later handler, so it must finish
	 * before any click.
	 */
	private void setListeners() {
		Typeface texto = Typeface.createFromAsset(getAssets(), "fonts/SourceCodePro-Regular.ttf");

		findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
		findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

		// For numero 123 and serie 1 the title gains " 123-1".
		String numero = getIntent().getStringExtra("numero");
		String serie = getIntent().getStringExtra("serie");
		((TextView) findViewById(R.id.titlebar_title)).append(" " + numero + "-" + serie);

		findViewById(R.id.btn_imprimir).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// oneClick guards each handler against repeated taps.
				if (!oneClick())
					return;

				// Drafts only print on the Lio and POS Android paths; on other terminals the print
				// button is disabled below, so this branch is never reached there.
				if (notaIndisponivel){
					if (isLio2Terminal())
						imprimirLioV2();
					else if (Util.isPOSAndroidTerminal())
						imprimirPosAndroid();
				}
				else if (isPoyntTerminal())
					onClickImprimirPoynt();
				else if (isCarbon10Terminal())
					onClickImprimirCarbon();
				else if (isLio2Terminal())
				   	imprimirLioV2();
				else if (Util.isPOSAndroidTerminal())
					Util.onClickImprimirPosAndroid(idNotaFiscal, NotaActivity.this, false);
				else {
					// Without a dedicated terminal the user chooses the output: direct Bluetooth,
					// the Android print framework, or sharing a PDF.
					dialog = new Dialog(NotaActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_impressao);
					dialog.findViewById(R.id.dialog_btn_bluetooth).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!oneClick())
								return;
							onClickImprimirBluetooth();
							dialog.dismiss();
						}
					});

					// The Android print option is only made visible on API 19 or later, matching
					// @TargetApi(19) on onClickImprimirAndroid.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						dialog.findViewById(R.id.dialog_btn_android).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.dialog_btn_android).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!oneClick())
									return;
								onClickImprimirAndroid();
								dialog.dismiss();
							}
						});						
					}

					dialog.findViewById(R.id.dialog_btn_outro).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!oneClick())
								return;
							onClickImprimirOutro();
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});

		findViewById(R.id.btn_enviar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!oneClick())
					return;

				onClickEnviar();
			}
		});

		// Assumes the row exists; an empty cursor throws here and onCreate returns an error
		// result. Total is VALOR_TOTAL minus DESCONTO plus ACRESCIMO, computed in float before
		// Money formats it, e.g. 100.00 - 10.00 + 2.50 gives 92.50.
		Cursor c = NotasFiscaisDB.obter(idNotaFiscal);
		c.moveToFirst();
		int indCancelada = c.getInt(c.getColumnIndex("IND_CANCELADA"));
		idVenda = c.getInt(c.getColumnIndex("_id"));
		Money m = new Money(c.getFloat(c.getColumnIndex("VALOR_TOTAL")) - c.getFloat(c.getColumnIndex("DESCONTO"))
				+ c.getFloat(c.getColumnIndex("ACRESCIMO")));
		total = m.toString();
		modelo = c.getString(c.getColumnIndex("MODELO"));
		c.close();

		// Amount still payable on the sale, passed to the refund screen together with total.
		m = new Money(VendasDB.calcularSaldoPagar(idVenda));
		saldo = m.toString();
		notaIndisponivel = modelo.equals("9999");

		//desabilitar cancelar se for contingencia offline
		if(chaveAcesso == null || NotasFiscaisDB.notaEmContingencia(chaveAcesso))
			findViewById(R.id.btn_cancel).setEnabled(false);
		
		// Only an authorized (FIM), not cancelled, non-draft note keeps the buttons as laid out.
		// Every other state disables cancel, enables send and print only for drafts, shows refund
		// when payments exist and, for non-drafts, shows the transmission status and reason.
		if (cdStatus.equals("FIM") && indCancelada != 1 && !notaIndisponivel) {
			
		} else {
			findViewById(R.id.btn_cancel).setEnabled(false);
			findViewById(R.id.btn_enviar).setEnabled(notaIndisponivel);
			findViewById(R.id.btn_imprimir).setEnabled(notaIndisponivel && (isLio2Terminal() || Util.isPOSAndroidTerminal()));

			Cursor pagamentos = PagamentosDB.listarPagamentos(idVenda);
			if (pagamentos.getCount() > 0)
				findViewById(R.id.btn_estornar).setVisibility(View.VISIBLE);
			pagamentos.close();
		
			if (!notaIndisponivel) {
				//Motivo erro transmissao
				String status = getIntent().getStringExtra("statusProtocolo");
				String motivo = getIntent().getStringExtra("motivoProtocolo");

				try {
					// statusProtocolo is expected as a protocol number, a space and an ISO
					// date-time; characters 8-9, 5-6, 0-3 and 11-18 are rearranged into
					// day/month/year time. Any failure, such as a null or short status, leaves
					// status unchanged.
					int indexOf = status.indexOf(' ');
					if (indexOf != -1) {
						String dtProt = status.substring(indexOf + 1, status.length());
						String dtf = dtProt.substring(8, 10) + "/" + dtProt.substring(5, 7) + "/" + dtProt.substring(0, 4) + " " + dtProt.substring(11, 19);
	
						status = status.substring(0, indexOf + 1) + dtf;
					}
				} catch (Exception e) { }
	
				TextView txtMotivo = (TextView) findViewById(R.id.mensagem);
				txtMotivo.setVisibility(View.VISIBLE);
				txtMotivo.setTypeface(texto);
	
				if (status != null && status.length() > 0 && motivo != null) {
					StringBuilder str = new StringBuilder(status);
					// The reason is wrapped at 42 characters per line under the status line.
					List<String> linhas = Util.breakLine(motivo, 42);
					for (String s : linhas) {
						str.append("\n").append(s);
					}
					txtMotivo.setText(str.toString());
				} else
					txtMotivo.setText(getResources().getString(R.string.falha_desconhecida));
			}
		}

		findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!oneClick())
					return;

				// When an owner password is configured it must be entered before the confirmation
				// appears.
				requirePassword();
			}
		});

		findViewById(R.id.btn_estornar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!oneClick())
					return;

				// The refund screen gets the sale id, formatted total and balance; its result
				// refreshes the refund button in onActivityResult.
				Intent it = new Intent(NotaActivity.this, EstornoActivity.class);
				it.putExtra("ID_VENDA", idVenda);
				it.putExtra("TOTAL_VENDA", total);
				it.putExtra("SALDO_VENDA", saldo);
				it.putExtra("ESTORNO_NOTA_CANCELADA", true);
				startActivityForResult(it, REQUEST_ESTORNO);
			}
		});

		TextView txtNota = (TextView) findViewById(R.id.nota);
		txtNota.setTypeface(texto);
		// Cancelled notes still show their full layout when cdStatus is CAN. Models 65 and 55 show
		// the simplified DANFE with the logo, 59 the CF-e extract without it, drafts the draft
		// text; a note flagged cancelled with another status falls to the draft layout with refund
		// shown when payments exist.
		if (indCancelada == 0 || cdStatus.equals("CAN")) {
			if (modelo.equals("65") || modelo.equals("55")) {
				txtNota.setText(Danfe.danfeSimplificadoEnviar(idNotaFiscal, true));
			}
			else if (modelo.equals("59")) {
				findViewById(R.id.nfe_logo).setVisibility(View.GONE);
				txtNota.setText(ExtratoCFe.getExtratoCFeFormatado(idNotaFiscal, true));
			}
			else if(notaIndisponivel) {
				findViewById(R.id.nfe_logo).setVisibility(View.GONE);
				txtNota.setText(Danfe.danfeRascunhoEnviar(idNotaFiscal, true));
			}
		} 
		else 
		{
			findViewById(R.id.nfe_logo).setVisibility(View.GONE);

			verificarPagamentos();
			if (temPagamento)
				findViewById(R.id.btn_estornar).setVisibility(View.VISIBLE);

			txtNota.setText(Danfe.danfeRascunhoEnviar(idNotaFiscal, true));
		}
	}

	/**
	 * Renders the PNG with montarImg and sends it to the terminal printer with alignment attribute
	 * 2; success, paper-out and errors then arrive on printerListener. If rendering failed, the
	 * exception path shows the error toast.
	 */
	private void imprimirLioV2() {
		try {
			Map<String, Integer> attributes = new HashMap<String, Integer > ();
			montarImg();
		    attributes.put("key_attributes_align", 2);
		    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		    printerManager.printImage(bitmap, attributes, printerListener);
		    toastLong(getString(R.string.lioImprimindo));
		} catch (Exception e){
		    toastLong(getString(R.string.lioErro));
		}
	}

	@SuppressLint("NewApi")
	private void onClickImprimirPoynt() {
		Cursor c = NotasFiscaisDB.obter(idNotaFiscal);
		c.moveToFirst();
		qrCode = c.getString(c.getColumnIndex("QR_CODE"));
		c.close();

		try {
			Bitmap img = null;

			if (modelo.equals("65") || modelo.equals("55")) {
				String danfe = Danfe.danfeSimplificadoEnviar(idNotaFiscal, false);
				img = createBitmap(danfe.split("\n"), qrCode, 15, 320);
			}
			else if (modelo.equals("59")) {
				String danfe = ExtratoCFe.getExtratoCFeFormatado(idNotaFiscal, false);
				img = createBitmap(danfe.split("\n"), qrCode, 15, 320);
			}
			
			MainActivity.receiptPrintingService.printBitmap(UUID.randomUUID().toString(), img, receiptPrintingServiceListener);
		} catch (RemoteException e) {
			toastLong(R.string.imprimir_falha);
		}
	}    

	@SuppressLint("NewApi")
	private void onClickImprimirCarbon() {
		Cursor c = NotasFiscaisDB.obter(idNotaFiscal);
		c.moveToFirst();
		qrCode = c.getString(c.getColumnIndex("QR_CODE"));
		c.close();

		try {
			Bitmap img = null;

			if (modelo.equals("65") || modelo.equals("55")) {
				String danfe = Danfe.danfeSimplificadoEnviar(idNotaFiscal, false);
				img = createBitmap(danfe.split("\n"), qrCode, 22, 320);
			}
			else if (modelo.equals("59")) {
				String danfe = ExtratoCFe.getExtratoCFeFormatado(idNotaFiscal, false);
				img = createBitmap(danfe.split("\n"), qrCode, 22, 320);
			}
			MainActivity.carbonPrintService.printBitmap(printListener, img);
		} catch (RemoteException e) {
			toastLong(R.string.imprimir_falha);
		}
	}    

	/**
	 * Writes the current note as a PNG into file for the Bluetooth and Lio paths. Drafts use the
	 * draft text with name NFEX and no QR code; others reload the key and QR code and also pass
	 * nomeImpressora. A failure only shows a toast and leaves file as it was.
	 */
	private void montarImg() {
		if(notaIndisponivel) {
			try {
				String danfe = Danfe.danfeRascunhoEnviar(idNotaFiscal, false);
				file = createPngFile(danfe.split("\n"), "NFEX", null, "");
			} catch (Exception e) {
				toastLong(R.string.danfe_falha);
			}
		} else {
			Cursor c = NotasFiscaisDB.obter(idNotaFiscal);
			c.moveToFirst();
			// This local shadows the field and is read fresh from the row.
			String chaveAcesso = c.getString(c.getColumnIndex("CHAVE_ACESSO"));
			qrCode = c.getString(c.getColumnIndex("QR_CODE"));
			c.close();

			try {
				if (modelo.equals("65") || modelo.equals("55")) {
					String danfe = Danfe.danfeSimplificadoEnviar(idNotaFiscal, false);
					file = createPngFile(danfe.split("\n"), chaveAcesso, qrCode, nomeImpressora);
				}
				else if (modelo.equals("59")) {
					String cfe = ExtratoCFe.getExtratoCFeFormatado(idNotaFiscal, false);
					file = createPngFile(cfe.split("\n"), chaveAcesso, qrCode, nomeImpressora);
				}
			} catch (Exception e) {
				toastLong(R.string.danfe_falha);
			}

		}
	}

	/**
	 * Checks Bluetooth availability, asks to enable it (resumed through onActivityResult), opens
	 * device selection when no MAC is saved, and otherwise renders the PNG and prints on the saved
	 * device. The REQUEST_CONNECT_DEVICE result repeats the same dispatch by printer name.
	 */
	private void onClickImprimirBluetooth() {
		if (!bluetoothService.isAvailable()) {
			toastLong(R.string.bluetooth_indisponivel);
		} else if (!bluetoothService.isBTopen()) {
			Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBTIntent, REQUEST_ENABLE_BLUETOOTH);
		} else {
			String mac = ConfiguracoesDB.obter("impressora.mac");

			if (mac.equals("")) {
				Intent intent = new Intent(this, SelecaoBluetoothActivity.class);
				startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
			} else {
				nomeImpressora = ConfiguracoesDB.obter("impressora.nome");
				montarImg();
				
				// With a socket already connected the image prints directly; otherwise
				// connectBluetooth connects and initPrinter prints. For other printers connect is
				// asynchronous and BluetoothHandler calls imprimir once connected.
				if (impressora.equals(nomeImpressora)){
					if(mBluetoothSocket != null) 
						printImage();
					else {
						connectBluetooth(mac);
					}
				} else {
					try {
						bluetoothDevice = bluetoothService.getDevByMac(mac);
						bluetoothService.connect(bluetoothDevice);
					} catch (Exception e) {
						toastLong(getResources().getString(R.string.nao_possivel_conectar) + 
								", erro: " + e.getMessage());
						ConfiguracoesDB.salvar("impressora.mac", "");
						ConfiguracoesDB.salvar("impressora.nome", "");
					}
				}
			}
		}
	}

	@TargetApi(19)
	private void onClickImprimirAndroid() {
		
		Cursor c = NotasFiscaisDB.obter(idNotaFiscal);
		c.moveToFirst();
		qrCode = c.getString(c.getColumnIndex("QR_CODE"));
		c.close();

		try {
            if (modelo.equals("65") || modelo.equals("55")) {
            	String danfe = Danfe.danfeSimplificadoEnviar(idNotaFiscal, false);
            	file = createPdfFile(danfe.split("\n"), chaveAcesso, qrCode);
            }
            else if (modelo.equals("59")) {
            	String cfe = ExtratoCFe.getExtratoCFeFormatado(idNotaFiscal, false);
				file = createPdfFile(cfe.split("\n"), chaveAcesso, qrCode);
			}
		} catch (Exception e) {
			toastLong(R.string.danfe_falha);
			return;
		}

		PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
			// Copies the whole PDF in 1 KB chunks whatever pages were requested, reports
			// ALL_PAGES, and closes both streams in finally.
			@Override
			public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination,
					final android.os.CancellationSignal cancellationSignal, final WriteResultCallback callback)
			{
				InputStream input = null;
				OutputStream output = null;

				try {
					input = new FileInputStream(file);
					output = new FileOutputStream(destination.getFileDescriptor());

					byte[] buf = new byte[1024];
					int bytesRead;

					while ((bytesRead = input.read(buf)) > 0)
						output.write(buf, 0, bytesRead);

					callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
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
					catch (Exception ex)
					{
					}
				}
			}

			// Reports the document as changed on every layout so the framework always asks for a
			// fresh write; a cancelled signal only reports cancellation.
			@Override
			public void onLayout(final PrintAttributes oldAttributes, final PrintAttributes newAttributes,
					final CancellationSignal cancellationSignal, final LayoutResultCallback callback, final Bundle metadata)
			{
				if (cancellationSignal.isCanceled())
					callback.onLayoutCancelled();
				else {
					PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(getString(R.string.nota))
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
					callback.onLayoutFinished(pdi, true);
				}
			}
		};
		
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		if (printManager != null)
			printManager.print(getString(R.string.nota), adapter, null);
	}    

	/**
	 * Renders a PDF and offers it in a share chooser through a FileProvider content URI, so
	 * receiving apps read it through a granted permission instead of a file path.
	 */
	private void onClickImprimirOutro() {
		Cursor c = NotasFiscaisDB.obter(idNotaFiscal);
		c.moveToFirst();
		qrCode = c.getString(c.getColumnIndex("QR_CODE"));
		c.close();

		try {
            if (modelo.equals("65") || modelo.equals("55")) {
            	String danfe = Danfe.danfeSimplificadoEnviar(idNotaFiscal, false);
            	file = createPdfFile(danfe.split("\n"), chaveAcesso, qrCode);
            }
            else if (modelo.equals("59")) {
            	String cfe = ExtratoCFe.getExtratoCFeFormatado(idNotaFiscal, false);
            	file = createPdfFile(cfe.split("\n"), chaveAcesso, qrCode);
            }
		} catch (Exception e) {
			toastLong(R.string.danfe_falha);
			return;
		}

		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("application/pdf");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.nota));
			Uri fileUri = FileProvider.getUriForFile(getBaseContext(), getString(R.string.fileprovider), this.file);
			sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// On API 29 and later, read and write grants are also given explicitly to every
			// package that can handle the chooser intent.
			if (Build.VERSION.SDK_INT >= 29) {
				Intent it = Intent.createChooser(sendIntent, getResources().getString(R.string.enviar_n_nota));
				List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);

				Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.fileprovider), file);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				startActivity(it);
			} else {
				startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.enviar_n_nota)));
			}
		} catch (Exception e) {
			toastLong(R.string.imprimir_falha);
		}
	}

	/**
	 * Card and barcode events are ignored; paper, heat and battery changes become toasts through
	 * the UI-thread toast helper.
	 */
	private final ProtocolAdapter.ChannelListener mChannelListener = new ProtocolAdapter.ChannelListener() {
		@Override
		public void onReadEncryptedCard() { }

		@Override
		public void onReadCard() { }

		@Override
		public void onReadBarcode() { }

		@Override
		public void onPaperReady(boolean state) {
			if (state) toast(getString(R.string.msg_paper_ready));
			else toast(getString(R.string.msg_no_paper));
		}

		@Override
		public void onOverHeated(boolean state) {
			if (state) toast(getString(R.string.msg_overheated));
		}

		@Override
		public void onLowBattery(boolean state) {
			if (state) toast(getString(R.string.msg_low_battery));
		}
	};

	/**
	 * Draws the PNG in file onto a canvas of width 384 and writes the result over
	 * BluetoothService; called from BluetoothHandler after connecting, so file must already be
	 * rendered.
	 */
	private void imprimir() {
		PrintPic pg = new PrintPic();
		pg.initCanvas(384);
		pg.initPaint();
		pg.drawImage(0, 0, file.getAbsolutePath());
		bluetoothService.write(pg.printDraw());
	}

	/**
	 * Prints the draft text as a bitmap, ejects and closes the printer; on failure it shows a
	 * toast and still tries to close, ignoring errors.
	 */
	private void imprimirPosAndroid(){
		try {
				String[]texto = Danfe.danfeRascunhoEnviar(idNotaFiscal, false).split("\n");
				Bitmap image = createBitmap(texto, null, 15, 320);
				printer.print(image);
				printer.eject();
				printer.close();
			} catch (Exception e) {
				toastLong(R.string.imprimir_falha);
				try { printer.close(); } catch (Exception ex) { }
  		} 
	}
	
	//* CALLBACKS *//
	private IPoyntReceiptPrintingServiceListener receiptPrintingServiceListener = new IPoyntReceiptPrintingServiceListener.Stub()
	{
		@Override
		public void printQueued() { toastLong(R.string.imprimindo_aguarde); }

		@Override
		public void printFailed(PrinterStatus printerStatus) { toastLong(R.string.imprimir_falha); }
	};
	
	/**
	 * started and block show the same waiting toast, cancel and failed a failure toast, and
	 * complete is empty, so success is silent.
	 */
	private IDirectPrintListener printListener = new IDirectPrintListener.Stub(){
		@Override
		public void started(String printId)
		{
			toastLong(R.string.imprimindo_aguarde);
		}

		@Override
		public void block(String printId, String reason)
		{
			toastLong(R.string.imprimindo_aguarde);
		}

		@Override
		public void cancel(String printId)
		{
			toastLong(R.string.imprimir_falha);
		}

		@Override
		public void failed(String printId, String reason)
		{
			toastLong(R.string.imprimir_falha);
		}

		@Override
		public void complete(String printId)
		{

		}

	};	
	
	/**
	 * Loads the note (by id for drafts, by access key otherwise) and the issuer's company name,
	 * builds an HTML body, writes the displayed text as PDF and, for non-drafts, the XML, then
	 * asks for the address and sends both through Util.sendMail.
	 */
	private void onClickEnviar() {
		Cursor c;
		if (notaIndisponivel)
			c = NotasFiscaisDB.obter(idNotaFiscal);
		else
			c = NotasFiscaisDB.obterPorChaveAcesso(chaveAcesso);

		c.moveToFirst();
		int idEmpresa = c.getInt(c.getColumnIndex("ID_EMPRESA"));
		String dtEmissao = c.getString(c.getColumnIndex("DT_EMISSAO"));
		String xml = c.getString(c.getColumnIndex("NFEXML"));
		qrCode = c.getString(c.getColumnIndex("QR_CODE"));
		c.close();

		c = EmissoresDB.obter(idEmpresa);
		c.moveToFirst();
		String razaoSocial = c.getString(c.getColumnIndex("RAZAO_SOCIAL"));
		c.close();

		//corpo da mensagem
		String texto;
		try {
			// The kk pattern reads hours as 1-24; a parse failure keeps the message with a
			// placeholder text instead of aborting.
			SimpleDateFormat sdfOrig = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Util.locale);
			Date dt = sdfOrig.parse(dtEmissao);
			String dtFormatada = DateFormat.format("dd/MM/yyyy kk:mm:ss", dt).toString();
			texto = "Prezado cliente.<br>Seguem em anexo documentos eletrônicos referentes à sua compra em " + dtFormatada + '.';

		} catch (ParseException e) {
			texto = "Prezado cliente.<br>Seguem em anexo documentos eletrônicos referentes à sua compra em " + "(Falha ao obter data).";
		}

		String nome;
		// Model 65 adds the QR code link and the key, 55 the consultation address from the WEB/NFE
		// service row and the key, 59 only the document name; other models get no suffix.
		if(modelo.equals("65")){
			nome = " - Nota Fiscal Eletrônica";
			texto +="<br><br><b>Consulte a Nota Fiscal Eletrônica em:</b>" + "<br>" + qrCode;
			texto +="<br><br><b>Chave de acesso:</b> " + chaveAcesso;
		} else if(modelo.equals("59")) {
			nome = " - Cupom Fiscal Eletrônico";
		} else if (modelo.equals("55")){
			nome = " - Nota Fiscal Eletrônica";
			Cursor enderecoNFE = NotasFiscaisDB.obterEnderecoServico("WEB", "NFE");
			String urlNfe = "";
			// If no service row exists the address is empty but the key is still included.
			if(enderecoNFE.moveToFirst())
			{
				urlNfe = enderecoNFE.getString(enderecoNFE.getColumnIndex("HOST")) + 
						 enderecoNFE.getString(enderecoNFE.getColumnIndex("CAMINHO"));
			}
			texto +="<br><br><b>Consulte a Nota Fiscal Eletrônica em:</b>" + "<br>" + urlNfe;
			texto +="<br><br><b>Chave de acesso:</b> " + chaveAcesso;
			enderecoNFE.close();
		} else {
			nome = "";
		}
		texto +="<br><br>" + "<br>Atenciosamente,<br>" + razaoSocial + '.';
		
		try {
			// The PDF is built from the text already on screen, so the attachment matches what the
			// user sees.
			String[]linhasDanfe = ((TextView) findViewById(R.id.nota)).getText().toString().split("\n");
			
			if (notaIndisponivel)
			  file = createPdfFile(linhasDanfe, "NFEX", qrCode);
			else
			  file = createPdfFile(linhasDanfe,chaveAcesso, qrCode); 
		} catch (Exception e) {
			toastLong(R.string.danfe_falha);
			return;
		}

		if (!notaIndisponivel) {
			try {
				xmlFile = createXMLFile(chaveAcesso, xml);
			} catch (Exception e) {
				toastLong(R.string.xml_falha);
				return;
			}
		}


		final String subject = razaoSocial + nome;
		// The HTML body is converted to plain text for the mail intent.
		final String text = Util.fromHtml(texto).toString();
		final ActivityDefault context = NotaActivity.this;

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_email);
		//listeners dialog
		((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.enviar_nota_para);
		dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!oneClick())
					return;

				NotaActivity.this.dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!oneClick())
					return;

				String email = ((TextView) dialog.findViewById(R.id.dialog_edit_desc)).getText().toString();
				if (notaIndisponivel)
					Util.sendMail(context, email, subject, text, file);
				else
					Util.sendMail(context, email, subject, text, xmlFile, file);
				NotaActivity.this.dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Reads what the cancellation event needs from the note row found by access key, builds the
	 * recipient tag, shows the wait dialog and starts the task for the model; the task's result
	 * text ends in showAlert.
	 */
	private void onClickCancelar() {
		Cursor c = NotasFiscaisDB.obterPorChaveAcesso(chaveAcesso);
		if (!c.moveToFirst()) {
			toastLong(R.string.nota_nao_encontrada);
			c.close();
			return;
		}

		final int idVenda = c.getInt(c.getColumnIndex("ID_VENDA"));
		final String cOrgao = c.getString(c.getColumnIndex("UF_CD_IBGE"));
		final String cnpj = c.getString(c.getColumnIndex("CNPJCPF"));
		final String dhEvento = Util.dataPadrao(new Date());
		final String nProt = c.getString(c.getColumnIndex("AUTORIZACAO"));
		final String cod = c.getString(c.getColumnIndex("C_CNPJCPF"));
		final String tipoPessoa = c.getString(c.getColumnIndex("TIPO_PESSOA"));
		c.close();

		String cpfCNPJ = "";

		// The tag depends on TIPO_PESSOA: J gives CNPJ, F gives CPF, anything else idEstrangeiro;
		// e.g. J and 123 give "<CNPJ>123</CNPJ>". Without a recipient code it stays empty.
		if(cod != null){
			cpfCNPJ = tipoPessoa.equals("J")? "<CNPJ>"+cod+"</CNPJ>" :
				tipoPessoa.equals("F")? "<CPF>"+cod+"</CPF>" :
					"<idEstrangeiro>"+cod+"</idEstrangeiro>";
		}

		exibirAguardar(R.string.cancelando_aguarde);
        if (modelo.equals("65") || modelo.equals("55")) {
            CancelaNFeTask task = new CancelaNFeTask(this, idVenda, cOrgao, cnpj, dhEvento, nProt, modelo);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (modelo.equals("59")) {
        	CancelaCFeTask task = new CancelaCFeTask(this, cpfCNPJ);
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}

	/**
	 * temPagamento becomes true when the sale linked to this note has at least one payment row.
	 */
	private void verificarPagamentos() {
		Cursor c;
		c = NotasFiscaisDB.obter(idNotaFiscal);
		c.moveToFirst();
		Cursor p = PagamentosDB.listarPagamentos(c.getInt(c.getColumnIndex("_id")));
		temPagamento = p.moveToFirst();
		p.close();
	}

	/**
	 * Runs the NF-e cancel event off the UI thread; the weak reference avoids holding the
	 * activity, and any exception message becomes the alert text.
	 */
	private static class CancelaNFeTask extends AsyncTask<Void, Void, String> {
		private final WeakReference<NotaActivity> weakReference;
		private String cOrgao, cnpj, dhEvento, nProt, modelo;
		private int idVenda;

		CancelaNFeTask(NotaActivity activity, final int idVenda, final String cOrgao,
                       final String cnpj, final String dhEvento, final String nProt, final String modelo) {
			this.weakReference = new WeakReference<>(activity);
			this.idVenda = idVenda;
			this.cOrgao = cOrgao;
			this.cnpj = cnpj;
			this.dhEvento = dhEvento;
			this.nProt = nProt;
			this.modelo = modelo;
		}

		@Override
		protected String doInBackground(Void... arg) {
			String r;
			try {
				NotaActivity activity = weakReference.get();
				// Proxy settings are applied before the network call.
				ActivityDefault.setProxy();
				NfeCancelamento cancelamento = new NfeCancelamento(activity.chaveAcesso, cOrgao, NotasFiscaisDB.tipoAmbiente,
						cnpj, dhEvento, nProt);
				// Model 65 uses the NFCE event endpoint row, any other model the NFE row.
				Cursor c = NotasFiscaisDB.obterEnderecoServico("EVT", modelo.equals("65")? "NFCE" : "NFE");			
				c.moveToFirst();

				cancelamento.setSefazHost(c.getString(c.getColumnIndex("HOST")),
						c.getInt(c.getColumnIndex("PORTA")),
						c.getString(c.getColumnIndex("CAMINHO")),
						c.getString(c.getColumnIndex("UF")),
						c.getString(c.getColumnIndex("CD_IBGE")));
				c.close();

				r = activity.cancelarNFe(cancelamento, idVenda);
			} catch (Exception e) {
				r = e.getMessage();
			}
			return r;
		}

		@Override
		protected void onPostExecute(String result) {
			// Exceptions here, such as the activity having been collected, are ignored.
			try {
				weakReference.get().showAlert(result);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds the CF-e cancel request with the CFe-prefixed key, the software house CNPJ, the
	 * signature, cash register number 001 and the recipient tag, then sends it through
	 * cancelarCFe.
	 */
	private static class CancelaCFeTask extends AsyncTask<Void, Void, String> {
		private final WeakReference<NotaActivity> weakReference;
		private String fCCnpjCpf;

		CancelaCFeTask(NotaActivity activity, String fCCnpjCpf) {
			this.weakReference = new WeakReference<>(activity);
			this.fCCnpjCpf = fCCnpjCpf;
		}

		@Override
		protected String doInBackground(Void... arg) {
			String r;
			try {
				NotaActivity activity = weakReference.get();

				String xml = "<CFeCanc><infCFe chCanc=\"CFe" + activity.chaveAcesso + "\"><ide><CNPJ>" + ConfiguracoesDB.obter("software.house") + "</CNPJ><signAC>"
						+ ConfiguracoesDB.obter("sing.ac") + "</signAC><numeroCaixa>001</numeroCaixa></ide><emit></emit><dest>" + fCCnpjCpf + "</dest><total></total></infCFe></CFeCanc>";

				r = activity.cancelarCFe("CFe" + activity.chaveAcesso, xml);
			} catch (Exception e) {
				r = e.getMessage();
			}
			return r;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				weakReference.get().showAlert(result);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the certificate, signs and sends the event, and calls encerrarAguardar on every exit.
	 * Only a result of 128 with protocol status 135 counts as success: the sale becomes CAN, the
	 * note is marked cancelled, the protocol number and time are stored and a backup dispatch
	 * starts; otherwise the code and reason are returned.
	 */
	private String cancelarNFe(NfeCancelamento c, int idVendaCancelada) {
		String r;
		Util.Certificado certificado = null;
		try {
			certificado = Util.loadCertificate(getBaseContext());
		} catch (Exception e) {
			r = getResources().getString(R.string.erro_carregar_certificado);
			encerrarAguardar();
			return r;
		}

		try {

			c.assinar(certificado.getPk(), certificado.getCertificate());
			r = c.cancelar(certificado.getKmf(), certificado.getTmf());
			encerrarAguardar();

		} catch (Exception e) {
			r = getResources().getString(R.string.erro_gerar_cancelamento);
			encerrarAguardar();
			return r;
		}

		if ("128".equals(r)) {
			if (c.codigoStatusProtocolo.equals("135")) {
				String nProt = c.numeroProtocolo;
				VendasDB.alterarStatus(idVendaCancelada, "CAN");
				NotasFiscaisDB.cancelar(idNotaFiscal);
				NotasFiscaisDB.registrarProtocolo(idNotaFiscal, null, null, nProt + " " + c.dataHoraRecebimentoProtocolo, getResources().getString(R.string.nota_cancelada));
				sendNota();
				r = getResources().getString(R.string.nfe_cancelada) + nProt;
			} else {
				r = getResources().getString(R.string.falha_cancelar) + "[" + c.codigoStatusProtocolo + "] " + c.motivoStatusProtocolo;
			}

		} else {
			r = getResources().getString(R.string.falha_cancelar) + "[" + c.codigoStatus + "] " + c.motivoStatus;
		}
        return r;
    }

	/**
	 * Sends the cancel to the SAT instance and splits its pipe-separated reply; success needs
	 * fields 1 and 2 to equal 07000 and 0000. Field 6 holds the Base64 cancellation XML whose cNF
	 * is stored as protocol number, and field 7 the timestamp.
	 */
	private String cancelarCFe(String chaveAcesso, String xml) {
		String saidaCanc = SatFactory.getSatInstance(getBaseContext())
				.cancelarUltimaVenda(ConfiguracoesDB.obter("cod.ativacao"), chaveAcesso, xml );
		String[] resp = saidaCanc.split("\\|");
		encerrarAguardar();

		String r;

		if ("07000".equals(resp[1]) && "0000".equals(resp[2])) {
			String xmlRet = "";
			String sn = "";
			String dataHora = "";

			try {
				xmlRet = new String(Base64.decode(resp[6], Base64.DEFAULT));
				XMLDocument document = new XMLDocument();
				document.loadFromString(xmlRet, XMLDocument.XMLLOADOPT_NONE);

				// A missing element or bad XML leaves sn empty, so the cancel is still recorded.
				sn = document.getRootElement().getFirstChild("infCFe").getFirstChild("ide").getFirstChild("cNF").getText();

			} catch (Exception e) { }

			// Field 7 in the form YYYYMMDDhhmmss becomes YYYY-MM-DD hh:mm:ss.
			dataHora = resp[7].substring(0, 4) + '-' + resp[7].substring(4, 6) + '-' + resp[7].substring(6, 8) + ' ';
			dataHora += resp[7].substring(8, 10) + ':' + resp[7].substring(10, 12) + ':' + resp[7].substring(12, 14);

			// Uses the idVenda field read in setListeners, not an ID_VENDA column.
			VendasDB.alterarStatus(idVenda, "CAN");
 			NotasFiscaisDB.cancelar(idNotaFiscal);
			NotasFiscaisDB.registrarProtocolo(idNotaFiscal, null, null, sn + " " + dataHora, getResources().getString(R.string.nota_cancelada));
			r = getResources().getString(R.string.nfe_cancelada) + sn;
		} else {
			// On failure fields 2 and 3 give the code and message; a reply with too few fields
			// throws, and the task shows the exception message instead.
			r = getResources().getString(R.string.falha_cancelar) + "[" + resp[2] + "] " + resp[3];
		}

        return r;
    }

	/**
	 * Dispatches a backup for the current company in the background after a cancel; errors are
	 * ignored.
	 */
	private static class SendNotaTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<NotaActivity> weakReference;

		SendNotaTask(NotaActivity activity) {
			weakReference = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(Void... arg) {
			try {
				NotaActivity activity = weakReference.get();
				Cursor c = EmissoresDB.obter(Util.idEmpresa);
				c.moveToFirst();
				final String cnpj = c.getString(c.getColumnIndex("CNPJCPF"));
				c.close();

				BackupWeb.executeDispatch(activity.getBaseContext(), activity.getNumeroSerie(), cnpj);
			} catch (Exception e) {
			}
			return null;
		}
	}

	private void sendNota() {
		// The backup only starts when a network connection is available.
		if (Util.isConnected(this)) {
			SendNotaTask task = new SendNotaTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Dismissing the alert in any way calls onBackPressed, so the screen closes after the cancel
	 * result is read.
	 */
	private void showAlert(String msg) {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alerta);
		//listeners dialog
		((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(msg);
		dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!oneClick())
					return;

				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				NotaActivity.this.onBackPressed();
			}
		});
		dialog.show();
	}

	/**
	 * With no owner password the confirmation opens directly; otherwise the entry is SHA-1 hashed
	 * using the default charset, hex-encoded in upper case and compared with the stored value, and
	 * a mismatch only shows a toast.
	 */
	private void requirePassword() {
		final String password = ConfiguracoesDB.obter("password.owner", "");

		if (password.equals("")) {
			showDialogCancelar();
		} else {
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_senha);
			dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!oneClick())
						return;

					try {
						String senha = ((EditText) dialog.findViewById(R.id.dialogEdtSenha)).getText().toString();

						MessageDigest digest = MessageDigest.getInstance("SHA1");
						byte[] buffer = senha.getBytes();
						digest.update(buffer);
						buffer = digest.digest();
						String s = Util.bin2hex(buffer).toUpperCase();

						if (password.equals(s)) {
							dialog.dismiss();
							showDialogCancelar();
						} else {
							Toast.makeText(NotaActivity.this, "Senha incorreta.", Toast.LENGTH_LONG).show();
						}
					} catch (NoSuchAlgorithmException e) { }
				}
			});

			dialog.show();
		}
	}

	/**
	 * OK starts onClickCancelar and then closes the dialog; the cancel runs on its own task.
	 */
	private void showDialogCancelar() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);

		((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(
				getResources().getString(R.string.deseja_cancelar));
		dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!oneClick())
					return;

				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.dialog_btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!oneClick())
					return;

				onClickCancelar();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * REQUEST_ENABLE_BLUETOOTH retries the Bluetooth print after enabling, REQUEST_CONNECT_DEVICE
	 * saves the chosen printer and repeats the print dispatch, and REQUEST_ESTORNO shows or hides
	 * the refund button from the current payments.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_GET_DEVICE:
				break;
			case REQUEST_ENABLE_BLUETOOTH:
				if (resultCode == Activity.RESULT_OK) {
					onClickImprimirBluetooth();
				}
				break;
			case REQUEST_CONNECT_DEVICE:
				if (resultCode == Activity.RESULT_OK) {
					String mac = data.getStringExtra(SelecaoBluetoothActivity.IMPRESSORA_MAC);
					nomeImpressora = data.getStringExtra(SelecaoBluetoothActivity.NOME_IMPRESSORA);
					// A selection without a MAC is ignored, though nomeImpressora has already been
					// overwritten.
					if (mac == null || mac.equals(""))
						return;

					ConfiguracoesDB.salvar("impressora.mac", mac);
					ConfiguracoesDB.salvar("impressora.nome", nomeImpressora);

					montarImg();
					
					if (impressora.equals(nomeImpressora)){
						if(mBluetoothSocket != null) 
							printImage();
						else {
							connectBluetooth(mac);
						}
					} else {
						try {
							bluetoothDevice = bluetoothService.getDevByMac(mac);
							bluetoothService.connect(bluetoothDevice);
						} catch (Exception e) {
							toastLong(getResources().getString(R.string.nao_possivel_conectar) + 
									", erro: " + e.getMessage());
							ConfiguracoesDB.salvar("impressora.mac", "");
							ConfiguracoesDB.salvar("impressora.nome", "");
						}
					}
				}
				break;
			case REQUEST_ESTORNO:
				Cursor p = PagamentosDB.listarPagamentos(idVenda);
				if (p.getCount() > 0)
					findViewById(R.id.btn_estornar).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.btn_estornar).setVisibility(View.GONE);
				p.close();
				break;
		}
	}

	/**
	 * Deletes the temporary files and stops BluetoothService, then clears mRestart before closing
	 * the transports so failing worker threads do not start a new server.
	 */
	@Override
	protected void onDestroy() {
		if (dialog != null)
			dialog.dismiss();
		if (file != null)
			file.delete();
		if (xmlFile != null)
			xmlFile.delete();
		if (bluetoothService != null) {
			bluetoothService.stop();
			bluetoothService = null;
		}

		mRestart = false;
		closeNovo();
		super.onDestroy();
	}

}
