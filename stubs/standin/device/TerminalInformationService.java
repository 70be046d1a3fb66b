// Stand-in for the information service of the POS terminals, a program of the terminal that
// listens on the loopback interface (port 7777): for each connection it reads one JSON line (the
// app's PackageName and Situation) and answers one JSON line with the terminal's data, its
// SerialNumber among them. The requests it got are in {@link #requests}.
package standin.device;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TerminalInformationService implements AutoCloseable {
    public static final int PORT = 7777;

    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final String serialNumber;
    private final ServerSocket server;

    public TerminalInformationService(String serialNumber) throws IOException {
        this.serialNumber = serialNumber;
        server = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "terminal-information");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                JSONObject request = new JSONObject(in.readLine());
                requests.add(request);
                JSONObject answer = new JSONObject();
                answer.put("SerialNumber", serialNumber);
                answer.put("PackageName", request.getString("PackageName"));
                answer.put("Situation", request.getString("Situation"));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                out.write(answer.toString() + "\n");
                out.flush();
            } catch (Exception e) {
                // A closed server ends the loop; a bad request only ends its connection.
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
