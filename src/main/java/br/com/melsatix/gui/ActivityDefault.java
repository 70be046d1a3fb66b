/*
 * Base activity for the app's screens. On creation it forces the pt-BR locale, opens one SQLite
 * database for the whole process and hands it to the DB helper classes, reads the environment and
 * company settings, and builds shared listeners. Subclasses use its helpers to detect the terminal
 * model, debounce clicks, hide the keyboard, show one wait dialog at a time and read a device
 * serial. Receipts are laid out as text rows with an optional QR code by createBitmap or createPdf
 * and saved under an app-named folder, alongside the XML and text file writers. Payments go
 * through a static one-shot flag, and lioBindService keeps isAvailableOrderManager in step with
 * the OrderManager binding.
 */
package br.com.melsatix.gui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import br.com.quaneren.posmp_api.connection.Connectivity;
import br.com.quaneren.posmp_api.printer.Printer;
import br.com.melsatix.R;
import br.com.melsatix.db.ChavesPixDB;
import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.DbHelper;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.db.IntermediadoresDB;
import br.com.melsatix.db.MovimentosDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.RelatoriosBackupsDB;
import br.com.melsatix.db.UsuarioDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Util;

import cielo.orders.domain.Credentials;
import cielo.sdk.order.OrderManager;
import cielo.sdk.order.ServiceBindListener;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivityDefault extends FragmentActivity {
    /**
     * Static, so the database is opened by the first activity created and then reused by every
     * later ActivityDefault instance in the process.
     */
    private static SQLiteDatabase db;

    /**
     * Static, so the flag is shared by all screens: once processarPagamento sets it, later calls
     * from any activity are refused until it is cleared.
     */
    protected static boolean pagamentoProcessado;

    protected OrderManager orderManager;
    /**
     * Written only by the bind callbacks in lioBindService: true after onServiceBound, false after
     * a bind error or an unbind.
     */
    protected boolean isAvailableOrderManager;

    /**
     * Compares Build.MANUFACTURER with one fixed string, so the result depends only on the device
     * and not on any setting.
     */
    public static boolean isPoyntTerminal() {
        if ("POYNT".equals(Build.MANUFACTURER)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when Build.MODEL equals the first string here or when either of the two model checks
     * below matches.
     */
    public static boolean isLioTerminal() {
        if ("Cielo Lio".equals(Build.MODEL)) {
            return true;
        } else if (isLio2Terminal()) {
            return true;
        } else if (isLioMaisTerminal()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLio2Terminal() {
        if ("Cielo_LIO".equals(Build.MODEL)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLioMaisTerminal() {
        if ("LIO+".equals(Build.MODEL)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCarbon10Terminal() {
        if ("Solralio Carbon-10".equals(Build.MODEL)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isG700() {
        if ("GPOS700".equals(Build.MODEL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Constant false; callers that branch on it always take the non-flavor path.
     */
    public static boolean isFlavorMelsatix() {
        return false;
    }

    protected long lastCheckPassword = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces pt-BR for Locale.getDefault and the application resources, so formatting and
        // string lookups do not follow the device language.
        Locale locale = new Locale("pt","BR");
        Locale.setDefault(locale);
        Configuration config= new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, null);

        // Opened only while the static field is still null, so recreated activities share one
        // writable connection instead of opening more.
        if (db == null) {
            db = new DbHelper(getBaseContext()).getWritableDatabase();
        }
        // Each DB helper reads its static db field. All of these must be set before the
        // ConfiguracoesDB.obter calls below, which query through it.
        IntermediadoresDB.db = db;
        ChavesPixDB.db = db;
        UsuarioDB.db = db;
        RelatoriosBackupsDB.db = db;
        VendasDB.db = db;
        ProdutosDB.db = db;
        PagamentosDB.db = db;
        NotasFiscaisDB.db = db;
        MovimentosDB.db = db;
        EnderecosDB.db = db;
        EmissoresDB.db = db;
        ConfiguracoesDB.db = db;
        ClientesDB.db = db;

        // A setting of "HOM" switches the fiscal environment code to "2"; any other value leaves
        // NotasFiscaisDB.tipoAmbiente unchanged.
        if (ConfiguracoesDB.obter("ambiente.tipo").equals("HOM")) {
            NotasFiscaisDB.tipoAmbiente = "2";
        }

        // Loaded once per process. A setting that is not an integer throws NumberFormatException
        // here and aborts onCreate.
        if (Util.idEmpresa == 0) {
            Util.idEmpresa = Integer.parseInt(ConfiguracoesDB.obter("geral.empresaEmissora"));
        }

        TAG = getResources().getString(R.string.app_name);

        // A single Toast is kept and reused, so a new message replaces the text of the one on
        // screen instead of queueing behind it.
        toastLong = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);

        // The back action runs only when oneClick accepts the tap, which blocks a double tap from
        // leaving two screens.
        clickBack = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    onBackPressed();
                    hideKeyboard();
                }
            }
        };

        clickHideKeyboard = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        };

        touchHideKeyboard = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so the view still handles it
                // normally after the keyboard is hidden.
                return false;
            }
        };
    }

    private long lastClick = 0;

    private Toast toastLong;

    public static Calendar calendar;

    public static Printer printer;
    public static Connectivity connectivity;

    public static int tentativasInstancePrinter = 0;

    public static String TAG;

    /**
     * connectivity must already be set before this is called; the proxy is switched on only on POS
     * Android terminals.
     */
    public static void setProxy() {
        if (Util.isPOSAndroidTerminal()) {
            connectivity.setSystemProxy(true);
        }
    }

    public static void refreshInfo(Context context) {
        connectivity.refreshInfo(context);
    }

    public void toastLong(int id) {
        toastLong(getResources().getString(id));
    }

    public void toastLong(String texto) {
        toastLong.setText(texto);
        toastLong.show();
    }

    /**
     * Debounces taps with a 500 ms window measured from the last accepted tap. For example, last
     * accept at 1000 ms: a tap at 1300 ms is rejected and lastClick stays 1000, while a tap at
     * 1600 ms is accepted and lastClick becomes 1600.
     */
    public boolean oneClick() {
        long currentClick = SystemClock.elapsedRealtime ();
        long elapsedTime = currentClick - lastClick;

        if(elapsedTime < 500) {
            return false;
        } else {
            lastClick = SystemClock.elapsedRealtime ();
            return true;
        }
    }

    /**
     * From API 23 on, the theme-aware overload is used. Older releases fall back to the
     * single-argument form, which ignores the theme.
     */
    public int getColorById(int id) throws Resources.NotFoundException {
        int color;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = getResources().getColor(id, getTheme());
        } else {
            color = getResources().getColor(id);
        }

        return color;
    }

    protected String getNumeroSerie() {
        return getNumeroSerie(true);
    }

    /**
     * Tries its sources in order, stopping at the first non-empty value: the stored
     * pos.serialNumber (POS terminals only, and only when the flag is true), the telephony device
     * id (only with READ_PHONE_STATE granted), the ro.serialno system property read by reflection,
     * and finally Settings.Secure.ANDROID_ID.
     */
    protected String getNumeroSerie(boolean isUsarSerialNumberPOSAndroid) {
        String serialNumber = null;

        if (isUsarSerialNumberPOSAndroid && Util.isPOSAndroidTerminal()) {
            serialNumber = ConfiguracoesDB.obter("pos.serialNumber");
        }

        if (serialNumber == null || serialNumber.equals("")) {
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    serialNumber = tm.getDeviceId();
                }

                if (serialNumber == null || serialNumber.equals("")) {
                    // Reflection is used to call the SystemProperties get method; its second
                    // argument is the value returned when the property is absent.
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class, String.class);
                    serialNumber = (String) (get.invoke(c, "ro.serialno", "unknown"));
                }
            } catch (Exception ignored) {
            }

            // Runs even when the block above threw, because the exception is swallowed. This is
            // the last fallback and is not checked again.
            if (serialNumber == null || serialNumber.equals("")) {
                serialNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        return serialNumber;
    }

    protected View.OnClickListener clickBack;
    protected View.OnClickListener clickHideKeyboard;
    protected View.OnTouchListener touchHideKeyboard;

    protected void hideKeyboard() {
        hideKeyboard(getCurrentFocus());
    }

    /**
     * A null view (nothing focused) does nothing. Otherwise the keyboard tied to that view's
     * window is hidden and the view loses focus.
     */
    protected void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            view.clearFocus();
        }
    }

    /**
     * Hides the keyboard first and then gives focus to the view via requestFocusFromTouch; the
     * opposite order would hide it using the newly focused view's window.
     */
    protected void requestFocusHideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        view.requestFocusFromTouch();
    }

    private static final String impressora = "DPP-350";

    /**
     * Draws receipt rows as a white bitmap. The first rows.length - 4 rows come first, then the QR
     * code centered, then the last four rows shifted down by the QR height. At least four rows are
     * expected, since the last loop starts at rows.length - 4.
     */
    protected Bitmap createBitmap(String[] rows, String qrcodeValue, float text_size, int qrCodeDimension) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/SourceCodePro-Regular.ttf");

        String string = "";

        // Finds the row with the most characters. The typeface is monospaced, so the most
        // characters also means the widest text, and that row sets the bitmap width.
        for (String item : rows) {
            if (item.length() > string.length()) {
                string = item;
            }
        }

        Paint paint = new Paint();
        paint.setColor(getColorById(R.color.white));
        paint.setStyle(Paint.Style.FILL);

        Bitmap qrCode = null;
        int WIDTH = 0;
        int HEIGTH = 0;

        if (qrcodeValue != null) {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();

            try {
                // ZXing fills a square BitMatrix of the requested size. Its modules are copied
                // pixel by pixel as black or white into an RGB_565 bitmap.
                BitMatrix bitMatrix = qrCodeWriter.encode(qrcodeValue, BarcodeFormat.QR_CODE, qrCodeDimension, qrCodeDimension);
                WIDTH = bitMatrix.getWidth();
                HEIGTH = bitMatrix.getHeight();
                qrCode = Bitmap.createBitmap(WIDTH, HEIGTH, Bitmap.Config.RGB_565);

                for (int x = 0; x < WIDTH; x++){
                    for (int y = 0; y < HEIGTH; y++){
                        qrCode.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK: Color.WHITE);
                    }
                }

                WIDTH = qrCode.getWidth();
                HEIGTH = qrCode.getHeight();
            } catch (Exception e) {
                e.printStackTrace();
                // On an encoding failure the QR height is treated as 0, so no space is reserved
                // for it below.
                WIDTH = 0;
                HEIGTH = 0;
            }
        }

        Paint paintText = new Paint();
        paintText.setTextSize(text_size);
        paintText.setColor(Color.BLACK);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTypeface(font);

        Rect bounds = new Rect();
        paintText.getTextBounds(string, 0, string.length(), bounds);

        // The line step is the text height plus 70% of it. For example, a bounds height of 20
        // gives dy = 14 + 20 = 34.
        int dy = (int) (bounds.height() * 0.7) + bounds.height();

        int quadroW = bounds.left + bounds.right;
        // The height holds every row at step dy, 170 pixels of margin and the QR height. For
        // example, 10 rows at dy 34 with a 320-pixel QR give 340 + 170 + 320 = 830.
        int quadroH = (rows.length) * dy + 150 + 20 + HEIGTH;

        Bitmap b = Bitmap.createBitmap(quadroW, quadroH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // Fills the whole canvas with the white paint first, since an ARGB_8888 bitmap starts
        // transparent.
        c.drawRect(0, 0, quadroW, quadroH, paint);

        int i = 0;

        while (i < rows.length - 4) {
            // The baseline of row i is dy*(i+1)+10, so the first row sits one full step below the
            // top edge.
            c.drawText(rows[i], 0, dy * (i + 1) + 10, paintText);
            i++;
        }

        if (qrCode != null) {
            // The QR top sits at dy*i + 10, with i equal to rows.length - 4 after the loop; it is
            // centered on the width of the longest row.
            c.drawBitmap(qrCode, quadroW/2 - WIDTH / 2, dy * (i) + 10, null);
        }

        // The last four rows go below the QR code; the very last one in bold
        for (i = rows.length - 4; i < rows.length; i++) {
            if (i == rows.length - 1) {
                // The last row gets a new Paint with the bold face at the same size, and keeps the
                // same baseline formula as the other rows below the QR.
                font = Typeface.createFromAsset(getAssets(), "fonts/SourceCodePro-Bold.ttf");
                paintText = new Paint();
                paintText.setTextSize(text_size);
                paintText.setColor(Color.BLACK);
                paintText.setStyle(Paint.Style.FILL);
                paintText.setTypeface(font);

                paintText.getTextBounds(string, 0, string.length(), bounds);
                c.drawText(rows[i], 0, dy * (i + 1) + 10 + HEIGTH, paintText);
            } else {
                c.drawText(rows[i], 0, dy * (i + 1) + 10 + HEIGTH, paintText);
            }
        }

        return b;
    }

    /**
     * The printer model picks the scale: a match with the fixed model string gives text 22 and a
     * 320-pixel QR, and any other model gives 15 and 300. Returns null and writes nothing when the
     * app-specific directory is unavailable or the folder or file cannot be created.
     */
    protected File createPngFile(String[] linesData, String danfeFileName, String qrCodeValue, String modeloImpressora) throws Exception {
        File file = null;
        Bitmap bmp = null;

        if (impressora.equals(modeloImpressora)) {
            bmp = createBitmap(linesData, qrCodeValue, 22, 320);
        } else {
            bmp = createBitmap(linesData, qrCodeValue, 15, 300);
        }

        FileOutputStream out = null;

        try {
            // From API 29 on, the file goes under the app-specific external directory; earlier
            // releases write under the shared external storage root. Both paths end in an app-name
            // subfolder.
            if (Build.VERSION.SDK_INT >= 29) {
                File dir = getApplicationContext().getExternalFilesDir(null);

                if (dir != null) {
                    file = new File(dir.getAbsolutePath() + "/"
                            +  getResources().getString(R.string.app_name) + "/" + "Danfe-" + danfeFileName + ".png");
                }
            } else {
                file = new File(Environment.getExternalStorageDirectory().toString()
                        + "/" + getResources().getString(R.string.app_name) + "/" + "Danfe-" + danfeFileName + ".png");
            }

            // mkdirs returns false when the folder already exists, so isDirectory is checked as
            // well. The same check is used by the PDF, XML and report writers.
            if (file != null && (file.getParentFile().mkdirs() || file.getParentFile().isDirectory())
                    && (file.exists() || file.createNewFile())) {
                out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }

        return file;
    }

    /**
     * Builds a PDF page 204 units wide and 10 units tall per row, plus 160 units when a QR value
     * is given. With a QR value it writes the last six rows at the bottom, the 150-unit QR above
     * them, then the remaining rows above the QR; at least six rows are required in that case.
     */
    private String createPdf(String[] mData, String qrCodeValue) {
        int maiorTam = 0;

        for (String string : mData) {
            if (string.length() > maiorTam) {
                maiorTam = string.length();
            }
        }

        PDFWriter mPDFWriter = null;

        if (qrCodeValue != null) {
            mPDFWriter = new PDFWriter(204, 150 + 10 + mData.length * 10);
        } else {
            mPDFWriter = new PDFWriter(204, 10 + mData.length * 10);
        }

        mPDFWriter.setFont("Type1", "Courier-Bold", "WinAnsiEncoding");

        // A raw PDF operator that sets the fill color to black for the text that follows.
        mPDFWriter.addRawContent("0 0 0 rg\n");

        Bitmap qrCode = null;

        if (qrCodeValue != null) {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();

            try {
                BitMatrix bitMatrix = qrCodeWriter.encode(qrCodeValue, BarcodeFormat.QR_CODE, 150, 150);
                int WIDTH = 150;
                int HEIGTH = 150;
                qrCode = Bitmap.createBitmap(WIDTH, HEIGTH,
                        Bitmap.Config.RGB_565);

                for (int x = 0; x < WIDTH; x++) {
                    for (int y = 0; y < HEIGTH; y++) {
                        qrCode.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK: Color.WHITE);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // PDF coordinates start at the bottom, so rows are written from the last one upwards
        if (qrCodeValue != null) {
            for (int i = 0; i < 6; i++) {
                mPDFWriter.addText(0, 10 + i*10, 8, mData[mData.length - (i+1)]);
            }

            if (qrCode != null) {
                mPDFWriter.addImage(27, 70, qrCode);
            }

            for (int i = mData.length - 7, j = 6; i >= 0; i--,j++) {
                mPDFWriter.addText(0, 150 + 10 + j * 10, 8, mData[i]);
            }

        } else {
            for (int i = 0; i < mData.length; i++) {
                mPDFWriter.addText(0, 10 + i*10, 8, mData[mData.length - (i+1)]);
            }
        }

        return mPDFWriter.asString();
    }

    /**
     * Returns null when no directory is available or creation fails. Unlike the PNG file, the name
     * carries no prefix: it is just danfeFileName.pdf.
     */
    protected File createPdfFile(String[] linesData, String danfeFileName, String qrCodeValue) throws Exception {
        File file = null;

        String content = createPdf(linesData, qrCodeValue);

        if (Build.VERSION.SDK_INT >= 29) {
            File dir = getApplicationContext().getExternalFilesDir(null);

            if (dir != null) {
                file = new File(dir.getAbsolutePath() + "/"
                        +  getResources().getString(R.string.app_name) + "/" + danfeFileName + ".pdf");
            }
        } else {
            file = new File(Environment.getExternalStorageDirectory().toString()
                    + "/" + getResources().getString(R.string.app_name) + "/" + danfeFileName + ".pdf");
        }

        FileOutputStream fOut = null;

        try {
            if (file != null && (file.getParentFile().mkdirs() || file.getParentFile().isDirectory())
                    && (file.exists() || file.createNewFile())) {
                fOut = new FileOutputStream(file);
                // ISO-8859-1 maps each char of the PDF text to a single byte, so the bytes written
                // match the offsets the writer computed.
                fOut.write(content.getBytes("ISO-8859-1"));
            }
        } finally {
            if (fOut != null) {
                fOut.close();
            }
        }

        return file;
    }

    protected File createXMLFile(String chave) throws Exception {
        // Reads the stored XML of the note with this access key, then passes it to the overload
        // below to be written to disk.
        Cursor filtroNotas = NotasFiscaisDB.obterPorChaveAcesso(chave);
        String xmlNFC;
        try {
            filtroNotas.moveToFirst();
            // A key with no row makes getString throw; the cursor is closed either way.
            xmlNFC = filtroNotas.getString(filtroNotas.getColumnIndex("NFEXML"));
        } finally {
            filtroNotas.close();
        }

        return createXMLFile(chave, xmlNFC);
    }

    /**
     * Writes nfe-<chave>.xml into the app folder and returns the file. It throws when no external
     * directory is available; getBytes uses the platform default charset.
     */
    protected File createXMLFile(String chave, String xmlNFC) throws Exception {
        String path = null;

        if (Build.VERSION.SDK_INT >= 29) {
            File dir = getApplicationContext().getExternalFilesDir(null);

            if (dir != null) {
                path = dir.getAbsolutePath() + "/"
                        + getResources().getString(R.string.app_name) + "/";
            }
        } else {
            path = Environment.getExternalStorageDirectory().toString()
                    + "/" + getResources().getString(R.string.app_name) + "/";
        }

        if (path != null) {
            File file = new File(path, "nfe-" + chave + ".xml");
            FileOutputStream fileOutPutStream = null;

            try {
                if ((file.getParentFile().mkdirs() || file.getParentFile().isDirectory())
                        && (file.exists() || file.createNewFile())) {
                    fileOutPutStream = new FileOutputStream(file);
                    fileOutPutStream.write(xmlNFC.getBytes());
                }

                // Rejects keys that would place the file outside the app directory
                if (!file.getCanonicalPath().contains(path)) {
                    throw new Exception();
                }
            } finally {
                if (fileOutPutStream != null) {
                    fileOutPutStream.close();
                }
            }

            return file;
        } else {
            throw new Exception();
        }
    }

    /**
     * Writes desc as reporte-contigencia-<nomeArqv>.txt in the app folder and returns that file,
     * or null when the folder or file cannot be made.
     */
    protected File createrReporteFile(String desc, String nomeArqv) throws Exception {
        File file = null;
        FileOutputStream out = null;

        try {
            if (Build.VERSION.SDK_INT >= 29) {
                File dir = getApplicationContext().getExternalFilesDir(null);

                if (dir != null) {
                    file = new File(dir.getAbsolutePath() + "/"
                            +  getResources().getString(R.string.app_name) + "/",
                            "reporte-contigencia-" + nomeArqv + ".txt");
                }
            } else {
                file = new File(Environment.getExternalStorageDirectory().toString()
                        + "/" + getResources().getString(R.string.app_name) + "/",
                        "reporte-contigencia-" + nomeArqv + ".txt");
            }

            if (file != null && (file.getParentFile().mkdirs() || file.getParentFile().isDirectory())
                    && (file.exists() || file.createNewFile())) {
                out = new FileOutputStream(file);
                out.write(desc.getBytes());
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }

        return file;
    }

    public void exibirAguardar(int mensagem) {
        exibirAguardar(getResources().getString(mensagem));
    }

    private ProgressDialog progressDialog;

    /**
     * Dismisses any open dialog first, so only one wait dialog is referenced at a time.
     * setCancelable(false) keeps the back key from closing it.
     */
    public void exibirAguardar(String mensagem) {
        encerrarAguardar();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(mensagem);
        progressDialog.show();
    }

    public void setMensagem(int mensagem) {
        setMensagem(getResources().getString(mensagem));
    }

    /**
     * Posts the update to the UI thread, so worker threads may call it while a wait dialog is
     * showing.
     */
    public void setMensagem(final String mensagem) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.setMessage(mensagem);
            }
        });
    }

    /**
     * Safe to call repeatedly: nulling the field makes later calls do nothing until exibirAguardar
     * runs again.
     */
    public void encerrarAguardar() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void abortarPagamento() {
        onBackPressed();
        hideKeyboard();
    }

    /**
     * Records the payment and its attributes only while the static flag is unset, and sets the
     * flag before writing. A second call returns false and writes nothing. Exceptions from the DB
     * calls propagate with the flag already set.
     */
    protected boolean processarPagamento (int idVenda, String tpPag, float vlPag, List<PagamentosDB.AtributoPagamento> atrPag) throws Exception {
        if (pagamentoProcessado != true) {
            pagamentoProcessado = true;

            int idPag = PagamentosDB.pagar(idVenda, tpPag, vlPag);

            if (atrPag != null) {
                for (PagamentosDB.AtributoPagamento atributo : atrPag) {
                    PagamentosDB.adicionarAtributo(idPag, atributo.getAtributo(), atributo.getValor());
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Goes to the payment screen with the remaining balance when no customer is to be added,
     * otherwise to the customer screen. Both receive the sale id and total, plus the three
     * emission flags copied from this activity's intent, defaulting to false.
     */
    protected void pagtoAvancar(boolean naoAdicionarCliente, Context tela, int idVenda, String totalVenda, float saldoVenda) {
        Intent pagtoAvancar;

        if (naoAdicionarCliente) {
            pagtoAvancar = new Intent(tela, PagtoActivity.class);
            pagtoAvancar.putExtra("SALDO_VENDA", saldoVenda);
        } else {
            pagtoAvancar = new Intent(tela, ClienteActivity.class);
        }

        pagtoAvancar.putExtra("ID_VENDA", idVenda);
        pagtoAvancar.putExtra("TOTAL_VENDA", totalVenda);
        pagtoAvancar.putExtra("EMISSAO_SAT", getIntent().getBooleanExtra("EMISSAO_SAT", false));
        pagtoAvancar.putExtra("EMISSAO_NFE", getIntent().getBooleanExtra("EMISSAO_NFE", false));
        pagtoAvancar.putExtra("NOTA_INDISPONIVEL", getIntent().getBooleanExtra("NOTA_INDISPONIVEL", false));
        // Request code 1, so the result comes back through this activity's onActivityResult.
        startActivityForResult(pagtoAvancar, 1);
    }

    /**
     * Shows the wait dialog, unbinds any previous manager, then binds a new one. Each callback
     * closes the dialog and updates isAvailableOrderManager, so callers should check that flag
     * before using orderManager.
     */
    protected void lioBindService() {
        exibirAguardar("Aguarde...");

        if (orderManager != null) {
            orderManager.unbind();
        }

        Credentials credentials = new Credentials("CIELO_CLIENT_ID_PLACEHOLDER", "CIELO_ACCESS_TOKEN_PLACEHOLDER");
        orderManager = new OrderManager(credentials, this);

        orderManager.bind(ActivityDefault.this, new ServiceBindListener() {
            @Override
            public void onServiceBound() {
                isAvailableOrderManager = true;
                encerrarAguardar();
            }

            @Override
            public void onServiceBoundError(Throwable throwable) {
                isAvailableOrderManager = false;

                // An error message containing INTERNET is reported as a missing network. A null
                // message or any other text gets the generic bind-failure toast.
                if (throwable.getMessage() != null && throwable.getMessage().contains("INTERNET")) {
                    toastLong(R.string.falha_vinculacao_sem_rede);
                } else {
                    toastLong(R.string.falha_vinculacao);
                }

                encerrarAguardar();
            }

            @Override
            public void onServiceUnbound() {
                isAvailableOrderManager = false;
                encerrarAguardar();
            }
        });
    }
}
