package com.vallalor.utils;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.vallalor.oauth.utils.CertificateChooser;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds HTTP transports that use the operating system certificate stores on Windows. The key and
 * trust managers are cached in static fields after the first successful load.
 */
public class HttpsProxyHelper {

  private static KeyManager[] s_keyManagers;
  private static TrustManager[] s_trustManagers;
  private static final Logger LOGGER = LogManager.getLogger(HttpsProxyHelper.class);

  /**
   * Builds an HttpTransport. On Windows the transport uses an SSL context backed by the
   * Windows-MY key store and the Windows Root certificate store; elsewhere the default Java
   * certificates are used.
   *
   * @return the HttpTransport that is built with the correct ssl context.
   */
  public static HttpTransport getHttpTransport() {
    NetHttpTransport.Builder httpTransportBuilder = new NetHttpTransport.Builder();
    SSLContext sslContext = getSslContext();
    // A null context (non-Windows) keeps the builder's default socket factory and the JVM's own
    // trust settings.
    if (sslContext != null) {
      httpTransportBuilder.setSslSocketFactory(sslContext.getSocketFactory());
    }

    return httpTransportBuilder.build();
  }

  public static SSLContext getSslContext() {
    // Only an os.name starting with "Windows" uses the system stores; every other system gets
    // null.
    if (!System.getProperty("os.name").startsWith("Windows")) {
      LOGGER.info(
          "Detected we are not running on Windows. "
              + "Should use the java certs rather than the system keystore. Returning.");
      return null;
    }

    // The stores are loaded once and reused, but each call still builds a new SSLContext.
    if (s_keyManagers == null || s_trustManagers == null) {
      LOGGER.info("Setting up the keystore values.");
      initializeSecurityManagers();
    }

    LOGGER.info("We have set up the security managers, getting ssl context.");
    return initSslContext();
  }

  private static void initializeSecurityManagers() {
    try {
      KeyStore osKeyStoreManager = KeyStore.getInstance("Windows-MY");
      KeyStore osTrustManager = KeyStore.getInstance("WINDOWS-ROOT");

      // These stores are backed by the OS, so they load from a null stream with no password.
      osKeyStoreManager.load(null, null);
      osTrustManager.load(null, null);

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(osKeyStoreManager, null);
      KeyManager[] keyManagers = kmf.getKeyManagers();

      // Wrap the first X509 key manager so that CertificateChooser picks the client certificate.
      for (KeyManager keyManager : keyManagers) {
        if (keyManager instanceof X509KeyManager) {
          X509KeyManager x509KeyManager = (X509KeyManager) keyManager;
          // Replaces the whole array with a single wrapper, dropping the other managers. If there
          // is no X509KeyManager, the factory's array is used as it is.
          keyManagers = new KeyManager[] { new CertificateChooser(x509KeyManager) };
          break;
        }
      }

      TrustManagerFactory tmf =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(osTrustManager);

      // Assigned only after both factories succeed, so a failure leaves the fields null and the
      // next call retries.
      s_keyManagers = keyManagers;
      s_trustManagers = tmf.getTrustManagers();
    } catch (final NoSuchAlgorithmException
        | UnrecoverableKeyException
        | KeyStoreException
        | CertificateException
        | IOException e) {
      LOGGER.error("Exception thrown while populating SSL certificate from windows.");
      // Checked failures become RuntimeException, so getHttpTransport callers see an unchecked
      // error.
      throw new RuntimeException(e);
    }
  }

  /**
   * Load up the SSL Context with the keymanagers and trust managers from the system.
   *
   * @return the SSL Context that was initialized from the windows-MY key store and the Windows Root
   *     trust
   */
  private static SSLContext initSslContext() {
    try {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // A null SecureRandom makes the context use its default source.
      sslContext.init(s_keyManagers, s_trustManagers, null);

      return sslContext;
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      LOGGER.error("Exception thrown when initializing ssl context: " + e.getMessage());
      throw new RuntimeException(e);
    }
  }
}
