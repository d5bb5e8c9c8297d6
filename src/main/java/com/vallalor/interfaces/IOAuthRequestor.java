/*
 * Contract for an OAuth provider back end. It fetches tokens for connection attributes and
 * requested keys, refreshes them, lists the attributes each flow needs, and cancels a pending
 * login. Failures surface as IOException, and token fetches may also throw
 * GeneralSecurityException.
 */
package com.vallalor.interfaces;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

public interface IOAuthRequestor {
    public Map<String, String> refreshToken(Map<String, String> connectionAttrs) throws IOException;

    public Map<String, String> getOAuthTokens(Map<String, String> connectionAttrs, List<String> tokenKeyset)
            throws IOException, GeneralSecurityException;

    public List<String> getRequiredAttributesForAuthorizationCode();

    public List<String> getRequiredAttributesForRefreshToken();

    void cancelLogin();
}
