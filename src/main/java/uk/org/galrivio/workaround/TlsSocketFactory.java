/*
 * Wraps the default socket factory of a freshly initialised TLS SSLContext and passes each socket
 * from all five createSocket overloads through enableTls. enableTls drops any enabled protocol
 * whose name lacks "TLS" and adds TLSv1.1 and TLSv1.2 when they are missing. Cipher suite queries
 * go straight to the same delegate, so only the protocol lists differ from the platform default.
 */
package uk.org.galrivio.workaround;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that keeps only TLS protocols enabled and makes sure
 * TLSv1.1 and TLSv1.2 are enabled on every socket it creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Set once in the constructor; every factory method forwards to it.
     */
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments make the context use the platform's default key managers, trust managers
        // and random source.
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    /**
     * Returns the socket it was given, so a socket that is not an SSLSocket passes through
     * unchanged.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ArrayList<String> protocols = new ArrayList<>();

            for (String protocol : ((SSLSocket)socket).getEnabledProtocols()) {
                // Upper-casing makes the match case-insensitive. For example, with TLSv1 and SSLv3
                // enabled, SSLv3 is dropped and the list becomes TLSv1, TLSv1.1, TLSv1.2.
                if (protocol.toUpperCase().contains("TLS")) {
                    protocols.add(protocol);
                }
            }

            // setEnabledProtocols throws IllegalArgumentException for any protocol name the socket
            // does not support.
            if (!protocols.contains("TLSv1.1")) {
                protocols.add("TLSv1.1");
            }

            if (!protocols.contains("TLSv1.2")) {
                protocols.add("TLSv1.2");
            }

            ((SSLSocket)socket).setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }

        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its protocols before connect, so the later handshake uses
        // them.
        return enableTls(delegate.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // This layered form wraps an existing socket. The protocols still take effect because the
        // handshake only starts on first I/O or on startHandshake.
        return enableTls(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(
            InetAddress address,
            int port,
            InetAddress localAddress,
            int localPort
    ) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
