/*
 * getOAuthTokens copies the caller's attributes and forces the two PKCE capability flags. It
 * starts a LocalServerReceiver, builds the authorization URL through the base class, and hands it
 * to onAuthorization. It then waits for the code through a TimeoutWrappedReceiver, exchanges the
 * code for tokens and extracts the requested ones. m_timeoutWrappedReceiver is the state shared
 * with cancelLogin. It is set just before onAuthorization and cleared in the finally block.
 */
package com.vallalor.googlerequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.utils.Capabilities;
import com.vallalor.utils.TimeoutWrappedReceiver;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The authorization-code flow with PKCE for the Google classes. The endpoints, client and scopes
 * come from GoogleOAuthConfig; the code arrives at the local receiver on localhost:55555/Callback.
 */
public class GoogleRequestor extends BaseOAuthRequestor {
    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleRequestor.class);

    /**
     * Non-null only while a login waits for its code, so cancelLogin can cancel that wait.
     */
    private TimeoutWrappedReceiver m_timeoutWrappedReceiver;

    @Override
    public Map<String, String> getOAuthTokens(
            Map<String, String> providedConnectionAttrs,
            List<String> requestedOAuthTokenKeyset)
            throws IOException, GeneralSecurityException {
        // Works on a copy, so the PKCE flags added here never change the caller's map.
        Map<String, String> attrs = new HashMap<>(providedConnectionAttrs);
        attrs.put(Capabilities.CAP_REQUIRE_PKCE, "true");
        attrs.put(Capabilities.CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, "true");

        // Host, port and path must match GoogleOAuthConfig.REDIRECT_URIS, or the redirect would
        // not reach this receiver.
        LocalServerReceiver receiver = new LocalServerReceiver.Builder()
                .setHost("localhost")
                .setPort(55555)
                .setCallbackPath("/Callback")
                .build();
        TimeoutWrappedReceiver timeoutWrappedReceiver = new TimeoutWrappedReceiver(receiver);
        try {
            // Starts the receiver's server.
            receiver.getRedirectUri();

            AuthorizationCodeRequestUrl authorizationUrl = createAuthorizationCodeRequestUrl(attrs);
            // Google returns a refresh token only for offline access.
            authorizationUrl.set("access_type", "offline");

            // Published only once the URL is built, so a cancel cannot arrive before there is a
            // wait to cancel.
            m_timeoutWrappedReceiver = timeoutWrappedReceiver;
            onAuthorization(authorizationUrl);

            // Blocks for up to LOGIN_PAGE_TIMEOUT_PERIOD. A cancelLogin call or a timeout ends the
            // wait with an exception.
            String code = timeoutWrappedReceiver.waitForCode(LOGIN_PAGE_TIMEOUT_PERIOD);
            TokenResponse response = exchangeAuthorizationCodeForTokens(attrs, code);
            return extractRequestedOAuthTokensFromResponse(
                    response, requestedOAuthTokenKeyset, attrs.get("class"));
        } catch (TimeoutException | CancellationException e) {
            LOGGER.error("Google login did not complete: " + e.getMessage());
            // The service answers a login that timed out or was cancelled as cancelled.
            throw new IOException(new TimeoutException(e.getMessage()));
        } finally {
            // Cleared before the receiver stops, on every path, so a later cancelLogin throws
            // IllegalStateException.
            m_timeoutWrappedReceiver = null;
            receiver.stop();
        }
    }

    @Override
    public void cancelLogin() {
        TimeoutWrappedReceiver timeoutWrappedReceiver = m_timeoutWrappedReceiver;
        if (timeoutWrappedReceiver == null) {
            throw new IllegalStateException("No Google login to cancel.");
        }
        // After cancelling, this always throws CancellationException, even when the cancel itself
        // succeeded.
        timeoutWrappedReceiver.cancel();
        throw new CancellationException("Cancelled the Google login.");
    }
}
