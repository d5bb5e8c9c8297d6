package com.vallalor.oauth.utils;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.vallalor.oauth.constants.OAuthServerConstants;
import com.vallalor.oauth.core.ProxyPropertiesConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Builds HTTP transports and SSL contexts for https calls through a proxy,
// using the OS certificate stores where available
public class HttpsProxyHelper {
    private static KeyManager[] s_keyManagers;
    private static TrustManager[] s_trustManagers;
    private static final Logger LOGGER =
        LoggerFactory.getLogger(HttpsProxyHelper.class);

    private static final String UBUNTU_DEFAULT_TRUSTSTORE_PATH =
        "/etc/ssl/certs/java/cacerts";
    private static final String CENTOS_DEFAULT_TRUSTSTORE_PATH =
        "/etc/pki/java/cacerts";
    private static final String DEFAULT_TRUSTSTORE_BCFKS_PATH =
        "lib/security/cacerts.bcfks";

    private static final String JAVAX_NET_SSL_TRUST_STORE_TYPE =
        "javax.net.ssl.trustStoreType";
    private static final String JAVAX_NET_SSL_TRUST_STORE_PASS =
        "javax.net.ssl.trustStorePassword";
    private static final String JAVAX_NET_SSL_TRUST_STORE =
        "javax.net.ssl.trustStore";

    /**
     * Returns an HttpTransport that should work with a proxy.
     *
     * This method sets all of the proxy properties before creating
     * HttpTransport, and also gets a custom SSLContext that is used
     * for TLS connections.
     *
     * @return NetHttpTransport configured for proxies
     */
    public static HttpTransport getHttpTransport() {
        // Ensure that the proxy properties checks are completed
        ProxyPropertiesConfiguration.setProxyProperties();

        NetHttpTransport.Builder httpTransportBuilder = 
            new NetHttpTransport.Builder();
        
        SSLContext sslContext = HttpsProxyHelper.getSslContext();

        // With a null context, the builder keeps its default socket factory, so the transport
        // still works without the OS stores.
        if (sslContext != null) {
            httpTransportBuilder.setSslSocketFactory(sslContext.getSocketFactory());
        }

        httpTransportBuilder.setConnectionFactory(new ProxyConnectionFactory());

        return httpTransportBuilder.build();
    }

    /**
     * Returns appropriate SSL context.
     *
     * It's possible to completely disable the SSL context overriding
     * by setting "oauthserver.disableJavaKeystoreSSLOverride" to
     * "true" as a System property. It should only be used if you understand
     * the security implications of doing so.
     *
     * @return null if the user has disabled the SSL Context override, and the SSL Context otherwise
     */
    public static SSLContext getSslContext() {
        String disableJavaKeystoreSSLOverride =
            System.getProperty(OAuthServerConstants.OAUTHSERVER_DISABLE_SSL_SETUP);
        // parseBoolean is true only for "true" in any letter case. A missing or other value keeps
        // the override on.
        if (Boolean.parseBoolean(disableJavaKeystoreSSLOverride)) {
            LOGGER.info("SSL Context overrides are disabled, proxy use may not work as expected." +
                "There may be errors when issuing HTTP POST requests.");
            return null;
        }

        // Only the Windows path fills both arrays. Mac leaves s_keyManagers null, and Linux and
        // other systems leave both null, so setup runs again on every call there.
        if (s_keyManagers == null || s_trustManagers == null) {
            LOGGER.info("Setting up the keystore values.");
            initializeSecurityManagers();
        }
        LOGGER.info("We have set up the security managers, getting ssl context.");

        // Each call builds a new SSLContext, even when the managers are cached.
        return initSslContext();
    }

    /**
     * Initializes either key managers and/or truststores, depending on
     * the operating system.
     *
     * @see #initSslContext()
     */
    private static void initializeSecurityManagers() {
        // On any other OS nothing is set, so initSslContext falls back to the JVM's default
        // managers.
        if (SystemUtils.IS_OS_WINDOWS) {
            LOGGER.info("Detected we are running on Windows. Using system keystore, instead of java keystore.");
            initializeSecurityManagersWindows();
        }
        else if (SystemUtils.IS_OS_MAC) {
            LOGGER.info("Detected we are running on Mac. Using system keystore, instead of java keystore.");
            initializeSecurityManagersMac();
        }
        else if (SystemUtils.IS_OS_LINUX) {
            LOGGER.info("Detected we are running on Linux. Using system keystore, instead of java keystore.");
            initializeSecurityManagersLinux();
        }
    }

