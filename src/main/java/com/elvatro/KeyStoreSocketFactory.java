/*
 * Apache SSLSocketFactory whose sockets come from a TLS context that trusts both the platform's
 * default certificates and the given key store, through CompositeTrustManager. The superclass is
 * built with all-null arguments. Both createSocket overrides use this class's own context.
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
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class KeyStoreSocketFactory extends SSLSocketFactory {
    protected SSLContext sslContext = SSLContext.getInstance("TLS");
 
    public KeyStoreSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException, 
    KeyStoreException, UnrecoverableKeyException {
        super(null, null, null, null, null, null);
        // Wrapping the store in CompositeTrustManager keeps the system trust roots alongside the
        // store's entries.
        TrustManager tm = new CompositeTrustManager(trustStore);
 
        // No key managers are given, so no client certificate is offered, and null randomness
        // selects the default source.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }
 
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
 
    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
