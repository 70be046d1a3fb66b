/*
 * Holds a socket factory obtained from a TLSv1.2 SSLContext. Each of its six createSocket
 * overloads passes the call to that factory and then hands the result through enableTLSOnSocket.
 * Cipher suite queries go straight to the delegate, so only the protocol list is narrowed.
 */
package jalraVio.nfse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Restricts every socket to TLSv1.2. The context uses the default key and trust managers, so no
 * client certificate is sent.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Set once in the constructor; every overload below depends on it.
     */
    private SSLSocketFactory delegate;
    
    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, CertificateException {
        // Throws NoSuchAlgorithmException if the platform has no TLSv1.2 provider.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // init must run before getSocketFactory, which throws IllegalStateException on an
        // uninitialized context.
        context.init(null, null, new SecureRandom());
        this.delegate = context.getSocketFactory();
    }
    
    @Override
    public String[] getDefaultCipherSuites() {
        // Suites are passed through unchanged.
        return delegate.getDefaultCipherSuites();
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
    
    @Override
    public Socket createSocket() throws IOException {
        // The socket is still unconnected, so the protocols are fixed before any connect or
        // handshake.
        return enableTLSOnSocket(delegate.createSocket());
    }
    
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; with autoClose true, closing the result also
        // closes s.
        return enableTLSOnSocket(delegate.createSocket(s, host, port, autoClose));
    }
    
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }
    
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port, localHost, localPort));
    }
    
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }
    
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLSOnSocket(Socket socket) {
        // Non-SSL sockets are returned unchanged.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
        }
        // The same socket object is returned, with only its enabled protocols changed.
        return socket;
    }
}
