/*
 * Sends NFS-e requests to a fixed HTTPS web service and turns its JSON replies into NfseRetorno
 * objects. Each public call first runs getAccessToken, a fresh login POST, and sends the token it
 * returns on the actual request. If login does not answer 200, the call returns null (or false)
 * without contacting the endpoint. Emission posts the NfseEmissao as JSON built by Gson, while
 * cancel and refresh post no body and carry the note id in the path. A non-success reply is read
 * from the error stream, parsed into an NfseError and wrapped in an otherwise empty NfseRetorno.
 */
package jalraVio.nfse;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NfseConnection {
    /**
     * Sent as the CnpjPrestador header, and only by emiteNfse.
     */
    private String cnpj;
    private String idEmpresa;
    /**
     * certificado and senha travel as the CertificadoArquivo and CertificadoSenha headers, on
     * emission only.
     */
    private String certificado;
    private String senha;
    private boolean ambienteProducao;

    public NfseConnection(String cnpj, String idEmpresa, String certificado, String senha, boolean ambienteProducao) {
        this.cnpj = cnpj;
        this.idEmpresa = idEmpresa;
        this.certificado = certificado;
        this.senha = senha;
        this.ambienteProducao = ambienteProducao;
    }

    /**
     * Leaves cnpj, certificado and senha null; of these instance fields, cancelarNfse and
     * atualizarStatusNfse read only idEmpresa.
     */
    public NfseConnection(String idEmpresa, boolean ambienteProducao) {
        this.idEmpresa = idEmpresa;
        this.ambienteProducao = ambienteProducao;
    }

    public NfseConnection() {

    }

    /** The first line of the error body, or null when the reply has none. */
    private static String lerErro(HttpsURLConnection con) throws Exception {
        InputStream errorStream = con.getErrorStream();
        if (errorStream == null)
            return null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
        try {
            return reader.readLine();
        } finally {
            // Closing in finally releases the stream even when readLine throws.
            reader.close();
        }
    }

    public NfseRetorno emiteNfse(NfseEmissao nfseEmissao) throws Exception {
        // A new login runs on every emission; the token is not kept between calls.
        String aut = getAccessToken();

        if (aut != null) {
            System.out.println("INIT EMISSSAO:");

            String url = "https://ws.homolog.example/ws/nfse_v3/emite_pos";

            Gson gson = new Gson();
            // Gson writes each field under its Java name, skips null references and always writes
            // primitives, so id appears even when it was never set.
            String nfse = gson.toJson(nfseEmissao, NfseEmissao.class);

            // the id is not part of the emission payload
            JSONObject obj = new JSONObject(nfse);
            // e.g. {"id":0,"serie":"1"} is sent as {"serie":"1"}.
            obj.remove("id");

            URL object = new URL(url);

            HttpsURLConnection con = (HttpsURLConnection) object.openConnection();

            con.setSSLSocketFactory(new TLSSocketFactory());

            // All headers and the method must be set before getOutputStream below, which opens the
            // connection; setting them afterwards throws IllegalStateException.
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Authorization", aut);
            con.setRequestProperty("CnpjPrestador", this.cnpj);
            con.setRequestProperty("EmpresaId", this.idEmpresa);
            con.setRequestProperty("CertificadoArquivo", this.certificado);
            con.setRequestProperty("CertificadoSenha", this.senha);
            con.setRequestMethod("POST");
            // 15 * 1000 = 15000 ms, so a reply that stalls for 15 seconds raises
            // SocketTimeoutException.
            con.setReadTimeout(15*1000);
            // Without this, getOutputStream refuses to give a stream for the request body.
            con.setDoOutput(true);

            // The body is always encoded as UTF-8, whatever the platform default charset.
            byte[] outputInBytes = obj.toString().getBytes(StandardCharsets.UTF_8);
            DataOutputStream wr = new DataOutputStream( con.getOutputStream());

            wr.write( outputInBytes, 0, outputInBytes.length );
            wr.flush();
            // Closing completes the body; getResponseCode then finishes the exchange and waits for
            // the reply.
            wr.close();

            int statusCode = con.getResponseCode();
            System.out.println("statusCode:" + statusCode);

            // Emission treats only 200 as success, whereas cancel and refresh also accept 201.
            if (statusCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));

                // Only the first line is read and parsed, so the service's JSON is expected on a
                // single line.
                String result = reader.readLine();
                reader.close();

                System.out.println("response:" + result);

                System.out.println("fimmm:");

                return gson.fromJson(result, NfseRetorno.class);
            }else {
                // Any other status, 201 included, lands here; the error is returned inside an
                // NfseRetorno rather than thrown.
                String response = lerErro(con);

                Gson gsonError = new Gson();
                NfseError nfseError = gsonError.fromJson(response, NfseError.class);
                NfseRetorno nfseRetorno = new NfseRetorno();
                nfseRetorno.setNfseError(nfseError);

                System.out.println("response error:" + response);
                System.out.println("getResponseMessage:" + con.getResponseMessage());
                System.out.println("getRequestMethod:" + con.getRequestMethod());

                return nfseRetorno;
            }
        }

        // Reached only when login failed; callers must tell this null apart from an error result,
        // which is non-null.
        return null;
    }

    public NfseRetorno cancelarNfse(int nfseId) throws Exception {
        // nfseId is appended as is, e.g. 42 gives .../cancela/42.
        String url = "https://ws.homolog.example/ws/nfse_v3/cancela/" + nfseId;

        String aut = getAccessToken();

        if (aut != null) {
            URL object = new URL(url);

            HttpsURLConnection con = (HttpsURLConnection) object.openConnection();

            con.setSSLSocketFactory(new TLSSocketFactory());

            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Authorization", aut);
            con.setRequestProperty("EmpresaId", this.idEmpresa);
            // No doOutput and no body: getResponseCode below sends the bare POST.
            con.setRequestMethod("POST");
            con.setReadTimeout(15*1000);

            int statusCode = con.getResponseCode();
            System.out.println("statusCode:" + statusCode);

            if (statusCode == 200 || statusCode == 201) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));

                String result = reader.readLine();
                reader.close();

                System.out.println("response:" + result);

                System.out.println("fimmm:");

                Gson gson = new Gson();
                return gson.fromJson(result, NfseRetorno.class);
            }else {
                String response = lerErro(con);

                Gson gsonError = new Gson();
                NfseError nfseError = gsonError.fromJson(response, NfseError.class);
                NfseRetorno nfseRetorno = new NfseRetorno();
                nfseRetorno.setNfseError(nfseError);

                System.out.println("response error:" + response);

                return nfseRetorno;
            }
        }

        return null;
    }

    public NfseRetorno atualizarStatusNfse(int nfseId) throws Exception {
        // Same request shape as cancelarNfse, differing only in the path segment.
        String url = "https://ws.homolog.example/ws/nfse_v3/atualiza/" + nfseId;

        String aut = getAccessToken();

        if (aut != null) {
            URL object = new URL(url);

            HttpsURLConnection con = (HttpsURLConnection) object.openConnection();

            con.setSSLSocketFactory(new TLSSocketFactory());

            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Authorization", aut);
            con.setRequestProperty("EmpresaId", this.idEmpresa);
            con.setRequestMethod("POST");
            con.setReadTimeout(15*1000);

            int statusCode = con.getResponseCode();
            System.out.println("statusCode:" + statusCode);

            if (statusCode == 200 || statusCode == 201) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));

                String result = reader.readLine();
                reader.close();

                System.out.println("response:" + result);

                System.out.println("fimmm:");

                Gson gson = new Gson();
                return gson.fromJson(result, NfseRetorno.class);
            }else {
                String response = lerErro(con);

                Gson gsonError = new Gson();
                NfseError nfseError = gsonError.fromJson(response, NfseError.class);
                NfseRetorno nfseRetorno = new NfseRetorno();
                nfseRetorno.setNfseError(nfseError);

                System.out.println("response error:" + response);

                return nfseRetorno;
            }
        }

        return null;
    }

    /**
     * Reports only whether login succeeds; the token is discarded.
     */
    public boolean statusEmissaoNfse() throws Exception {
        String aut = getAccessToken();

        if (aut != null) {
            return true;
        }

        return false;
    }

    private String getAccessToken() throws Exception {
        String url = "https://ws.homolog.example/ws/login";

        JSONObject jsonParam = new JSONObject();
        // The credentials are fixed here, not taken from the instance fields.
        jsonParam.put("username", "<USERNAME>");
        jsonParam.put("password", "<PASSWORD>");

        URL object = new URL(url);

        HttpsURLConnection con = (HttpsURLConnection) object.openConnection();

        con.setSSLSocketFactory(new TLSSocketFactory());

        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestMethod("POST");
        con.setReadTimeout(15*1000);
        con.setDoOutput(true);

        // getBytes without a charset uses the platform default.
        byte[] outputInBytes = jsonParam.toString().getBytes();
        DataOutputStream wr = new DataOutputStream( con.getOutputStream());

        wr.write( outputInBytes, 0, outputInBytes.length );
        wr.flush();
        wr.close();

        int statusCode = con.getResponseCode();
        System.out.println("statusCode:" + statusCode);

        if (statusCode == 200) {
            // e.g. a header "Bearer abc123" yields "abc123", which the other methods send back as
            // the bare Authorization value.
            String aut = con.getHeaderField("Authorization");

            // strip the "Bearer " prefix
            aut = aut.substring(7);

            return aut;
        }

        // Any non-200 login reply, such as 401, ends here with null.
        System.out.println("FIM:");

        return null;
    }
}
