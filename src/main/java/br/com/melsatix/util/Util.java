package br.com.melsatix.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import br.com.quaneren.posmp_api.printer.Printer;
import br.com.quaneren.posmp_api.printer.PrinterListener;
import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.PagamentosDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.gui.ActivityDefault;
import br.com.melsatix.gui.Danfe;
import br.com.melsatix.gui.ExtratoCFe;
import br.com.melsatix.gui.Venda;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import crl.android.pdfwriter.PDFWriter;

import jalraVio.nfe.NfeCadastroContribuinte;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public class Util {
    /**
     * Lowercase hex digits indexed by nibble value, so bin2hex always produces lowercase output.
     */
    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Brazilian Portuguese locale; obterFusoHorario formats the offset with it.
     */
    public static final Locale locale = new Locale("pt", "BR");
    public static final String NAME_APP_PAGTO = "nameAppPagto";
    public static final String NAME_BIN = "bin";
    public static final String NAME_VERO = "vero";
    public static final String NAME_SUMUP = "sumup";
    public static final String NAME_MERCPAGO = "mercPago";


    /**
     * Request code passed to startActivityForResult when card receipts are handed to a payment
     * app, so the calling activity can recognise that result when it comes back.
     */
    private static final int REQUEST_LIST_NSU = 852;

    /**
     * Shared money format with two fixed decimals and thousands grouping. No locale is given, so
     * separator symbols come from the default locale: 1234.5f gives "1.234,50" under pt-BR and
     * "1,234.50" under en-US.
     */
    public static final DecimalFormat df = new DecimalFormat("##,##0.00");
    /**
     * Scratch slot shared by the two getCAIssuersURI overloads: the public overload clears it, the
     * recursive walk fills it, and the public overload returns it.
     */
    private static String result;
    /**
     * Id of the current company or emitter; isActivated and loadCertificate use it to pick the
     * emitter's rows, so it must be set before either is called.
     */
    public static int idEmpresa;

    /**
     * The "Z" pattern yields an RFC 822 offset such as "-0300"; the two substrings insert a colon
     * to give "-03:00". This relies on the five-character sign, hours, minutes form.
     */
    public static String obterFusoHorario() {
        // obter o fuso horario
        SimpleDateFormat sdf = new SimpleDateFormat("Z", locale);
        String fusoHorario = sdf.format(new Date());
        fusoHorario = fusoHorario.substring(0, 3) + ":" + fusoHorario.substring(3, 5);
        return fusoHorario;
    }

    /**
     * Local date and time followed by the colon-separated offset from obterFusoHorario.
     */
    public static String dataPadrao(Date data) {
        return DateFormat.format("yyyy-MM-ddTkk:mm:ss", data) + obterFusoHorario();
    }

    /**
     * Uses the legacy active-network info; returns false when the connectivity service or an
     * active network is unavailable.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (cm != null ? cm.getActiveNetworkInfo() : null);

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Byte form of the object identifier that the recursive getCAIssuersURI walk looks for; it is
     * compared with the raw bytes of each OBJECT IDENTIFIER value.
     */
    private static final byte[] CAISSUERS_ID = {0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x02}; // = {1, 3, 6, 1, 5, 5, 7, 48, 2}

    /**
     * Activation holds in two cases. The first needs all of these: an emitter row with a valid
     * certificate, a non-empty NOME_FANTASIA, a non-null CSC_TOKEN and at least one product. The
     * second needs only a non-empty cod.ativacao setting, because && binds tighter than || on the
     * return line.
     */
    public static boolean isActivated() {
        Cursor csrEmissor = EmissoresDB.obter(idEmpresa);
        Cursor cursor = EmissoresDB.obterCertificadoValido(Util.idEmpresa);
        // Both cursors must have a row. Completeness is read only in that case, because csrEmissor
        // is positioned on a row only then.
        boolean possuiCertificado = (csrEmissor.moveToFirst() && cursor.moveToFirst());
        cursor.close();
        boolean possuiDadosCompletos = false;
        if (possuiCertificado) {
            possuiDadosCompletos = !csrEmissor.getString(csrEmissor.getColumnIndex("NOME_FANTASIA")).equals("") &&
                    !csrEmissor.isNull(csrEmissor.getColumnIndex("CSC_TOKEN"));
        }
        csrEmissor.close();

        Cursor csrProduto = ProdutosDB.listar(null);
        boolean possuiProduto = csrProduto.moveToFirst();
        csrProduto.close();

        boolean codigoAtivacao = !ConfiguracoesDB.obter("cod.ativacao").equals("");


        return possuiCertificado && possuiDadosCompletos && possuiProduto || codigoAtivacao;
    }

    /**
     * Parses HTML into styled text, using the flag-taking API on N and later and the older
     * overload below N; legacy mode keeps the older block-element spacing.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(String html) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }
        return spanned;
    }

    /**
     * Same version switch, passing the caller's image getter and tag handler through for img tags
     * and unknown tags.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(String source, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        } else {
            result = Html.fromHtml(source, imageGetter, tagHandler);
        }
        return result;
    }

    /**
     * On payment or POS terminals the message goes out directly over SMTP through MailTask in the
     * background while a wait dialog shows; elsewhere a send intent goes through the system
     * chooser. Attachments become FileProvider URIs with read grants: two or more files use
     * ACTION_SEND_MULTIPLE, and exactly one uses ACTION_SEND with EXTRA_STREAM. Calling without
     * any files passes an empty varargs array rather than null, so it takes the single-send branch
     * with no stream attached.
     */
    public static void sendMail(final ActivityDefault activity, String email, String assunto, String texto, File... pdfFiles) {
        if (ActivityDefault.isPoyntTerminal() || ActivityDefault.isLioTerminal() || Util.isPOSAndroidTerminal()) {
            activity.exibirAguardar(R.string.enviando_mensagem);

            new MailTask(activity, email, assunto, texto, pdfFiles).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Intent sendIntent;
            if (pdfFiles != null) {
                if (pdfFiles.length > 1) {
                    sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> files = new ArrayList<>(pdfFiles.length);
                    for (File pdfFile : pdfFiles) {
                        // Null entries are skipped, so the URI list can be shorter than pdfFiles.
                        if (pdfFile != null) {
                            Uri uri = FileProvider.getUriForFile(activity.getBaseContext(), activity.getString(R.string.fileprovider), pdfFile);
                            files.add(uri);
                        }
                    }
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    if (pdfFiles.length == 1 && pdfFiles[0] != null) {
                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity.getBaseContext(), activity.getString(R.string.fileprovider), pdfFiles[0]));
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            } else {
                sendIntent = new Intent(Intent.ACTION_SEND);
            }
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, assunto);
            sendIntent.putExtra(Intent.EXTRA_TEXT, texto);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (pdfFiles != null) {
                        Intent intentChooser = Intent.createChooser(sendIntent, activity.getResources().getString(R.string.enviar_email));
                        // On Q and later, each package that can handle the send intent gets an
                        // explicit grant on every URI, so whichever app is picked can open the
                        // attachments.
                        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        Uri uri;
                        if (pdfFiles.length > 1) {
                            for (File file : pdfFiles) {
                                if (file != null) {
                                    uri = FileProvider.getUriForFile(activity, activity.getString(R.string.fileprovider), file);
                                    for (ResolveInfo resolveInfo : resInfoList) {
                                        String packageName = resolveInfo.activityInfo.packageName;
                                        activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                }
                            }
                        } else if (pdfFiles.length == 1 && pdfFiles[0] != null) {
                            uri = FileProvider.getUriForFile(activity, activity.getString(R.string.fileprovider), pdfFiles[0]);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        activity.startActivity(intentChooser);
                    }
                } else {
                    activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.enviar_email)));
                }

            } catch (ActivityNotFoundException ex) {
                // Reached when no installed activity accepts the chooser intent.
                activity.toastLong(R.string.nenhum_app);
            }
        }
    }

    /**
     * Runs a registration lookup for a CNPJ. It sets the proxy, reads the CCAD service endpoint
     * row, then queries with the key and trust managers from loadCertificate. Any exception is
     * only printed, including the one raised when loadCertificate returns null because no valid
     * certificate exists, so callers get the ccad object back and must inspect its state.
     */
    public static NfeCadastroContribuinte nfeConsultaCadastro(Context context, String cnpj) {
        NfeCadastroContribuinte ccad = new NfeCadastroContribuinte();

        try {
            ActivityDefault.setProxy();
            Cursor csr = NotasFiscaisDB.obterEnderecoServico("CCAD");
            // Assumes the CCAD row exists; with no row the getString calls throw and the query is
            // skipped.
            csr.moveToFirst();
            ccad.setSefazHost(csr.getString(csr.getColumnIndex("HOST")),
                    csr.getInt(csr.getColumnIndex("PORTA")),
                    csr.getString(csr.getColumnIndex("CAMINHO")),
                    csr.getString(csr.getColumnIndex("UF")),
                    csr.getString(csr.getColumnIndex("CD_IBGE")));
            csr.close();

            Util.Certificado cert = Util.loadCertificate(context);
            ccad.consultar(cnpj, cert.getKmf(), cert.getTmf());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ccad;
    }

    /**
     * Loads the certificate without a CNPJ filter; what a null filter means is decided by
     * obterCertificadoValido.
     */
    public static Certificado loadCertificate(Context context) throws Exception {
        return loadCertificate(context, null);
    }

    /**
     * Builds TLS material in four steps. It collects CA certificates (PKCS7 bundles and PEM or CRT
     * text from the files directory plus bundled assets) and loads them into an in-memory PKCS12
     * trust store. It then opens the emitter's valid client PKCS12 file with its stored password
     * and completes that key's chain from the collected CAs before initialising the
     * KeyManagerFactory. Returns null when there is no valid certificate row; I/O, parsing and
     * keystore errors propagate to the caller.
     */
    public static Certificado loadCertificate(Context context, String cnpj) throws Exception {
        KeyManagerFactory keyFactory = null;
        TrustManagerFactory tmf;
        PrivateKey pk = null;
        X509Certificate cert = null;
        FileInputStream in = null;
        String alias = null;
        try {
            // **************************************************************
            // ********************** Truststore ****************************
            // **************************************************************
            //SSL:NÃO MEXER NISSO
            ArrayList<Certificate> allClientCa = new ArrayList<>();

            // Reset before scanning. The filter below appends every file name it sees, not only
            // .p7b ones, so the message lists the whole files directory for failure reports.
            Venda.msgFalhaEmissao = "\n";
            String[] certs = context.getFilesDir().list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    Venda.msgFalhaEmissao += "CaFiles in context.getFilesDir():" + name + "\n";
                    return name.toLowerCase().endsWith(".p7b");
                }
            });

            // generateCertificates reads every certificate in a stream, so one PKCS7 bundle can
            // add several entries.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            if (certs != null) {
                for (String file : certs) {
                    InputStream bronzeCA = context.openFileInput(file);
                    Collection<? extends Certificate> generateCertificates = cf.generateCertificates(bronzeCA);
                    bronzeCA.close();
                    allClientCa.addAll(generateCertificates);
                }
            }

            // Fixed asset names read through the same multi-certificate parser; a missing asset
            // makes open throw and aborts the whole load.
            String[] prebundledCaFileNames = new String[4];
            prebundledCaFileNames[0] = "ac4.crl";
            prebundledCaFileNames[1] = "ac5.crl";
            prebundledCaFileNames[2] = "ac6.crl";
            prebundledCaFileNames[3] = "ac7.p7b";

            for (String prebundledCaFileName : prebundledCaFileNames) {
                InputStream bronzeCA = context.getAssets().open(prebundledCaFileName);
                Collection<? extends Certificate> generateCertificates = cf.generateCertificates(bronzeCA);
                bronzeCA.close();
                allClientCa.addAll(generateCertificates);
            }

            String[] cers = context.getFilesDir().list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.toLowerCase().endsWith(".cer") || name.toLowerCase().endsWith(".pem"));
                }
            });

            // Files ending in .cer or .pem go through loadCACerts, which expects PEM text blocks
            // and closes each stream itself.
            if (cers != null) {
                for (String file : cers) {
                    InputStream caCert = context.openFileInput(file);
                    loadCACerts(caCert, allClientCa);
                }
            }

            // Asset list parsed as PEM text; each name must exist in the assets or open throws.
            String[] prebundledCACerFileNames = new String[10];
            prebundledCACerFileNames[0] = "acbr.pem";
            prebundledCACerFileNames[1] = "acveroteste.pem";
            prebundledCACerFileNames[2] = "ac1.crt";
            prebundledCACerFileNames[3] = "ac2.crt";
            prebundledCACerFileNames[4] = "ac3.crt";
            prebundledCACerFileNames[5] = "AC_Certisign_G7.crt";
            prebundledCACerFileNames[6] = "AC_Certisign_Multipla_SSL.crt";
            prebundledCACerFileNames[7] = "ICP-Brasilv5.crt";
            prebundledCACerFileNames[8] = "AC_SOLUTI_SSL_EV.pem";
            prebundledCACerFileNames[9] = "Autoridade_Certificadora_Raiz_Brasileira_v10.pem";

            for (String caFileName : prebundledCACerFileNames) {
                InputStream caCert = context.getAssets().open(caFileName);
                loadCACerts(caCert, allClientCa);
            }

            // Cria TrustStore
            KeyStore truststore = KeyStore.getInstance("PKCS12");
            // load(null) creates an empty store with no backing file.
            truststore.load(null);

            // Entries are aliased cert0, cert1 and so on in collection order, so duplicate
            // certificates are stored under separate aliases.
            for (int i = 0; i < allClientCa.size(); i++) {
                truststore.setCertificateEntry("cert" + i, allClientCa.get(i));
            }

            // Inicializa TrustManagerFactory
            tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(truststore);

            // **************************************************************
            // ****************** Certificado Digital ***********************
            // **************************************************************
            Cursor csr = EmissoresDB.obter(Util.idEmpresa);
            // The emitter's CNPJ or CPF is read first for the alias match below; this assumes the
            // emitter row exists.
            csr.moveToFirst();
            String loginEmissor = csr.getString(csr.getColumnIndex("CNPJCPF"));
            csr.close();

            // A row means a usable client certificate file. ARQUIVO names a file in the app's
            // files directory, and SENHA opens both the store and its key.
            Cursor csrCert = EmissoresDB.obterCertificadoValido(Util.idEmpresa, cnpj);
            if (csrCert.moveToFirst()) {
                String arquivo = csrCert.getString(csrCert.getColumnIndex("ARQUIVO"));
                char[] senha = csrCert.getString(csrCert.getColumnIndex("SENHA")).toCharArray();
                csrCert.close();

                in = context.openFileInput(arquivo);
                KeyStore clientStore = KeyStore.getInstance("PKCS12");
                clientStore.load(in, senha);
                in.close();

                // Keeps the first alias whose subject holds the emitter's CNPJ root: the text
                // between the first ':' and the first ',' and the emitter's document, both
                // left-padded to 14, are compared on their first 8 digits. For example "CN=EMPRESA:12345678000199,OU=X" gives
                // "12345678000199", root "12345678". If no alias matches, alias stays at the last
                // one enumerated.
                Enumeration<String> e = clientStore.aliases();
                while (e.hasMoreElements()) {
                    // Filtra o certificado
                    alias = e.nextElement();
                    X509Certificate c = (X509Certificate) clientStore.getCertificate(alias);
                    String subject = c.getSubjectX500Principal().getName("RFC2253");
                    try {
                        // Subjects without ':' and ',' in that order throw on substring, and their
                        // alias is skipped.
                        String mCNPJ = subject.substring(subject.indexOf(':') + 1, subject.indexOf(','));
                        mCNPJ = Util.padLeft(mCNPJ, '0', 14);
                        if (Util.padLeft(loginEmissor, '0', 14).substring(0, 8).equals(mCNPJ.substring(0, 8))) {
                            break;
                        }
                    } catch (Exception ex) {
                        continue;
                    }
                }

                // SSL:NÃO MEXER NISSO
                //adiciona trustcert a keychain
                ArrayList<Certificate> keyCerts = new ArrayList<>();
                // A missing or failing chain leaves keyCerts empty, and the issuer walk below then
                // adds nothing.
                try {
                    //tenta obter a chain
                    Certificate[] chain = clientStore.getCertificateChain(alias);
                    if (chain != null) {
                        Collections.addAll(keyCerts, chain);
                    }
                } catch (Exception e1) {
                }

                // Original chain length, kept so the code below can tell whether any issuer was
                // appended.
                int totalOriginal = keyCerts.size();
                //procura certificados raiz de AC`s brasileiras
                for (int i = 0; i < keyCerts.size(); i++) {
                    // The loop bound is read again on every pass, so issuers appended here are
                    // checked in their own turn and the chain is walked upward. A leaf issued by
                    // an intermediate gains the intermediate, then the intermediate gains its
                    // root, provided both are among the collected CAs. A self-issued root matches
                    // itself by subject and stops the walk.
                    X509Certificate chainCert = (X509Certificate) keyCerts.get(i);
                    String issuerName = chainCert.getIssuerX500Principal().getName();
                    boolean flagNaoEncontrado = true;

                    // Names are compared as the RFC 2253 strings returned by getName().
                    for (int j = 0; j < keyCerts.size(); j++) {
                        X509Certificate inChain = (X509Certificate) keyCerts.get(j);
                        // verifica se o emissor ja esta na cadeia
                        if (inChain.getSubjectX500Principal().getName().equals(issuerName)) {
                            flagNaoEncontrado = false;
                            break;
                        }
                    }

                    if (flagNaoEncontrado) {
                        // Takes the first collected CA whose subject matches; an issuer not in the
                        // collection leaves that link missing.
                        for (Certificate trustCa : allClientCa) {
                            if (((X509Certificate) trustCa).getSubjectX500Principal().getName().equals(issuerName)) {
                                keyCerts.add(trustCa);
                                break;
                            }
                        }
                    }
                }

                //se encontrou diferença manipula para colocar no store original.
                if (keyCerts.size() > totalOriginal) {
                    // The key entry is rewritten under the same alias and password with the longer
                    // chain, so the KeyManagerFactory presents the extended chain during TLS
                    // handshakes.
                    clientStore.setKeyEntry(alias, clientStore.getKey(alias, senha), senha, keyCerts.toArray(new Certificate[]{}));
                }

                // The factory is initialised over the whole store, while pk and cert come from the
                // alias chosen above.
                keyFactory = KeyManagerFactory.getInstance("X509");
                keyFactory.init(clientStore, senha);
                pk = (PrivateKey) clientStore.getKey(alias, senha);
                cert = (X509Certificate) clientStore.getCertificate(alias);
            } else {
                // No valid certificate, so null is returned and callers must check it before using
                // any getter.
                csrCert.close();
                return null;
            }

        } finally {
            // Closes the client-store stream when loading threw before the close that follows
            // load.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return new Certificado(keyFactory, tmf, pk, cert);
    }

    /**
     * Scans text line by line for PEM blocks. A dashed line such as -----BEGIN ...----- opens a
     * block, body lines are collected, and the next dashed line closes it; that text becomes one
     * certificate added to allClientCa. Blank lines are dropped, so each of several blocks in one
     * stream yields its own certificate. Text is turned into bytes with the platform default
     * charset. A malformed block throws and stops the stream, and caCert is closed on every path.
     */
    public static void loadCACerts(InputStream caCert, ArrayList<Certificate> allClientCa) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(caCert));
            StringBuilder cert = new StringBuilder();
            boolean header = false;
            String line;
            String reg = "-----.*-----";
            while ((line = br.readLine()) != null) {
                if (line.matches(reg)) {
                    if (header) {
                        cert.append(line);
                        ByteArrayInputStream bais = new ByteArrayInputStream(cert.toString().getBytes());
                        Certificate c = cf.generateCertificate(bais);
                        allClientCa.add(c);
                        cert = new StringBuilder();
                        header = false;
                    } else {
                        cert.append(line).append("\n");
                        header = true;
                    }
                } else if (!line.equals("")) {
                    cert.append(line).append("\n");
                }
            }
        } finally {
            caCert.close();
        }
    }

    /**
     * Clears the shared result first, so a certificate with no match returns null rather than a
     * value left by an earlier call.
     */
    public static String getCAIssuersURI(X509Certificate cert) {
        result = null;

        // extensao Authority Information Access
        getCAIssuersURI(cert.getExtensionValue("1.3.6.1.5.5.7.1.1"));

        return result;
    }

    /**
     * Depth-first walk over Asn1Parser objects. An OBJECT IDENTIFIER equal to CAISSUERS_ID makes
     * the next object's raw value the result, decoded with the default charset; any other object's
     * value is parsed again as nested content. A later match overwrites an earlier one, and read
     * or nested-parse failures are swallowed while available() stays above zero.
     */
    private static void getCAIssuersURI(byte[] octetArray) {
        Asn1Parser parser = new Asn1Parser(octetArray);
        while (parser.available() > 0) {
            try {
                Asn1Object object = parser.read();
                // 6 = OBJECT IDENTIFIER
                if (object.getType() == 6 && Arrays.equals(object.getValue(), CAISSUERS_ID)) {
                    object = parser.read();
                    if (object.getValue() != null) {
                        result = new String(object.getValue());
                    }
                } else {
                    getCAIssuersURI(object.getValue());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds what loadCertificate produced: the key and trust manager factories for TLS setup, plus
     * the private key and certificate of the chosen alias. Fields are set only by the constructor.
     */
    public static class Certificado {
        private KeyManagerFactory kmf;
        private TrustManagerFactory tmf;
        private PrivateKey pk;
        private X509Certificate cert;

        public Certificado(KeyManagerFactory kmf, TrustManagerFactory tmf, PrivateKey pk, X509Certificate cert) {
            this.kmf = kmf;
            this.tmf = tmf;
            this.pk = pk;
            this.cert = cert;
        }

        public KeyManagerFactory getKmf() {
            return kmf;
        }

        public TrustManagerFactory getTmf() {
            return tmf;
        }

        public PrivateKey getPk() {
            return pk;
        }

        public X509Certificate getCertificate() {
            return cert;
        }
    }

    public static String formatMoney(float valor) {
        return Util.df.format(valor);
    }

    /**
     * For example, "12345678909" becomes "123.456.789-09".
     */
    public static String formatCpf(String cpf) {
        return format(cpf, "###.###.###-##");
    }

    /**
     * For example, "11222333000181" becomes "11.222.333/0001-81".
     */
    public static String formatCnpj(String cnpj) {
        return format(cnpj, "##.###.###/####-##");
    }

    /**
     * First strips '.', ',', '-' and '/' (the ",-/" inside the class is a range spanning those
     * codes). Input characters then fill each '#' slot, with the mask's literals copied between
     * them. The loop stops when either string runs out, so "123456" with the CPF mask yields
     * "123.456": the next '.' is reached only after the input is used up. Any extra input is
     * dropped.
     */
    public static String format(String str, String mask) {
        str = str.replaceAll("[.,-/]", "");
        StringBuilder sb = new StringBuilder();
        int pos = 0;

        for (int i = 0; (i < mask.length()) && (pos < str.length()); i++) {
            // Any item not a #, must be added to the formated field
            if (mask.charAt(i) == '#') {
                sb.append(str.charAt(pos));
                pos++;
            } else {
                sb.append(mask.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Validates a CNPJ by its two check digits after removing non-digits; it needs exactly 14
     * digits and rejects all zeros. Weights run 5,4,3,2,9..2 over the first 12 digits and
     * 6,5,4,3,2,9..2 over the first 13. A remainder of 0 or 1 gives digit 0, otherwise 11 minus
     * the remainder. For 11222333000181 the first sum is 102, remainder 3, digit 8; the second is
     * 120, remainder 10, digit 1, matching "81".
     */
    public static boolean checkCNPJ(String strCPF) {
        if (strCPF == null) return false;
        strCPF = strCPF.replaceAll("[\\D]", "");

        boolean result = false;
        if (strCPF.length() != 14) return false;
        if (strCPF.equals("00000000000000")) return false;
        int soma = 0;
        int dig;
        String cnpj_calc = strCPF.substring(0, 12);
        char[] chr_cnpj = strCPF.toCharArray();
        /* Primeira parte */
        int peso = 5;
        for (int i = 0; i <= 11; i++) {
            if (peso < 2) peso = 9;
            soma += Integer.parseInt(cnpj_calc.charAt(i) + "") * peso;
            peso--;
        }
        int r = soma % 11;
        if ((r == 0) || (r == 1))
            dig = 0;
        else
            dig = 11 - r;

        // The computed first digit, not the input's, feeds the second sum.
        strCPF = cnpj_calc + dig;
        /* Segunda parte */
        peso = 6;
        soma = 0;
        for (int i = 0; i <= 12; i++) {
            if (peso < 2) peso = 9;
            soma += Integer.parseInt(strCPF.charAt(i) + "") * peso;
            peso--;
        }
        r = soma % 11;
        if ((r == 0) || (r == 1))
            dig = 0;
        else
            dig = 11 - r;

        cnpj_calc = strCPF + dig;
        /* verifica se o cnpj informado e valido */
        if (cnpj_calc.charAt(12) == chr_cnpj[12]) {
            if (cnpj_calc.charAt(13) == chr_cnpj[13]) {
                result = true;
            }
        }
        /* retorna false ou true de acordo com o resultado da comparação */
        return result;
    }

    /**
     * Validates a CPF after removing non-digits; it needs 11 digits, and a repeated digit such as
     * 00000000000 fails the matches check. The first check digit weights positions 0 to 8 by 10
     * down to 2. The second weights positions 0 to 9 by 11 down to 2, using the input's tenth
     * digit. A remainder below 2 gives 0, otherwise 11 minus the remainder. For 12345678909 the
     * sums are 210 (remainder 1, digit 0) and 255 (remainder 2, digit 9).
     */
    public static boolean checkCPF(String strCPF) {
        if (strCPF == null) return false;
        strCPF = strCPF.replaceAll("[\\D]", "");

        boolean result = false;
        int i = 0, v1, v2;
        if (strCPF.length() != 11) return false;
        //STRCPF é uma variavel String que contem o CPF 
        if (!strCPF.matches("0*|1*|2*|3*|4*|5*|6*|7*|8*|9*")) {
            int d = 0;
            for (; i <= 8; i++)
                d += Integer.parseInt("" + strCPF.charAt(i)) * (10 - i);
            int r = d % 11;
            if (r < 2)
                v1 = 0;
            else
                v1 = 11 - r;
            d = 0;
            for (i = 0; i <= 9; i++)
                d += Integer.parseInt("" + strCPF.charAt(i)) * (11 - i);
            r = d % 11;
            if (r < 2)
                v2 = 0;
            else
                v2 = 11 - r;
            if ((v1 == Integer.parseInt("" + strCPF.charAt(9))) && (v2 == Integer.parseInt("" + strCPF.charAt(10))))
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * Returns exactly n characters. Shorter input is prefixed with c and longer input keeps its
     * rightmost n: ("42",'0',5) gives "00042", and ("12345",'0',3) gives "345".
     */
    public static String padLeft(String s, char c, int n) {
        String padded = s;
        if (padded.length() >= n)
            padded = padded.substring(padded.length() - n, padded.length());
        else
            padded = repeat(c, n - s.length()) + s;
        return padded;
    }

    /**
     * Appends n copies of c and cuts to n, so the result is n long: ("ab",' ',4) gives "ab  ", and
     * longer input is truncated on the right.
     */
    public static String padRight(String s, char c, int n) {
        return (s + repeat(c, n)).substring(0, n);
    }

    /**
     * Adds spaces on the left only, padding to the string's length plus half the spare width,
     * rounded down. A length of 4 in a width of 10 becomes 7 characters with 3 leading spaces;
     * strings at or above the width are returned unchanged.
     */
    public static String centralize(String s, int width) {
        String centralized = s;
        if (centralized.length() < width) {
            int l = centralized.length();
            int lineSize = l + ((width - l) / 2);
            centralized = padLeft(centralized, ' ', lineSize);
        }
        return centralized;
    }

    /**
     * A negative n throws NegativeArraySizeException when the array is allocated.
     */
    public static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);

        return new String(chars);
    }

    public static String replaceAmp(String s) {
        return s.replace("&", "&amp;");
    }

    public static String replaceQuot(String s) {
        return s.replace("\"", "&quot;");
    }

    /**
     * Escapes text for a JSON string literal. Backslash is handled first so the backslashes added
     * by later replacements are not doubled.
     */
    public static String escapeRest(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/").replace("\n", "\\n")
                .replace("\b", "\\b").replace("\f", "\\f").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * '&' is replaced first so the '&' of "&lt;" and "&gt;" is not escaped again. Null passes
     * through unchanged.
     */
    public static String replaceSpecials(String str) {
        if (str != null) {
            str = str.replace("&", "&amp;");
            str = str.replace("<", "&lt;");
            str = str.replace(">", "&gt;");
            str = str.trim();
        }
        return str;
    }

    /**
     * Splits text into chunks of limit characters with the remainder last: ("abcdefg", 3) gives
     * ["abc", "def", "g"]. A null string, a non-positive limit or a string no longer than limit
     * yields a one-element list holding str itself, which may be null.
     */
    public static ArrayList<String> breakLine(String str, int limit) {
        ArrayList<String> result = new ArrayList<>();
        if ((limit > 0) && (str != null) && (str.length() > limit)) {
            int n = 0;
            while (n < str.length()) {
                int e = (n + limit);
                if (e > str.length()) {
                    e = str.length();
                }
                result.add(str.substring(n, e));
                n += limit;
            }
        } else {
            result.add(str);
        }
        return result;
    }

    /**
     * Each byte is masked to 0..255 so negative bytes map correctly, then split into high and low
     * nibbles: (byte) -1 gives "ff".
     */
    public static String bin2hex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Parses two characters per byte and expects an even length. A pair that is not valid hex
     * stores 0 instead of failing, so "0aZZ" gives {10, 0}.
     */
    public static byte[] hex2bin(String hex) {
        byte[] bytes = new byte[hex.length() >> 1];
        for (int i = 0; i < hex.length(); i += 2) {
            try {
                bytes[i >> 1] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            } catch (Exception ignored) {
                bytes[i >> 1] = 0;
            }
        }
        return bytes;
    }

    /**
     * Reads the current size, so it must run after layout. It sets one padding to the negative
     * size difference, picked by orientation and scaleType. FIT_START pads right on a wider view
     * or bottom otherwise, and FIT_END pads left or top; other scale types reapply the existing
     * padding. For example, 200x100 with FIT_START sets paddingRight to -100, and a square view
     * takes the second branch with a difference of zero.
     */
    public static void squareViewNow(View view, ImageView.ScaleType scaleType) {
        int w = view.getWidth();
        int h = view.getHeight();

        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingTop = view.getPaddingTop();

        if (w > h) {
            if (scaleType.compareTo(ImageView.ScaleType.FIT_START) == 0) { // right
                paddingRight = h - w;
            } else if (scaleType.compareTo(ImageView.ScaleType.FIT_END) == 0) { //left
                paddingLeft = h - w;
            }

        } else {
            if (scaleType.compareTo(ImageView.ScaleType.FIT_START) == 0) { //bottom
                paddingBottom = w - h;
            } else if (scaleType.compareTo(ImageView.ScaleType.FIT_END) == 0) { //top
                paddingTop = w - h;
            }
        }

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Defers squareViewNow to the first global layout, when width and height are known, and
     * unregisters after that single run. Removal goes through the view's current observer because
     * an observer fetched earlier can stop being alive.
     */
    public static void squareView(final View view, final ImageView.ScaleType scaleType) {
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        squareViewNow(view, scaleType);
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * After the first layout, an ImageButton whose size differs from its drawable's bounds in
     * exactly one dimension gets a negative padding on one side, chosen as in squareViewNow. With
     * w=100, a drawable width of 200 and both heights at 80, padding is 80 - (int)(80 x 0.5) = 40.
     * FIT_START on this wider-than-tall view then sets paddingRight to -40. Other views keep their
     * padding, and the listener removes itself after running.
     */
    public static void adjustViewBounds(final View target, final ImageView.ScaleType scaleType) {
        final ViewTreeObserver observer = target.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (target instanceof ImageButton) {
                            int w = target.getWidth();
                            int h = target.getHeight();

                            int w2 = ((ImageButton) target).getDrawable().getBounds().width();
                            int h2 = ((ImageButton) target).getDrawable().getBounds().height();

                            int paddingBottom = target.getPaddingBottom();
                            int paddingLeft = target.getPaddingLeft();
                            int paddingRight = target.getPaddingRight();
                            int paddingTop = target.getPaddingTop();

                            int padding = 0;

                            if (w != w2 && h == h2) {
                                padding = h - (int) (h * ((double) w / (double) w2));
                            } else if (h != h2 && w == w2) {
                                padding = w - (int) (w * ((double) h / (double) h2));
                            }

                            if (padding != 0) {
                                if (w > h) {
                                    if (scaleType.compareTo(ImageView.ScaleType.FIT_START) == 0) { // right
                                        paddingRight = -padding;
                                    } else if (scaleType.compareTo(ImageView.ScaleType.FIT_END) == 0) { //left
                                        paddingLeft = -padding;
                                    }

                                } else {
                                    if (scaleType.compareTo(ImageView.ScaleType.FIT_START) == 0) { //bottom
                                        paddingBottom = -padding;
                                    } else if (scaleType.compareTo(ImageView.ScaleType.FIT_END) == 0) { //top
                                        paddingTop = -padding;
                                    }
                                }

                                target.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                            }
                        }
                        target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * A non-null shared printer handle is taken as the sign of a POS terminal.
     */
    public static boolean isPOSAndroidTerminal() {
        return ActivityDefault.printer != null;
    }

    /**
     * Resolves a colour against the context's theme on M and later, and through the theme-less
     * call below M.
     */
    @SuppressWarnings("deprecation")
    private static int getColorById(final int id, Context context) throws Resources.NotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(id, context.getTheme());
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * Drawable lookup with the same version switch as getColorById.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawableById(final int id, Context context) throws Resources.NotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getDrawable(id, context.getTheme());
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * Renders receipt lines and an optional QR code into a white bitmap. Width is the ink width of
     * the longest line, measured with spaces replaced by dots because spaces have no ink bounds.
     * All lines except the last two are drawn first, then the QR image centred below them, then
     * the last two lines shifted down by the QR height. Expects at least two lines; a QR encoding
     * failure is printed and the layout goes on without the image.
     */
    private static Bitmap createBitmap(String[] linhasCupom, String qrCode, float fontSize, int qrSize, Context context) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/SourceCodePro-Bold.ttf");

        String maxLine = "";
        for (String s : linhasCupom) {
            if (s.length() > maxLine.length()) {
                maxLine = s.replace(" ", ".");
            }
        }

        Paint paintFundo = new Paint();
        paintFundo.setColor(getColorById(R.color.white, context));
        paintFundo.setStyle(Paint.Style.FILL);

        Bitmap qrCodeXzing = null;
        int xQr = 0;
        int yQr = 0;

        if (qrCode != null) {
            QRCodeWriter writer2 = new QRCodeWriter();
            try {
                BitMatrix matriz = writer2.encode(qrCode, BarcodeFormat.QR_CODE, qrSize, qrSize);
                int minX = matriz.getWidth();
                int minY = matriz.getHeight();

                qrCodeXzing = Bitmap.createBitmap(minX, minY, Bitmap.Config.RGB_565);
                for (int x = 0; x < minX; x++) {
                    for (int y = 0; y < minY; y++) {
                        qrCodeXzing.setPixel(x, y, matriz.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                    }
                }
                xQr = qrCodeXzing.getWidth();
                yQr = qrCodeXzing.getHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(tf);

        Rect bounds = new Rect();
        paint.getTextBounds(maxLine, 0, maxLine.length(), bounds);
        // A glyph height of 20 px gives 20 + 14 = 34 px per line.
        int lineHeight = (int) (0.7 * (double) bounds.height()) + bounds.height();

        int x = 0 + (bounds.left + bounds.right);
        // Height adds a fixed 170 px margin to the text lines and the QR height: 30 lines of 34 px
        // with a 320 px code give 1020 + 170 + 320 = 1510 px.
        int y = (linhasCupom.length * lineHeight + 150 + 20 + yQr);

        Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, x, y, paintFundo); // paint branco

        int k = 1;

        String linha = "";
        // Baselines start at lineHeight + 10 and step one line each; k carries into the second
        // loop so the closing lines keep the same spacing.
        for (int i = 0; i < linhasCupom.length - 2; i++) {
            linha = linhasCupom[i];

            canvas.drawText(linha, 0, k * lineHeight + 10, paint);
            k++;

        }

        // The code's top edge sits at the baseline of the last body line, centred horizontally in
        // the bitmap.
        if (qrCodeXzing != null)
            canvas.drawBitmap(qrCodeXzing, x / 2 - xQr / 2, (k - 1) * lineHeight + 10, null);

        for (int i = linhasCupom.length - 2; i < linhasCupom.length; i++) {
            linha = linhasCupom[i];

            canvas.drawText(linha, 0, k * lineHeight + 10 + yQr, paint);
            k++;
        }

        return bitmap;
    }

    /**
     * Models 65/55 and 59 get a bitmap; other models leave it null. Card receipts are chained in
     * onFinish so they print after the fiscal receipt. Any error shows imprimir_falha and closes
     * the printer.
     */
    public static void onClickImprimirPosAndroid(final Integer idNota, final Activity activity, final boolean imprimirComprovantes) {
        // Assumes the note row exists; a null QR_CODE makes createBitmap skip the code.
        Cursor csr = NotasFiscaisDB.obter(idNota);
        csr.moveToFirst();
        String conteudoQrCode = csr.getString(csr.getColumnIndex("QR_CODE"));
        String modelo = csr.getString(csr.getColumnIndex("MODELO"));
        csr.close();

        try {
            Bitmap bitmap = null;

            if (modelo.equals("65") || modelo.equals("55")) { // NFC-e / NF-e
                // Receipt text is split on newlines so createBitmap lays out one entry per line,
                // with 15 px text and a 320 px code.
                String strNfce = Danfe.danfeSimplificadoEnviar(idNota, false);
                String[] linhasCupom = strNfce.split("\n");
                bitmap = createBitmap(linhasCupom, conteudoQrCode, 15, 320, activity.getApplicationContext());

            } else if (modelo.equals("59")) { // SAT-CF-e
                String strCfe = ExtratoCFe.getExtratoCFeFormatado(idNota, false);
                String[] linhasCupom = strCfe.split("\n");
                bitmap = createBitmap(linhasCupom, conteudoQrCode, 15, 320, activity.getApplicationContext());
            }

            Printer printer = ActivityDefault.printer;

            // onError does nothing, so a reported print error neither retries nor triggers the
            // card receipts.
            printer.print(bitmap, new PrinterListener.Stub() {
                @Override
                public void onFinish() throws RemoteException {
                    if (imprimirComprovantes)
                        imprimirComprovantes(idNota, activity);
                }

                @Override
                public void onError(int error) throws RemoteException {
                }
            });
            // Eject and close are called as soon as print returns.
            printer.eject();
            printer.close();


        } catch (Exception ex) {
            Toast.makeText(activity, R.string.imprimir_falha, Toast.LENGTH_LONG).show();
            try { ActivityDefault.printer.close(); } catch (Exception e) { }
        }

    }

    /**
     * Looks the note up to get its _id, then collects the NSU of every card (CRT) payment and the
     * CAQ of the first card payment that has one. It resolves the acquirer name from that CAQ and
     * launches the matching payment app with LIST_NSU under request code REQUEST_LIST_NSU. Nothing
     * is launched when there is no card payment, no CAQ or an unrecognised acquirer, or when any
     * exception occurs.
     */
    private static void imprimirComprovantes(int idVenda, Activity activity){
        try {
            // Obter a Nota para recuperar id
            Cursor csr = NotasFiscaisDB.obter(idVenda);
            csr.moveToFirst();

            // The parameter is replaced by the row's _id before payments are listed.
            idVenda = csr.getInt(csr.getColumnIndex("_id"));
            csr.close();

            //************************************************************************
            //Conexão com maquineta:
            Cursor cursorPagamentos = PagamentosDB.listarPagamentos(idVenda);
            Intent sendIntent = null;
            ArrayList<String> listNSU = null;//Lista de NSUs
            String caq = null;

            // verificar se existe algum pagamento com cartão
            while (cursorPagamentos.moveToNext()) {
                if (cursorPagamentos.getString(cursorPagamentos.getColumnIndex("TP_FORMA_PAGAMENTO")).equals("CRT")) {

                    if (listNSU == null) {
                        listNSU = new ArrayList<>();
                    }

                    listNSU.add(cursorPagamentos.getString(cursorPagamentos.getColumnIndex("NSU")));

                    if (caq == null) {
                        caq = PagamentosDB.obterAtributo(cursorPagamentos.getInt(cursorPagamentos.getColumnIndex("_id")), "CAQ");
                    }
                }
            }

            // Both an NSU list and an acquirer id are needed before a payment app is chosen.
            if (listNSU != null && caq != null) { // lista NSUs e ID Adq.(caq) != null
                // verificar se existe algum pagamento com cartão (CAQ)
                cursorPagamentos.close();
                cursorPagamentos = PagamentosDB.obterOutrosAdquirentes(caq);
                if (cursorPagamentos.moveToFirst()) {

                    //Obter nome do adquirente baseado no CAQ da Pagamentos
                    String nameAdq = cursorPagamentos.getString(cursorPagamentos.getColumnIndex("NOME"));

                    // The first acquirer's app is launched only when veroPrintComprovante finds it
                    // at a high enough version; the second is launched with no version check.
                    if (nameAdq.equals("VERO") && veroPrintComprovante(activity.getApplicationContext())) {
                        sendIntent = new Intent(activity.getResources().getString(R.string.app_pagar_vero));

                    } else if (nameAdq.equals("BIN")) {
                        sendIntent = new Intent(activity.getResources().getString(R.string.app_pagar_bin));
                    }

                    if (sendIntent != null) { // seg. se não é nulo sendIntent
                        sendIntent.putExtra("LIST_NSU", listNSU); //Lista de NSUs
                        activity.startActivityForResult(sendIntent, REQUEST_LIST_NSU);
                    }
                }
            }
            cursorPagamentos.close();
        }catch (Exception ex){
        }
    }

    /**
     * Scans installed applications for the package named below and returns true only when its
     * versionCode is above 610; a package that disappears before the lookup counts as absent.
     */
    public static boolean veroPrintComprovante(Context context){
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if ("br.com.quaneren.veromobile".equals(packageInfo.packageName)) {
                try {
                    PackageInfo pInfo = pm.getPackageInfo(packageInfo.packageName, 0);
                    if(pInfo.versionCode > 610) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException ignored) { }
            }
        }
        return false;
    }

    /**
     * True when at least one activity handles ACTION_VIEW on the URI held in a string resource.
     */
    public static boolean getSumup(Context context){
        String sumupPackage = context.getString(R.string.intentSumup);
        Intent tmpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sumupPackage));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(tmpIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() != 0;
    }

    /**
     * Same resolve check, using an action string from resources; true when at least one activity
     * matches. The two probes below follow the same pattern.
     */
    public static boolean getVero(Context context){
        Intent sendIntent = new Intent(context.getResources().getString(R.string.app_pagar_vero));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() != 0;
    }

    public static boolean getMercPago(Context context){
        Intent mercPagIntent = new Intent(context.getResources().getString(R.string.intentMercPago));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(mercPagIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() != 0;
    }

    public static boolean getBin(Context context){
        Intent sendIntent = new Intent(context.getResources().getString(R.string.app_pagar_bin));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() != 0;
    }

    /**
     * Stops at the first probe that finds an app, while contApps runs all four probes and counts
     * the hits.
     */
    public static boolean getAppPagamento(Context context) {
        return getBin(context) || getSumup(context) || getVero(context) || getMercPago(context);
    }


    public static int contApps(Context context){
        int contApp = 0;
        if(getSumup(context)) contApp++;
        if(getBin(context)) contApp++;
        if(getVero(context)) contApp++;
        if(getMercPago(context)) contApp++;
        return contApp;
    }

    /**
     * The first probe that succeeds, in the order written, picks the constant. With several apps
     * installed only that first one is named, and "" means none was found.
     */
    public static String nameAppPagamento(Context context){
        String nameApp = "";
        if(getSumup(context)){
            nameApp = NAME_SUMUP;
        }
        else if(getBin(context)){
            nameApp = NAME_BIN;
        }
        else if(getVero(context)){
            nameApp = NAME_VERO;
        }
        else if(getMercPago(context)){
            nameApp = NAME_MERCPAGO;
        }
        return nameApp;
    }

    /**
     * Turns a Brazilian money string into dot-decimal text: "1.234,56" gives "1234.56". Grouping
     * dots are removed first so only the decimal comma becomes a dot.
     */
    public static String formatSumup(String valor){
        return valor.replaceAll("\\.", "").trim().replace(",", ".");
    }

    /**
     * Same conversion, parsed to Double; non-numeric text throws NumberFormatException.
     */
    public static Double formatMercPago(String valor){
        return Double.valueOf(valor.replaceAll("\\.", "").trim().replace(",", "."));
    }

    /**
     * Builds the receipt as PDF text on a page 204 wide and 150 + 10 per line + 10 tall. PDF y
     * grows upward, so the last line sits at y=10, the second-last at 20 and a 150x150 QR image at
     * (27, 30). The remaining lines, from the third-last back to the first, climb from y=180 in
     * steps of 10. With 10 lines the page is 260 high and the first line lands at 250.
     */
    private String createPdf(String[] linhasCupom, String qrCode) {
        int tamanhoLinha = 0;
        for (String s : linhasCupom) {
            if (s.length() > tamanhoLinha) {
                tamanhoLinha = s.length();
            }
        }

        Bitmap qrCodeBitmap = null;

        String corPreta = "0 0 0 rg\n";

        com.google.zxing.Writer writer = new QRCodeWriter();

        try {
            // The code is encoded at 150x150 and copied pixel by pixel, black for set modules and
            // white otherwise; on failure the page is built without the image.
            BitMatrix matriz = writer.encode(qrCode, BarcodeFormat.QR_CODE, 150, 150);
            qrCodeBitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.RGB_565);
            for (int x = 0; x < 150; x++) {
                for (int y = 0; y < 150; y++) {
                    qrCodeBitmap.setPixel(x, y, matriz.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PDFWriter mPDFWriter = new PDFWriter(204, 150 + (linhasCupom.length * 10) + 10);
        mPDFWriter.setFont("Type1", "Courier-Bold", "WinAnsiEncoding");

        mPDFWriter.addRawContent(corPreta);

        mPDFWriter.addText(0, 10, 8, linhasCupom[linhasCupom.length - 1]);
        mPDFWriter.addText(0, 20, 8, linhasCupom[linhasCupom.length - 2]);
        if (qrCodeBitmap != null) {
            mPDFWriter.addImage(27, 30, qrCodeBitmap);
        }

        int linhaPdf = 2;

        for (int i = (linhasCupom.length - 3); i >= 0; i--) {
            mPDFWriter.addText(0, 150 + (linhaPdf * 10) + 10, 8, linhasCupom[i]);

            linhaPdf++;
        }

        return mPDFWriter.asString();
    }

    /**
     * Writes createPdf's output under an app_name folder: app-specific external storage on Q and
     * later, shared external storage below Q. Bytes are written as ISO-8859-1 to match the WinAnsi
     * font encoding. Write failures are swallowed, so the returned File may not exist; on Q and
     * later it is null when no external files directory is available.
     */
    protected File createPdfFile(String[] linhasCupom, String nomeArquivo, String qrCode, Context context) throws Exception {
        String strPdf = createPdf(linhasCupom, qrCode);

        File fileDanfe = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File externalFilesDir = context.getApplicationContext().getExternalFilesDir(null);
            if (externalFilesDir != null) {
                fileDanfe = new File(externalFilesDir.getAbsolutePath() + "/" + context.getResources().getString(R.string.app_name) + "/" + nomeArquivo + ".pdf");
            }
        } else {
            fileDanfe = new File(Environment.getExternalStorageDirectory().toString() + "/" + context.getResources().getString(R.string.app_name) + "/" + nomeArquivo + ".pdf");
        }

        try {
            // mkdirs returns false when the folder already exists, so isDirectory covers that
            // case.
            if (fileDanfe != null && (fileDanfe.getParentFile().mkdirs() || fileDanfe.getParentFile().isDirectory())) {
                if (fileDanfe.exists() || fileDanfe.createNewFile()) {
                    FileOutputStream fos = new FileOutputStream(fileDanfe);
                    try {
                        fos.write(strPdf.getBytes("ISO-8859-1"));
                    } finally {
                        fos.close();
                    }
                }
            }
        } catch (Exception ex) {
        }

        return fileDanfe;
    }

    /**
     * Background SMTP sender used by sendMail on terminals. It holds the activity weakly so a
     * pending send does not keep it alive, and it returns a string resource id for the final
     * toast.
     */
    private static class MailTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<ActivityDefault> weakReference;
        private String assunto;
        private String texto;
        private String email;
        private File[] pdfFiles;

        MailTask(ActivityDefault activity, String email, String assunto, String texto, File... pdfFiles) {
            super();

            weakReference = new WeakReference<>(activity);

            this.email = email;
            this.assunto = assunto;
            this.texto = texto;
            this.pdfFiles = pdfFiles;
        }

        /**
         * Reads sender and host from resources and sends with SMTP AUTH and STARTTLS on port 587.
         * Recipients are parsed as an address list, so one string can carry several
         * comma-separated addresses. The text and each non-null file become MIME parts, and
         * content is set only when at least one part exists. Any failure, including an activity
         * that has already been collected, returns falha_enviar_mensagem.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            int result;
            try {
                final ActivityDefault activity = weakReference.get();
                final String username = activity.getResources().getString(R.string.app_mail_comprovante);
                Properties prop = new Properties();
                prop.put("mail.smtp.auth", "true");
                prop.put("mail.smtp.starttls.enable", "true");
                prop.put("mail.smtp.host", activity.getResources().getString(R.string.app_mail_host));
                prop.put("mail.smtp.port", "587");

                Session session = Session.getInstance(prop,
                        new Authenticator() {
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(username, "SMTP_PASSWORD_PLACEHOLDER");
                            }
                        });

                Message message = new MimeMessage(session);
                message.setFrom(new InternetAddress(username));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
                if (assunto != null) {
                    message.setSubject(assunto);
                }

                Multipart parts = new MimeMultipart();

                if (texto != null) {
                    MimeBodyPart bodyPart = new MimeBodyPart();
                    bodyPart.setText(texto);
                    parts.addBodyPart(bodyPart);
                }

                for (File pdfFile : pdfFiles) {
                    if (pdfFile != null) {
                        MimeBodyPart bodyPart = new MimeBodyPart();
                        DataSource source = new FileDataSource(pdfFile);
                        bodyPart.setDataHandler(new DataHandler(source));
                        bodyPart.setFileName(source.getName());

                        parts.addBodyPart(bodyPart);
                    }
                }

                if (parts.getCount() > 0) {
                    message.setContent(parts);
                }

                Transport.send(message);

                result = R.string.mensagem_enviada;
            } catch (Exception e) {
                result = R.string.falha_enviar_mensagem;
            }
            return result;
        }

        /**
         * Closes the wait dialog and toasts the outcome; if the activity is gone, the resulting
         * exception is swallowed.
         */
        @Override
        protected void onPostExecute(Integer result) {
            try {
                final ActivityDefault activity = weakReference.get();
                activity.encerrarAguardar();
                activity.toastLong(result);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Checks only whether the Wi-Fi network is connected, through the legacy NetworkInfo API.
     */
    public static boolean isConnectedWifi(Context context) {
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfoWifi = null;
        if (mConnectivity != null) netInfoWifi = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return netInfoWifi != null && netInfoWifi.isConnected();
    }

    /**
     * Reports the active network's transport, checking Wi-Fi before cellular. Any other transport,
     * no active network or no connectivity service gives UNKNOWN.
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm != null) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (nc != null) {
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "WIFI";
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return "MOBILE";
                    }
                }
            }
        } else {
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        return "WIFI";
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return "MOBILE";
                    }
                }
            }
        }

        return "UNKNOWN";
    }

    /**
     * Encodes the text as a 400x400 QR code with UTF-8 so accented characters survive; returns
     * null when encoding fails.
     */
    public static Bitmap createBitmapQrCode(String texto) {
        Bitmap bitmap = null;

        try {
            MultiFormatWriter writer = new MultiFormatWriter();

            Map<EncodeHintType, Object> hintMap = new HashMap<>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");

            BitMatrix bitMatrix = writer.encode(texto, BarcodeFormat.QR_CODE, 400, 400, hintMap);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(bitMatrix);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bitmap;
    }
}