    /**
     * Initializes the key managers and truststore to use
     * the Windows certificate store, instead of the java keystore.
     * 
     * Sets the static variables:
     * s_keyManagers
     * s_trustManagers
     *
     * @see #initSslContext()
     */
    private static void initializeSecurityManagersWindows() {
        try {
            KeyStore osKeyStoreManager = KeyStore.getInstance("Windows-MY");
            KeyStore osTrustManager = KeyStore.getInstance("WINDOWS-ROOT");

            // OS-backed stores take no stream or password; the OS supplies the entries.
            osKeyStoreManager.load(null, null);
            osTrustManager.load(null, null);

            // Create key manager
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A null password is passed because the Windows store does not take one here.
            kmf.init(osKeyStoreManager, null);                
            KeyManager[] keyManagers = kmf.getKeyManagers();

            for (KeyManager keyManager : keyManagers) {
                if (keyManager instanceof X509KeyManager) {
                    LOGGER.info("Found a keymanager that is an instance of X509KeyManager, choosing certs now.");
                    // This replaces the whole array with a single chooser around the first
                    // X509KeyManager. If there is none, the factory's array is kept as is.
                    keyManagers = new KeyManager[] { new CertificateChooser((X509KeyManager)keyManager) };
                    break;
                }
            }

            // Create trust manager & initialize with OS trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(osTrustManager);
            LOGGER.info("Initialized the TrustManagerFactory to use the os trust manager.");

            // The fields are assigned only after every step has succeeded, so an exception leaves
            // the previous values in place.
            s_keyManagers = keyManagers;
            s_trustManagers = tmf.getTrustManagers();
            
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException |
         CertificateException | IOException e) {
            LOGGER.error("Exception thrown while populating SSL certificate from windows.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes the truststore to use the Mac keychain,
     * instead of the java keystore. No key managers are set.
     * 
     * Sets the static variables:
     * s_keyManagers
     * s_trustManagers
     *
     * @see #initSslContext()
     */
    private static void initializeSecurityManagersMac() {
        try {
            KeyStore osKeyStoreManager = KeyStore.getInstance("KeychainStore");

            osKeyStoreManager.load(null, null);

            // Set to null so that SSLContext.init uses the JVM's default key managers.
            s_keyManagers = null;
            // Create trust manager & initialize with OS trust store
            s_trustManagers = CompositeX509TrustManager.getTrustManagers(osKeyStoreManager);
            
        } catch (NoSuchAlgorithmException |  KeyStoreException |
         CertificateException | IOException e) {
            LOGGER.error("Exception thrown while populating SSL certificate from Mac.");
            throw new RuntimeException(e);
        }
    }

    /**
     * This sets no manager arrays. It only sets javax.net.ssl.* system properties, which the JVM's
     * default trust manager reads when SSLContext.init gets null arrays. The properties must
     * therefore be set before initSslContext runs.
     */
    private static void initializeSecurityManagersLinux() {
        boolean isFIPSModeEnabled = Boolean.parseBoolean(System.getProperty("sfdc.enableFips"));
        LOGGER.info("FIPS mode is on? " + isFIPSModeEnabled);

        // Set the trustStoreType based on FIPS mode
        if (System.getProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE) == null) {
            // Set only when absent, so a type given by the caller wins.
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, isFIPSModeEnabled ? "bcfks" : "jks");
        }

        // Set the trustStorePassword based on FIPS mode
        if (System.getProperty(JAVAX_NET_SSL_TRUST_STORE_PASS) == null) {
            // Set only when absent, so a password given by the caller wins.
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASS, isFIPSModeEnabled ? "changeitchangeit" : "changeit");
        }

        // Prefer default truststore locations if they exist: the JDK's bcfks
        // store in FIPS mode, otherwise the Ubuntu or CentOS jks store
        if (isFIPSModeEnabled) {
            String javaHome = System.getProperty("java.home");
            Path bcfksPath = Paths.get(javaHome, DEFAULT_TRUSTSTORE_BCFKS_PATH);
            if (Files.exists(bcfksPath)) {
                // This overrides any trustStore the caller set, whenever the file exists. If the
                // file is missing, the property is left untouched.
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, bcfksPath.toString());
            }
        } else {
            // Ubuntu's path is checked before CentOS's. If neither exists, the trustStore property
            // is left as it was.
            if (Files.exists(Paths.get(UBUNTU_DEFAULT_TRUSTSTORE_PATH))) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, UBUNTU_DEFAULT_TRUSTSTORE_PATH);
            } else if (Files.exists(Paths.get(CENTOS_DEFAULT_TRUSTSTORE_PATH))) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, CENTOS_DEFAULT_TRUSTSTORE_PATH);
            }
        }
    }


    /**
     * Returns the SSL context derived from initialized SSL managers.
     *
     * Passing a null key or trust manager array lets SSLContext use the default
     * managers specified on the JVM instead of overriding them with the OS's.
     *
     * @return The SSL Context
     */
    private static SSLContext initSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            SecureRandom secRandom = null;
            // Windows doesn't support "NativePRNGNonBlocking"
            if (SystemUtils.IS_OS_WINDOWS) {
                secRandom = SecureRandom.getInstance("SHA1PRNG");
            } else {
                // An unavailable algorithm throws NoSuchAlgorithmException, which is rethrown
                // below as a RuntimeException.
                secRandom = SecureRandom.getInstance("NativePRNGNonBlocking");
            }

            // Null arrays make the context use the JVM defaults for keys and/or trust.
            sslContext.init(s_keyManagers, s_trustManagers, secRandom);

            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOGGER.error("Exception thrown when initializing ssl context: " + e.getMessage());
            // Both failure paths end in an unchecked exception, so getSslContext never returns
            // null for this reason.
            throw new RuntimeException(e);
        }
    }
}
