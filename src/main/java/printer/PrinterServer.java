package printer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens for network printers from construction until close. Each printer that connects is
 * handed, already connected, to the listener on the server's own worker thread.
 */
public class PrinterServer {

    /**
     * The raw printing port; a network printer is set up to connect to this device on it.
     */
    public static final int PORTA = 9100;

    private final ServerSocket mServerSocket;

    /**
     * Throws when the port cannot be bound, for example while another screen's server holds it.
     */
    public PrinterServer(PrinterServerListener listener) throws IOException {
        this(listener, PORTA);
    }

    /**
     * Port 0 takes any free port.
     */
    PrinterServer(final PrinterServerListener listener, int porta) throws IOException {
        mServerSocket = new ServerSocket(porta);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Socket socket;
                    try {
                        socket = mServerSocket.accept();
                    } catch (IOException e) {
                        // close() makes accept throw; the server is done.
                        return;
                    }
                    listener.onConnect(socket);
                }
            }
        }, "PrinterServer");
        // A screen that is never closed must not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    int getPorta() {
        return mServerSocket.getLocalPort();
    }

    /**
     * Stops listening. Connections already handed over stay open; their owner closes them.
     */
    public void close() throws IOException {
        mServerSocket.close();
    }
}
