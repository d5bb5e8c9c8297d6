/*
 * Asks the JVM's default ProxySelector which proxy suits each URL and opens the HttpURLConnection
 * through it, so the transport's connections follow the JVM proxy settings.
 */
package com.vallalor.oauth.utils;

import com.google.api.client.http.javanet.ConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Opens each connection through the proxy that the JVM's ProxySelector picks for its URL
public class ProxyConnectionFactory implements ConnectionFactory {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(ProxyConnectionFactory.class);

    @Override
    public HttpURLConnection openConnection(URL url) throws IOException {
        // Stays NO_PROXY, a direct connection, when the selector returns null or an empty list.
        Proxy proxy = Proxy.NO_PROXY;
        try {
            List<Proxy> proxies = ProxySelector.getDefault().select(url.toURI());
            if (proxies != null && !proxies.isEmpty()) {
                // Only the first choice is used; later entries are never tried.
                proxy = proxies.get(0);
            }
        } catch (URISyntaxException e) {
            // A URL that is not a valid URI becomes an IOException, the one checked type
            // openConnection declares.
            throw new IOException(e);
        }
        LOGGER.debug("Opening connection to {} through proxy {}", url.getHost(), proxy);
        return (HttpURLConnection) url.openConnection(proxy);
    }
}
