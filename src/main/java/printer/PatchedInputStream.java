package printer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a printer connection's stream so that the end of the stream, which a socket reports when
 * the printer goes away, is an IOException. The printer library and the event-pulling threads
 * take a failed read as the lost connection.
 */
public class PatchedInputStream extends InputStream {

    private final InputStream mIn;

    public PatchedInputStream(InputStream in) {
        mIn = in;
    }

    @Override
    public int read() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new IOException("Conexão com a impressora encerrada");
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = mIn.read(b, off, len);
        if (n < 0) {
            throw new IOException("Conexão com a impressora encerrada");
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        return mIn.available();
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
