// Stand-in for the Datecs printer SDK: the stand-in printer speaks plain ESC/POS, so the protocol
// is never enabled and Printer talks on the raw streams; a Channel just wraps those streams.
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter {
    private final InputStream in;
    private final OutputStream out;

    public ProtocolAdapter(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public boolean isProtocolEnabled() {
        return false;
    }

    public Channel getChannel(int number) {
        return new Channel();
    }

    public interface ChannelListener {
        void onReadBarcode();

        void onReadCard();

        void onReadEncryptedCard();

        void onPaperReady(boolean ready);

        void onOverHeated(boolean overHeated);

        void onLowBattery(boolean lowBattery);
    }

    public class Channel {
        private ChannelListener listener;

        public void setListener(ChannelListener listener) {
            this.listener = listener;
        }

        /** Waits for the printer's next status byte; fails when the connection is gone. */
        public void pullEvent() throws IOException {
            if (in.read() < 0) {
                throw new IOException("Connection closed");
            }
        }

        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() {
            return out;
        }
    }
}
