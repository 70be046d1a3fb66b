package printer;

import java.net.Socket;

/* Listener notified when a client connects. */
public interface PrinterServerListener {
    /**
     * The socket passed in is the already-connected client end.
     */
    public void onConnect(Socket socket);
}
