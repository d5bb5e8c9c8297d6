/*
 * getOAuthTokens starts a local receiver and opens the browser at the broker's authorize URL. The
 * query tells the broker to redirect to that receiver's port. The method then blocks until the
 * redirect arrives or the wait times out, and keeps only the requested keys. refreshToken does not
 * use a receiver: it posts the refresh token to the broker's refresh URL and returns the JSON
 * fields as strings. Both build their URL with brokerUrl. m_receiver is the state getOAuthTokens
 * shares with cancelLogin, which is called while getOAuthTokens is blocked waiting.
 */
package com.vallalor.galoprequestors;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.oauth.utils.HttpsProxyHelper;
import com.vallalor.utils.DataConnectionAttributes;
import com.vallalor.utils.ErrorMessageStrings;
import com.vallalor.utils.GenericOAuthReceiver;
import com.vallalor.utils.LoadBrowserHelper;
import com.vallalor.utils.OAuthServerConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs in through the sign-in broker, which runs the provider's flow and redirects back to the
 * local receiver with the token attributes as query parameters.
 */
public class GalopRequestor implements IOAuthRequestor {
    private static final Logger LOGGER = LoggerFactory.getLogger(GalopRequestor.class);
    private static final JacksonFactory JSON_FACTORY = new JacksonFactory();
    // 2 minutes of no input, as in the provider flows.
    private static final long LOGIN_PAGE_TIMEOUT_PERIOD = 120 * 1000;

    /**
     * class selects the broker path in brokerUrl, and username and instance URL are sent in the
     * authorize query.
     */
    private static final String[] REQUIRED_AUTH_ATTRS = {
        DataConnectionAttributes.ATTR_CLASS,
        DataConnectionAttributes.ATTR_USERNAME,
        DataConnectionAttributes.ATTR_INSTANCE_URL
    };
    /**
     * class is needed for the broker path and the refresh token for the POST body.
     */
    private static final String[] REQUIRED_REFRESH_ATTRS = {
        DataConnectionAttributes.ATTR_CLASS, DataConnectionAttributes.REFRESHTOKEN
    };

    /**
     * Non-null only while getOAuthTokens is between starting its receiver and its finally block,
     * so cancelLogin can reach the running receiver.
     */
    private GenericOAuthReceiver m_receiver;

    @Override
    public Map<String, String> getOAuthTokens(
            Map<String, String> connectionAttrs, List<String> tokenKeyset) throws IOException {
        GenericOAuthReceiver receiver = new GenericOAuthReceiver();
        receiver.startServer();
        // Set only after startServer returns, so cancelLogin never sees a receiver whose server
        // failed to start.
        m_receiver = receiver;
        try {
            // The format is filled in order with the redirect URL (DEFAULT_GALOP_REDIRECT followed
            // by the receiver's port), the username and the instance URL, each URL-encoded. A
            // missing attribute becomes an empty string.
            String query = String.format(
                    OAuthServerConstants.DEFAULT_GALOP_QUERY_FORMAT,
                    encode(OAuthServerConstants.DEFAULT_GALOP_REDIRECT + receiver.getPort()),
                    encode(connectionAttrs.get(DataConnectionAttributes.ATTR_USERNAME)),
                    encode(connectionAttrs.get(DataConnectionAttributes.ATTR_INSTANCE_URL)));
            LoadBrowserHelper.loadAuthBrowserPage(brokerUrl(connectionAttrs, "authorize") + query);

            // Blocks for up to LOGIN_PAGE_TIMEOUT_PERIOD, 120000 ms. A timeout surfaces to the
            // caller as an IOException wrapping the TimeoutException.
            Map<String, String> response = receiver.waitForResponse(LOGIN_PAGE_TIMEOUT_PERIOD);
            Map<String, String> result = new HashMap<>();
            // Only keys in tokenKeyset are copied. A missing key is logged and left out, so the
            // result can have fewer entries than requested, and response parameters nobody asked
            // for are dropped.
            for (String key : tokenKeyset) {
                if (response.get(key) != null) {
                    result.put(key, response.get(key));
                } else {
                    LOGGER.error("The broker did not return the requested attribute: " + key);
                }
            }
            return result;
        } catch (TimeoutException e) {
            throw new IOException(e);
        } finally {
            // Runs on success, timeout and any other exception. Clearing the field before stop
            // means a cancelLogin from this point on throws IllegalStateException.
            m_receiver = null;
            receiver.stop();
        }
    }

