// Stand-in for a SAT concentrator on the local network, as com.ixbefen.sat.comunica.CanalConcentrador finds
// and talks to it: it answers the UDP discovery on port 27016 with the port of its TCP service, where it reads
// each command up to '\0', hands it to its SAT (SatDevice.responde), writes the reply and a '\0', and reads the
// client's 'K'. It listens on 127.0.0.1 only; so that the discovery broadcast reaches it there whatever network
// this machine has, this JVM's UDP sockets send datagrams for 255.255.255.255 to 127.0.0.1 (a
// DatagramSocketImplFactory: for the broadcast what the hosts file is for the app's host names).
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;

public class SatConcentrador {
    private static final int PORTA_DESCOBERTA = 27016;

    private final SatDevice sat;
    private final DatagramSocket descoberta;
    private final ServerSocket servico;

    public SatConcentrador(SatDevice sat) throws IOException {
        try {
            DatagramSocket.setDatagramSocketImplFactory(Loopback::new);
        } catch (SocketException jaDefinida) {
            // set by an earlier concentrator of this JVM
        }
        this.sat = sat;
        descoberta = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTA_DESCOBERTA));
        servico = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        daemon(this::descobre);
        daemon(this::atende);
    }

    public void close() throws IOException {
        descoberta.close();
        servico.close();
    }

    private interface Laco {
        void roda() throws IOException;
    }

    private static void daemon(Laco laco) {
        Thread t = new Thread(() -> {
            try {
                laco.roda();
            } catch (IOException fechado) {
            }
        }, "sat-concentrador");
        t.setDaemon(true);
        t.start();
    }

    /** "S|0|0|1|1|0|hello|n\0" is answered with the TCP port as text. */
    private void descobre() throws IOException {
        byte[] b = new byte[1024];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            descoberta.receive(p);
            if (new String(b, 0, p.getLength(), StandardCharsets.US_ASCII).startsWith("S|0|0|1|1|0|hello|")) {
                byte[] porta = String.valueOf(servico.getLocalPort()).getBytes(StandardCharsets.US_ASCII);
                descoberta.send(new DatagramPacket(porta, porta.length, p.getSocketAddress()));
            }
        }
    }

    private void atende() throws IOException {
        while (true) {
            try (Socket s = servico.accept()) {
                Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder comando = new StringBuilder();
                for (int c; (c = in.read()) > 0; )
                    comando.append((char) c);
                OutputStream out = s.getOutputStream();
                out.write((sat.responde(comando.toString()) + '\0').getBytes(StandardCharsets.UTF_8));
                out.flush();
                in.read();
            }
        }
    }

    /** A UDP socket of this JVM (over a DatagramChannel's) that sends what goes to 255.255.255.255 to 127.0.0.1. */
    private static class Loopback extends DatagramSocketImpl {
        private DatagramSocket s;

        @Override
        protected void create() throws SocketException {
            try {
                s = DatagramChannel.open().socket();
            } catch (IOException e) {
                throw new SocketException(e.getMessage());
            }
        }

        @Override
        protected void bind(int porta, InetAddress endereco) throws SocketException {
            s.bind(new InetSocketAddress(endereco, porta));
            localPort = s.getLocalPort();
        }

        @Override
        protected void send(DatagramPacket p) throws IOException {
            if (p.getAddress().getHostAddress().equals("255.255.255.255"))
                p = new DatagramPacket(p.getData(), p.getOffset(), p.getLength(), InetAddress.getLoopbackAddress(), p.getPort());
            s.send(p);
        }

        @Override
        protected void receive(DatagramPacket p) throws IOException {
            s.receive(p);
        }

        @Override
        protected void close() {
            s.close();
        }

        @Override
        public void setOption(int opcao, Object valor) throws SocketException {
            if (opcao == SO_TIMEOUT)
                s.setSoTimeout((Integer) valor);
        }

        @Override
        public Object getOption(int opcao) throws SocketException {
            return opcao == SO_TIMEOUT ? s.getSoTimeout() : opcao == SO_BINDADDR ? s.getLocalAddress() : null;
        }

        // Neither peeks, TTLs nor groups are asked of it.
        @Override protected int peek(InetAddress i) { throw new UnsupportedOperationException(); }
        @Override protected int peekData(DatagramPacket p) { throw new UnsupportedOperationException(); }
        @Override protected void setTTL(byte ttl) { }
        @Override protected byte getTTL() { return 0; }
        @Override protected void setTimeToLive(int ttl) { }
        @Override protected int getTimeToLive() { return 0; }
        @Override protected void join(InetAddress grupo) { throw new UnsupportedOperationException(); }
        @Override protected void leave(InetAddress grupo) { throw new UnsupportedOperationException(); }
        @Override protected void joinGroup(SocketAddress g, NetworkInterface ni) { throw new UnsupportedOperationException(); }
        @Override protected void leaveGroup(SocketAddress g, NetworkInterface ni) { throw new UnsupportedOperationException(); }
    }
}
