package br.com.quaneren.posmp_api.socket;

import android.content.Context;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Talks to the terminal's information service, which listens on this device's loopback
 * interface. One JSON object goes each way, one line each: the app's package and situation out,
 * the terminal's data (SerialNumber among them) back.
 */
public class SocketInformation {

    /**
     * Port of the terminal's information service on the loopback interface.
     */
    public static final int PORTA = 7777;
    private static final int TIMEOUT = 15000;

    /**
     * Throws when the service is not there, does not answer within TIMEOUT, closes without a
     * reply or replies with something that is not a JSON object.
     */
    public static JSONObject sendAndReceiveInformation(Context context, SituationsEnum situacao) throws Exception {
        JSONObject pedido = new JSONObject();
        pedido.put("PackageName", context.getPackageName());
        // The text code (INT, DEM, ATV), the same one the client tables use.
        pedido.put("Situation", situacao.name());

        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTA), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);

            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            out.write(pedido.toString());
            out.write("\n");
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String resposta = in.readLine();
            if (resposta == null) {
                throw new IOException("O terminal não respondeu");
            }
            return new JSONObject(resposta);
        } finally {
            socket.close();
        }
    }
}
