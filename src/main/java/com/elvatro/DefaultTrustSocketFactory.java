/*
 * Apache SSLSocketFactory whose sockets come from a TLS SSLContext set up with the platform's
 * default key and trust managers. The trust store given to the constructor reaches only the
 * superclass. Both createSocket overrides use the context's own socket factory instead of the
 * superclass's.
 */
package com.elvatro;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

class DefaultTrustSocketFactory extends SSLSocketFactory {
   
    /**
     * A context is created for each instance, and getInstance's checked NoSuchAlgorithmException
     * is covered by the constructor's throws clause.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public DefaultTrustSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(trustStore);

        // null trust managers select the platform's default certificate checks
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, such as one tunnelled through a proxy.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