    @Override
    public Map<String, String> refreshToken(Map<String, String> connectionAttrs) throws IOException {
        String refreshToken = connectionAttrs.get(DataConnectionAttributes.REFRESHTOKEN);
        // A null or empty refresh token is rejected before any network call is made.
        if (refreshToken == null || refreshToken.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    ErrorMessageStrings.MISSING_ATTR_ERROR_FORMAT, DataConnectionAttributes.REFRESHTOKEN));
        }
        // The body is form-encoded with the single field refresh_token, and the request goes
        // through the transport from HttpsProxyHelper.
        HttpRequest request = HttpsProxyHelper.getHttpTransport().createRequestFactory().buildPostRequest(
                new GenericUrl(brokerUrl(connectionAttrs, "refresh")),
                new UrlEncodedContent(Collections.singletonMap("refresh_token", refreshToken)));
        // Without this parser, parseAs could not read the JSON body into GenericJson.
        request.setParser(JSON_FACTORY.createJsonObjectParser());
        GenericJson tokens = request.execute().parseAs(GenericJson.class);

        Map<String, String> result = new HashMap<>();
        // Every top-level JSON field is kept and converted with String.valueOf, so a numeric 3600
        // becomes "3600".
        for (Map.Entry<String, Object> token : tokens.entrySet()) {
            result.put(token.getKey(), String.valueOf(token.getValue()));
        }
        return result;
    }

    @Override
    public List<String> getRequiredAttributesForAuthorizationCode() {
        return Arrays.asList(REQUIRED_AUTH_ATTRS);
    }

    @Override
    public List<String> getRequiredAttributesForRefreshToken() {
        return Arrays.asList(REQUIRED_REFRESH_ATTRS);
    }

    @Override
    public void cancelLogin() {
        GenericOAuthReceiver receiver = m_receiver;
        if (receiver == null) {
            // Thrown when no getOAuthTokens call is waiting.
            throw new IllegalStateException("No broker login to cancel.");
        }
        try {
            // A failure to stop is thrown as UncheckedIOException instead of the
            // CancellationException below.
            receiver.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A successful cancel still ends in an exception, so the caller always gets one.
        throw new CancellationException("Cancelled the broker login.");
    }

    /**
     * The base comes from GALOP_URL, falling back to DEFAULT_GALOP_BASE_URL when it is null or
     * empty. The path format receives version, stage, the class attribute, "oauth" and the action,
     * in that order; action is "authorize" for login and "refresh" for refresh.
     */
    private static String brokerUrl(Map<String, String> connectionAttrs, String action) {
        String baseUrl = connectionAttrs.get(DataConnectionAttributes.GALOP_URL);
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = OAuthServerConstants.DEFAULT_GALOP_BASE_URL;
        }
        return baseUrl + String.format(
                OAuthServerConstants.DEFAULT_GALOP_PATH_FORMAT,
                OAuthServerConstants.DEFAULT_GALOP_VERSION,
                OAuthServerConstants.DEFAULT_GALOP_STAGE,
                connectionAttrs.get(DataConnectionAttributes.ATTR_CLASS),
                "oauth",
                action);
    }

    /**
     * A null value is encoded as an empty string; encoding is UTF-8 form encoding, so a space
     * becomes "+".
     */
    private static String encode(String value) {
        return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8);
    }
}
