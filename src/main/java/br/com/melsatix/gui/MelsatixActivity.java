/*
 * Lets the user install a PKCS12 certificate. They enter a CNPJ or CPF, an access code and a
 * password, and a background task does the rest. The task downloads the certificate by HTTPS POST
 * and fetches a series number by GET, both through a MelsatixKeyPin socket factory, and saves the
 * file in private storage. It then opens the file with the password, picks the certificate whose
 * subject digits match the typed document and checks its validity dates. It also tries to fetch
 * the issuer's CA file and records the certificate and series in the local database.
 * certificateFileName is state shared between post() and the task, so the download must run before
 * the save, load and database steps. Each helper reports failure as an exception message, which
 * becomes the task's String result and is shown as a toast.
 */
package br.com.melsatix.gui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.EnderecosDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.GifView;
import br.com.melsatix.util.MelsatixKeyPin;
import br.com.melsatix.util.TLSSocketFactory;
import br.com.melsatix.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class MelsatixActivity extends ActivityDefault {
    /**
     * post() compares its URL argument to this constant with equals to decide whether to parse a
     * file name from the response, so downloads must pass this exact constant.
     */
    private static final String URL_DOWNLOAD  = "https://www.certhub.example/api/certificate";
    private static final String URL_GETSERIALNUMBER = "https://www.certhub.example/api/device/getserialnumber";

    /**
     * Held so onDestroy can cancel it; each click on continue assigns a new task here.
     */
    private MelsatixAsync task;
    /**
     * Set only by post() after a successful download; the task then uses it to write the file, to
     * read it back into the keystore and as the stored reference in EmissoresDB.
     */
    private String certificateFileName;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_melsatix);

        GifView gifView = findViewById (R.id.gif_processando);
        gifView.setAnimatedGif (R.drawable.processando, GifView.TYPE.AS_IS);

        setListeners();
    }

    private void setListeners() {
        findViewById (R.id.titlebar_menu).setOnClickListener (clickBack);
        findViewById (R.id.titlebar_title).setOnClickListener (clickBack);

        findViewById(R.id.div1).setOnClickListener (clickHideKeyboard);
        findViewById(R.id.div2).setOnTouchListener (touchHideKeyboard);

        final EditText cnpj = findViewById(R.id.cnpj_edit);
        final EditText accessCode = findViewById(R.id.codigo_acesso_edit);
        final EditText password = findViewById(R.id.senha_edit);
        final View continuar = findViewById(R.id.continuar);

        // One watcher is shared by the three fields, so an edit to any of them recomputes the
        // button state from all three current values.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged (Editable s) {
                // The button is enabled only when the access code and password are non-blank after
                // trimming and the document passes either the CNPJ or the CPF check; for example,
                // a valid CNPJ with an empty password keeps it disabled.
                continuar.setEnabled (accessCode.getText ().toString ().trim ().length() > 0 &&
                                      password.getText ().toString ().trim ().length() > 0 &&
                        (Util.checkCNPJ (cnpj.getText ().toString ().trim ()) || Util.checkCPF (cnpj.getText ().toString ().trim ())));
            }
        };

        cnpj.addTextChangedListener (textWatcher);
        accessCode.addTextChangedListener (textWatcher);
        password.addTextChangedListener (textWatcher);

        continuar.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                hideKeyboard();

                // The task reads its arguments by position: params[0] is the document, params[1]
                // the access code and params[2] the keystore password.
                task = new MelsatixAsync (MelsatixActivity.this);
                task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, cnpj.getText ().toString (),
                        accessCode.getText ().toString (), password.getText ().toString ());
            }
        });
    }

    @Override
    protected void onDestroy () {
        // cancel(false) does not interrupt doInBackground; it only marks the task cancelled, so
        // AsyncTask calls onCancelled instead of onPostExecute.
        if (task != null)
            task.cancel (false);

        super.onDestroy();
    }

    /**
     * Callable from the background thread, because the view change is posted to the UI thread;
     * true swaps the form (div2) for the processing view (divx), and false swaps them back.
     */
    private void setProcessando (boolean processando) {
        runOnUiThread (new Runnable() {
            @Override
            public void run () {
                if (processando) {
                    findViewById (R.id.div2).setVisibility (View.GONE);
                    findViewById (R.id.divx).setVisibility (View.VISIBLE);
                }
                else {
                    findViewById (R.id.div2).setVisibility (View.VISIBLE);
                    findViewById (R.id.divx).setVisibility (View.GONE);
                }
            }
        });
    }

    /**
     * Sends each value as a form field and returns the raw response body. Each value must look
     * like "name|value", for example "cnpj|123". Failures while opening the connection raise the
     * "verifique" message, and later failures raise the "tente" message.
     */
    private byte[] post (String urlString, String... values) throws Exception {
        HttpsURLConnection connection;

        try {
            setProxy ();
            URL url = new URL (urlString);
            connection = (HttpsURLConnection)url.openConnection ();
            connection.setSSLSocketFactory (new MelsatixKeyPin (getBaseContext ()));
        }
        catch (Exception e) {
            throw new Exception (getString (R.string.falha_comunicacao_verifique));
        }

        try {
            connection.setRequestMethod("POST");
            connection.setReadTimeout(15000);

            String postData = "";
            String and = "";
            // Only the part after '|' is URL-encoded. For example, "cnpj|123" and "accessCode|a b"
            // give "cnpj=123&accessCode=a+b". A value without '|' throws an index exception, which
            // becomes the "tente" message.
            for (String s : values) {
                String[] v = s.split ("\\|");
                postData += and + v[0] + "=" + URLEncoder.encode (v[1], "UTF-8");
                and = "&";
            }

            connection.setDoOutput (true);
            byte[] dataBytes = postData.getBytes ();
            DataOutputStream output = new DataOutputStream (connection.getOutputStream());
            output.write (dataBytes, 0, dataBytes.length);
            output.flush ();
            output.close();
        }
        catch (Exception e) {
            throw new Exception (getString (R.string.falha_comunicacao_tente));
        }

        // This call sits outside any try, so an IOException here reaches the task with its own
        // message rather than one of the string resources.
        int responseCode = connection.getResponseCode();

        // For any status other than 200, the error body is read as text and thrown as the
        // exception message, so the server's explanation reaches the toast; an empty body falls
        // back to the generic message.
        if (responseCode != HttpsURLConnection.HTTP_OK) {
            String response = "";

            try {
                int contentLength = connection.getContentLength ();
                InputStream input = connection.getErrorStream ();

                // Sized to Content-Length when positive, else 4096. The buffer is refilled on each
                // read, so any non-zero size works.
                byte[] dataBytes = new byte[(contentLength > 0) ? contentLength : 4096];
                int totalRead;

                while ((totalRead = input.read (dataBytes)) != -1)
                    response += new String (dataBytes, 0, totalRead);

                input.close ();
            }
            catch (Exception e) {
                throw new Exception (getString (R.string.falha_comunicacao_tente));
            }

            throw new Exception (response.equals ("") ? getString (R.string.falha_comunicacao_tente) : response);
        }

        try {
            int contentLength = connection.getContentLength ();
            InputStream input = connection.getInputStream ();

            // Sized the same way as the error buffer: it is refilled on each read, and the
            // ByteArrayOutputStream collects the chunks.
            byte[] dataBytes = new byte[(contentLength > 0) ? contentLength : 4096];
            int totalRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            while ((totalRead = input.read (dataBytes)) != -1)
                output.write (dataBytes, 0, totalRead);

            output.flush();
            input.close ();

            // Only the certificate download sets certificateFileName; other calls to post() leave
            // it unchanged.
            if (URL_DOWNLOAD.equals (urlString)) {
                String content = connection.getHeaderField ("Content-Disposition");
                int i = (content != null) ? content.indexOf ("filename=") : -1;
                // Takes the text between "filename=" (9 characters) and the next ';' or the end. Example:
                // "attachment; filename=abc.pfx; x=1" gives "abc.pfx". Without a filename the
                // default "melsatix.pfx" is used. The later save, keystore load and database
                // reference all use this name.
                certificateFileName = (i != -1) ? content.substring (i + 9, (content.indexOf (";", i) != -1) ? content.indexOf (";", i) : content.length ()) : "melsatix.pfx";
            }

            return output.toByteArray();
        }
        catch (Exception e) {
            throw new Exception (getString (R.string.falha_comunicacao_tente));
        }
    }

    /**
     * Appends each value as a raw query pair, with no encoding; for example, "cnpjcpf=123" gives
     * the URL plus "?cnpjcpf=123". Returns only the first line of the body, or null if the body is
     * empty. The caller later parses this line as an integer.
     */
    private String getNotaSerie (String urlString, String... values) throws Exception {
        HttpsURLConnection connection;

        try {
            for (int i = 0; i < values.length; i++)
                urlString += ((i == 0) ? "?" : "&") + values[i];

            setProxy ();
            URL url = new URL (urlString);
            connection = (HttpsURLConnection)url.openConnection ();
            connection.setSSLSocketFactory (new MelsatixKeyPin (getBaseContext ()));
        }
        catch (Exception e) {
            throw new Exception (getString (R.string.falha_comunicacao_verifique));
        }

        // These calls and getResponseCode are outside any try, so their exceptions propagate with
        // their own messages.
        connection.setRequestMethod("GET");
        connection.setReadTimeout(15000);

        int responseCode = connection.getResponseCode();

        if (responseCode != HttpsURLConnection.HTTP_OK) {
            String response = "";

            try {
                int contentLength = connection.getContentLength ();
                InputStream input = connection.getErrorStream ();

                byte[] dataBytes = new byte[(contentLength > 0) ? contentLength : 4096];
                int totalRead;

                while ((totalRead = input.read (dataBytes)) != -1)
                    response += new String (dataBytes, 0, totalRead);

                input.close ();
            }
            catch (Exception e) {
                throw new Exception (getString (R.string.falha_comunicacao_tente));
            }

            throw new Exception (response.equals ("") ? getString (R.string.falha_comunicacao_tente) : response);
        }

        try {
            BufferedReader reader = new BufferedReader (new InputStreamReader (connection.getInputStream ()));
            String nota_serie = reader.readLine ();
            reader.close ();
            return nota_serie;
        }
        catch (Exception e) {
            throw new Exception (getString (R.string.falha_comunicacao_tente));
        }
    }

    /**
     * Downloads a file over HTTP or HTTPS, using TLSSocketFactory rather than the pinned factory
     * for HTTPS. A 301 response is followed recursively to the first Location value. Any status
     * other than 200 or 301, and any read error, raises the "tente" message. The finally block
     * disconnects this connection, including after a recursive call returns.
     */
    private byte[] getFile (String urlString) throws Exception {
        HttpURLConnection connection;

        try {
            setProxy ();
            URL url = new URL (urlString);
            connection = (HttpURLConnection)url.openConnection ();

            if (connection instanceof HttpsURLConnection)
                ((HttpsURLConnection)connection).setSSLSocketFactory (new TLSSocketFactory ());
        }
        catch (Exception e) {
            throw new Exception (getString (R.string.falha_comunicacao_verifique));
        }

        try {
            connection.setRequestMethod("GET");
            connection.setReadTimeout(15000);

            // A 301 that has no Location header falls through and reads the body of the 301
            // response as the file.
            if (connection.getResponseCode () == HttpsURLConnection.HTTP_MOVED_PERM) { // recurso foi movido para outra URL
                List<String> locationList = connection.getHeaderFields ().get ("Location");

                if (locationList != null)
                    return getFile (locationList.get (0));
            }
            else if (connection.getResponseCode () != HttpsURLConnection.HTTP_OK)
                throw new Exception ();

            int contentLength = connection.getContentLength ();
            InputStream input = connection.getInputStream ();

            byte[] dataBytes = new byte[(contentLength > 0) ? contentLength : 4096];
            int totalRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            while ((totalRead = input.read (dataBytes)) != -1)
                output.write (dataBytes, 0, totalRead);

            output.flush();
            input.close ();

            return output.toByteArray();
        }
        catch (Exception e) {
            throw new Exception (getString (R.string.falha_comunicacao_tente));
        }
        finally {
            connection.disconnect ();
        }
    }

    /**
     * Static, and holding the activity only through a WeakReference, so the running task does not
     * keep a destroyed activity from being collected.
     */
    private static class MelsatixAsync extends AsyncTask <String, Void, String> {
        private final WeakReference <MelsatixActivity> weakReference;

        MelsatixAsync (MelsatixActivity context) {
            weakReference = new WeakReference<> (context);
        }

        @Override
        protected String doInBackground (String... params) {
            try {
                MelsatixActivity activity = weakReference.get();

                activity.setProcessando (true);

                String cnpj = params[0];
                byte[] certificate_b = null;
                String nota_serie = null;
                FileOutputStream outputStream = null;

                try {
                    // Both network calls share one try, so a failure in either returns its message
                    // before anything is written to storage.
                    certificate_b = activity.post (URL_DOWNLOAD, "cnpj|" + cnpj, "accessCode|" + params[1]);
                    nota_serie = activity.getNotaSerie (URL_GETSERIALNUMBER, "cnpjcpf=" + cnpj);
                }
                catch (Exception e) {
                    return e.getMessage();
                }

                try {
                    // MODE_PRIVATE replaces any existing file with the same name, so a reinstall
                    // overwrites the earlier download.
                    outputStream = activity.openFileOutput (activity.certificateFileName, Context.MODE_PRIVATE);
                    outputStream.write (certificate_b);
                    outputStream.flush();
                    outputStream.close ();
                }
                catch (Exception e) {
                    return activity.getString (R.string.erro_save_certificado);
                }

                FileInputStream inputStream = null;

                try {
                    inputStream = activity.openFileInput (activity.certificateFileName);
                    KeyStore keystore = KeyStore.getInstance ("PKCS12");
                    // A wrong password makes load throw; the outer catch maps messages containing
                    // "wrong password" to erro_senha_certificado.
                    keystore.load (inputStream, params[2].toCharArray());
                    inputStream.close ();

                    Enumeration<String> enumeration = keystore.aliases();

                    X509Certificate certificate = null;

                    while (enumeration.hasMoreElements ()) {
                        certificate = (X509Certificate)keystore.getCertificate (enumeration.nextElement());

                        String x500Name = certificate.getSubjectX500Principal ().getName ("RFC2253");

                        try {
                            // Matches by the first 8 digits of the typed document against the
                            // subject's digits between the first ':' and the first ',', both
                            // left-padded with '0' to 14. Example:
                            // "CN=EMPRESA:12345678000199,OU=..." gives "12345678". A subject that
                            // doesn't parse throws and the loop tries the next alias.
                            if (Util.padLeft (cnpj, '0', 14).substring (0, 8).equals (Util.padLeft (x500Name.substring (x500Name.indexOf (':') + 1, x500Name.indexOf (',')), '0', 14).substring (0, 8)))
                                break;
                        }
                        catch (Exception e) {
                            // subject fora do formato esperado: tenta o próximo certificado
                        }

                        // Reset after each non-matching alias so that certificate stays null when
                        // the loop ends without a match; the break keeps the matched one.
                        certificate = null;
                    }

                    // No matching alias, or an empty keystore, reaches the outer catch and returns
                    // erro_load_certificado.
                    if (certificate == null)
                        throw new Exception();

                    int cidade_id;

                    try {
                        String x500Name = certificate.getSubjectX500Principal ().getName ("RFC2253");
                        // The state is taken as the two characters after "ST="; for example,
                        // "...,ST=SP,..." gives "SP". Any exception in this lookup falls back to
                        // the fixed id below.
                        int i = x500Name.indexOf ("ST=") + 3;
                        Cursor cursor = EnderecosDB.listarCidadePorUf (x500Name.substring (i, i + 2));

                        // Uses the _id of the first city listed for that state; if none is listed,
                        // it uses the first city listed for "AC".
                        if (cursor.moveToFirst ())
                            cidade_id = cursor.getInt (cursor.getColumnIndex ("_id"));
                        else {
                            Cursor cursorAC = EnderecosDB.listarCidadePorUf ("AC");
                            cursorAC.moveToFirst ();
                            cidade_id = cursorAC.getInt (cursorAC.getColumnIndex ("_id"));
                            cursorAC.close ();
                        }

                        cursor.close ();
                    }
                    catch (Exception e) {
                        cidade_id = 72; // cidade padrão
                    }

                    String dataHoraValidade1;
                    String dataHoraValidade2;

                    Date d1 = certificate.getNotBefore();
                    Date d2 = certificate.getNotAfter();

                    // Compared with the device clock: a certificate that is not yet valid, or has
                    // already expired, stops the install before any database write.
                    if (d1.after (new Date()) || d2.before (new Date()))
                        return activity.getString (R.string.erro_data_certificado);

                    dataHoraValidade1 = (String)DateFormat.format ("yyyy-MM-dd kk:mm:ss", d1);
                    dataHoraValidade2 = (String)DateFormat.format ("yyyy-MM-dd kk:mm:ss", d2);

                    // dados do CA
                    try {
                        // This step is optional, and any failure here is ignored. The CA file is
                        // saved under the URL's last path segment, with its extension replaced by
                        // ".p7b". For example, ".../x/ca-1.crt" is saved as "ca-1.p7b".
                        String caCertificateURL = Util.getCAIssuersURI (certificate);
                        byte[] data = activity.getFile (caCertificateURL);

                        outputStream = activity.openFileOutput (caCertificateURL.substring (caCertificateURL.lastIndexOf ("/") + 1, caCertificateURL.lastIndexOf (".")) + ".p7b", Context.MODE_PRIVATE);
                        outputStream.write (data);
                        outputStream.flush();
                        outputStream.close ();
                    }
                    catch (Exception e) {
                        // ignorar
                    }

                    try {
                        // A blank NOME_FANTASIA is treated as a first setup: the typed document
                        // and the derived city are written to the issuer. Otherwise the typed
                        // document must equal the stored CNPJCPF string exactly, or the install is
                        // refused.
                        Cursor cursor = EmissoresDB.obter (Util.idEmpresa);
                        cursor.moveToFirst ();
                        String cnpjcpf = cursor.getString (cursor.getColumnIndex ("CNPJCPF"));
                        String nomefantasia = cursor.getString (cursor.getColumnIndex ("NOME_FANTASIA"));

                        cursor.close ();

                        if (nomefantasia.equals (""))
                            EmissoresDB.atualizar (Util.idEmpresa, "", "", cnpj, null, null, null, null, null, null, null, "", 0, 0, null, null, null, null, null, null, null, null, cidade_id, null, null, null, null);
                        else if (!cnpj.equals (cnpjcpf))
                            return activity.getString (R.string.erro_cnpj_certificado);

                        // The new certificate row gets the validity range, and then the saved file
                        // name and the password are linked to it.
                        int certificado_id = EmissoresDB.adicionarCertificado (Util.idEmpresa, dataHoraValidade1, dataHoraValidade2, null);

                        EmissoresDB.referenciarCertificado (certificado_id, activity.certificateFileName, params[2]);
                        // A null or non-numeric series from the server throws here, and the
                        // exception's own message is returned.
                        NotasFiscaisDB.atualizarSerie (Integer.parseInt (nota_serie), 1);

                        return activity.getString (R.string.certificado_instalado);
                    }
                    catch (Exception e) {
                        return e.getMessage();
                    }
                }
                catch (Exception e) {
                    // Closes the stream when load or a later step threw before the normal close.
                    if (inputStream != null)
                        try { inputStream.close (); } catch (Exception ignored) { }

                    if (e.getMessage () != null && e.getMessage ().contains ("wrong password"))
                        return activity.getString (R.string.erro_senha_certificado);
                    else
                        return activity.getString (R.string.erro_load_certificado);
                }
            }
            catch (Exception e) {
                return e.getMessage();
            }
        }

        /**
         * Runs on the UI thread. Success is detected by comparing the text with
         * certificado_instalado; any other message leaves the form open for another try.
         * Exceptions here, such as a cleared weak reference, are swallowed.
         */
        @Override
        protected void onPostExecute (String s) {
            try {
                MelsatixActivity activity = weakReference.get();
                activity.setProcessando (false);
                activity.toastLong (s);

                if (s.equals (activity.getString (R.string.certificado_instalado))) {
                    activity.setResult (Activity.RESULT_OK);
                    activity.finish();
                }
            }
            catch (Exception e) {

            }
        }
    }
}
