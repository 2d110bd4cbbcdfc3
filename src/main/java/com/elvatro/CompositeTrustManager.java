/*
 * Combines the platform's default X.509 trust managers with those built from any supplied key
 * stores into one X509TrustManager. The constructor builds one TrustManagerFactory per source,
 * default first, and flattens their X.509 managers into a single list. The order of that list
 * decides which manager handles client checks. A server chain passes if any manager in the list
 * accepts it, and the accepted issuers are the concatenation of every manager's issuers.
 */
package com.elvatro;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager {
    //master list of all TMs provided by TMFs
    protected ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
 
    /**
     * Element 0 of the list comes from the default factory whenever that factory yields an X.509
     * manager, and key store managers follow in argument order.
     */
    public CompositeTrustManager(KeyStore... keyStores) {
        ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();
        
        try {
            //first add the factory for default system truststore
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The cast picks the init(KeyStore) overload, and null there means the system default
            // store.
            factory.init((KeyStore) null);
            factories.add(factory); 
            
            for (KeyStore keyStore : keyStores) {
                //add trust managers for each keystore
                factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                factories.add(factory);
            }
        } catch (Exception e) {
            // Any algorithm or key store failure becomes unchecked, so construction either
            // completes or throws and never leaves a partial list.
            throw new RuntimeException(e);
        }
 
        //add all TrustManager to the master list
        for (TrustManagerFactory factory : factories) {
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if(trustManager instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) trustManager);
                }
            }
        }
 
        // This check guarantees that get(0) in checkClientTrusted always has an element.
        if(trustManagers.size()==0)
            throw new RuntimeException("Couldn't find any X509TrustManagers");
    }
 
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client chains are checked only against the first manager in the list.
        trustManagers.get(0).checkClientTrusted(chain, authType);
    }
 
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        //loop over all TMs and return on the first success
        for (X509TrustManager tm : trustManagers) {
            // A rejection from one manager is not final and the next one is tried, so a chain
            // trusted by either the system store or a supplied store passes.
            try {
                tm.checkServerTrusted(chain, authType);
                //success, just return
                return;
            } catch (CertificateException e) {
                //ignore exception
            }
        }
 
        //we didn't get any success, throw an exception
        throw new CertificateException();
    }
 
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
 
        for(X509TrustManager tm : trustManagers) {
            // Lists are simply concatenated, so an issuer trusted by two managers appears twice.
            certificates.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
 
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }
}
