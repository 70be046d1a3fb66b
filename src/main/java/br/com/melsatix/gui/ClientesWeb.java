/*
 * Downloads a company's client list as JSON from a restore endpoint and merges it into the local
 * database. get opens an HTTPS GET with the CNPJ or CPF and the token as query parameters, using
 * the socket factory built by MelsatixKeyPin, and returns a reader only for a 200 response.
 * execute parses that stream into Cliente objects, inserts or updates each one by number, sets its
 * city, and then marks the backup as restored.
 */
package br.com.melsatix.gui;

import android.content.Context;

import br.com.melsatix.db.ClientesDB;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.util.MelsatixKeyPin;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ClientesWeb {

    private static final String URL_RESTORE = "https://www.nfce-service.example/api/restore/restorewithtoken";

    /**
     * Returns true only if the whole list was downloaded and saved. Any failure returns false,
     * including a non-200 response, bad JSON, or a non-numeric city id. Clients saved
     * before the failure stay saved, because each one is written on its own.
     */
    public static boolean execute(Context context, String cnpjCpf, String token) {
        Reader reader = null;
        try {
            reader = get(context, cnpjCpf, token);
            Gson gson = new Gson();
            Cliente[] clientes = gson.fromJson(reader, Cliente[].class);
            for (Cliente c : clientes) {
                int idCliente;
                // The lookup passes '\0' as the person type, while ConsultaTask passes 'F' or 'J'.
                ClientesDB.Cliente cliente = ClientesDB.obterPeloCNPJCPF(c.cnpjCpf, '\0');
                if (cliente == null) {
                    idCliente = ClientesDB.cadastrar(c.nome, c.cnpjCpf, c.tipoPessoa, c.cdSituacaoCliente, c.nomeFantasia, c.email, c.rG, c.orgaoRG, c.dataEmissaoRG, c.sexo, c.inscrEstadual, c.inscrMunicipal, c.logradouro, c.numero, c.complemento, c.cep, c.bairro, c.fone1, c.fone2, c.celular, c.contato);
                } else {
                    idCliente = cliente.idCliente;
                    ClientesDB.atualizar(idCliente, c.nome, c.nomeFantasia, c.email, c.cnpjCpf, c.rG, c.orgaoRG, c.dataEmissaoRG, c.sexo, c.inscrEstadual, c.inscrMunicipal, c.tipoPessoa, c.logradouro, c.numero, c.complemento, c.cep, c.bairro, c.fone1, c.fone2, c.celular, c.contato, c.cdSituacaoCliente, true);
                }
                // A client saved without a city is restored without one. A non-numeric IdCidade
                // throws here and stops the loop for the remaining clients.
                if (c.idCidade != null)
                    ClientesDB.atualizarCidade(idCliente, Integer.parseInt(c.idCidade));
            }
            // The flag is written only while it is still empty, so the first full restore sets it
            // and later runs leave it alone.
            if ("".equals(ConfiguracoesDB.obter("backup.restored")))
                ConfiguracoesDB.salvar("backup.restored", "true");
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static Reader get(Context context, String cnpjCpf, String token) throws Exception {
        // Applies the app's proxy settings before the connection is opened, so that they take
        // effect for it.
        ActivityDefault.setProxy();

        URL url = new URL(URL_RESTORE + "?cnpjcpf=" + cnpjCpf + "&token=" + token);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

        urlConnection.setSSLSocketFactory(new MelsatixKeyPin(context));

        urlConnection.setRequestMethod("GET");
        // 15-second limit for each read from the response stream.
        urlConnection.setReadTimeout(15000);

        // Any status other than 200 disconnects and throws, and execute turns that into false.
        switch (urlConnection.getResponseCode()) {
            case HttpsURLConnection.HTTP_OK:
                return new InputStreamReader(urlConnection.getInputStream());
            default:
                urlConnection.disconnect();
                throw new Exception();
        }
    }

    /**
     * Holds one JSON element. SerializedName maps the server's capitalized keys, and IdCidade
     * arrives as a string that execute parses to an int.
     */
    private class Cliente {
        @Expose
        @SerializedName("Nome")
        String nome;
        @Expose
        @SerializedName("CnpjCpf")
        String cnpjCpf;
        @Expose
        @SerializedName("TipoPessoa")
        String tipoPessoa;
        @Expose
        @SerializedName("CdSituacaoCliente")
        String cdSituacaoCliente;
        @Expose
        @SerializedName("NomeFantasia")
        String nomeFantasia;
        @Expose
        @SerializedName("RG")
        String rG;
        @Expose
        @SerializedName("Sexo")
        String sexo;
        @Expose
        @SerializedName("DataEmissaoRG")
        String dataEmissaoRG;
        @Expose
        @SerializedName("OrgaoRG")
        String orgaoRG;
        @Expose
        @SerializedName("InscrMunicipal")
        String inscrMunicipal;
        @Expose
        @SerializedName("InscrEstadual")
        String inscrEstadual;
        @Expose
        @SerializedName("Logradouro")
        String logradouro;
        @Expose
        @SerializedName("Numero")
        String numero;
        @Expose
        @SerializedName("Complemento")
        String complemento;
        @Expose
        @SerializedName("Cep")
        String cep;
        @Expose
        @SerializedName("Bairro")
        String bairro;
        @Expose
        @SerializedName("Email")
        String email;
        @Expose
        @SerializedName("Fone1")
        String fone1;
        @Expose
        @SerializedName("Fone2")
        String fone2;
        @Expose
        @SerializedName("Celular")
        String celular;
        @Expose
        @SerializedName("Contato")
        String contato;
        @Expose
        @SerializedName("DtCadastro")
        String dtCadastro;
        @Expose
        @SerializedName("IdCidade")
        String idCidade;
    }
}
