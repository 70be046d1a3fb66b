/*
 * Opens a PrinterServer whose listener drops each socket it is handed into a blocking queue. Each
 * test then plays the printer by connecting over loopback to the port that getPorta reports. The
 * first test connects twice in a row and passes a byte each way. The second test closes the server
 * before it tries to connect.
 */
package printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A network printer that connects must reach the screen's listener as a live connection, every
 * time one connects, and nothing may connect once the screen has closed the server.
 */
public class PrinterServerTest {

    /**
     * Polling this queue with a timeout lets a test wait for onConnect without knowing when it
     * runs, and fail instead of hanging.
     */
    private final BlockingQueue<Socket> handed = new LinkedBlockingQueue<>();

    private PrinterServer open() throws IOException {
        return new PrinterServer(new PrinterServerListener() {
            @Override
            public void onConnect(Socket socket) {
                handed.add(socket);
            }
        }, 0);
    }

    @Test
    public void handsEachConnectionToTheListener() throws Exception {
        PrinterServer server = open();
        try {
            // Two rounds show that the server still accepts after it has handed over its first
            // connection.
            for (int i = 1; i <= 2; i++) {
                try (Socket printer = new Socket(InetAddress.getLoopbackAddress(), server.getPorta())) {
                    Socket socket = handed.poll(5, TimeUnit.SECONDS);
                    assertNotNull("connection " + i + " was not handed over", socket);

                    // Both directions of the handed socket reach the printer.
                    printer.getOutputStream().write(40 + i);
                    // Each round and direction uses its own byte: round 1 sends 41 and gets 51
                    // back, and round 2 sends 42 and 52.
                    assertEquals(40 + i, socket.getInputStream().read());
                    socket.getOutputStream().write(50 + i);
                    assertEquals(50 + i, printer.getInputStream().read());
                    socket.close();
                }
            }
        } finally {
            // Runs even when an assertion fails, so the listening port is released.
            server.close();
        }
    }

    @Test
    public void stopsListeningWhenClosed() throws Exception {
        PrinterServer server = open();
        int porta = server.getPorta();
        server.close();

        try {
            new Socket(InetAddress.getLoopbackAddress(), porta).close();
        } catch (ConnectException expected) {
            return;
        }
        // Reached only if the connect did not throw ConnectException.
        fail("a closed server accepted a connection");
    }
}
