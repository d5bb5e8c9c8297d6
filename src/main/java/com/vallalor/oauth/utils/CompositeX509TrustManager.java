/*
 * The trust managers are consulted in list order. A check passes as soon as one of them accepts
 * the chain, and getAcceptedIssuers is the union of all their issuers. getTrustManagers builds
 * that list from the JVM's default trust managers followed by those of the given key store, and
 * wraps it in a one-element array as SSL context setup expects.
 */
package com.vallalor.oauth.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Trusts a certificate chain that any one of its trust managers trusts
public class CompositeX509TrustManager implements X509TrustManager {
    /**
     * The order of this list sets the order of checks; getTrustManagers puts the default managers
     * first.
     */
    private final List<X509TrustManager> m_trustManagers;

    public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
        m_trustManagers = trustManagers;
    }

    /**
     * Returns one trust manager that trusts what the JVM's default trust
     * managers trust, or what the given key store trusts.
     */
    public static TrustManager[] getTrustManagers(KeyStore keyStore)
        throws NoSuchAlgorithmException, KeyStoreException {
        List<X509TrustManager> trustManagers = new ArrayList<>();
        // A null key store initializes the factory with the JVM's default trust store.
        trustManagers.addAll(x509TrustManagers(null));
        // A null keyStore here also loads the default trust store, so the default managers would
        // appear twice.
        trustManagers.addAll(x509TrustManagers(keyStore));
        return new TrustManager[] { new CompositeX509TrustManager(trustManagers) };
    }

    /**
     * Uses the platform's default algorithm and keeps only the X509TrustManager instances the
     * factory gives.
     */
    private static List<X509TrustManager> x509TrustManagers(KeyStore keyStore)
        throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        List<X509TrustManager> result = new ArrayList<>();
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                result.add((X509TrustManager) trustManager);
            }
        }
        return result;
    }

    /**
     * A custom interface is needed because the checks throw the checked CertificateException,
     * which the standard functional interfaces cannot declare.
     */
    private interface TrustCheck {
        void check(X509TrustManager trustManager) throws CertificateException;
    }

    /**
     * Only CertificateException is caught, so any other exception from a manager propagates at
     * once and the rest are not tried. When all managers reject the chain, the last one's
     * exception is thrown.
     */
    private void checkAny(TrustCheck trustCheck) throws CertificateException {
        // This preset exception is thrown only when the list is empty.
        CertificateException last = new CertificateException("No trust manager trusts the chain.");
        for (X509TrustManager trustManager : m_trustManagers) {
            try {
                trustCheck.check(trustManager);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        checkAny(trustManager -> trustManager.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        checkAny(trustManager -> trustManager.checkServerTrusted(chain, authType));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers are collected in list order, and duplicates across managers are kept.
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : m_trustManagers) {
            for (X509Certificate issuer : trustManager.getAcceptedIssuers()) {
                issuers.add(issuer);
            }
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
