/*
 * Builds token endpoint requests for the authorization_code and refresh_token grants. Each one
 * authenticates the client with HTTP Basic from its ID and secret and sends a fixed local
 * redirect_uri. execute then stamps each response with string issue-time and expires-in values,
 * which BaseOAuthRequestor can return directly.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;

public class OAuthTokenRequest extends TokenRequest {

    /**
     * Takes the endpoint from clientSecrets' token URI and delegates through the verifier
     * constructor.
     */
    public OAuthTokenRequest(HttpTransport transport, JacksonFactory jsonFactory, String authCode, GoogleClientSecrets.Details clientSecrets, String codeVerifier) {
        this(transport, jsonFactory, new GenericUrl(clientSecrets.getTokenUri()), authCode, clientSecrets, codeVerifier);
    }

    public OAuthTokenRequest(HttpTransport transport, JacksonFactory jsonFactory, GenericUrl tokenRequestUrl, String authCode, GoogleClientSecrets.Details clientSecrets) {  
        // The library's fourth argument is the grant type; the grant_type set below overrides it
        // with authorization_code.
        super(transport, jsonFactory, tokenRequestUrl, authCode);
        // redirect_uri must equal the one in the authorization request, which comes from the
        // config's first redirect URI.
        this.setClientAuthentication(new BasicAuthentication(clientSecrets.getClientId(), clientSecrets.getClientSecret()))
            .set("redirect_uri", "http://localhost:55555/Callback")
            .set("grant_type", "authorization_code")
            .set("code", authCode);
    }

    /**
     * Adds code_verifier on top of the authorization_code request; BaseOAuthRequestor uses the
     * five-argument form and sets the verifier itself.
     */
    public OAuthTokenRequest(HttpTransport transport, JacksonFactory jsonFactory, GenericUrl genUrl, String authCode, GoogleClientSecrets.Details clientSecrets, String codeVerifier) {
        this(transport, jsonFactory, genUrl, authCode, clientSecrets);
        this.setRequestInitializer(transport.createRequestFactory().getInitializer());
        this.set("code_verifier", codeVerifier);
    }

    /**
     * Its JsonFactory parameter type is all that separates it from the authorization_code
     * constructor with the same arity, so callers must pass a JsonFactory-typed value to reach it.
     */
    public OAuthTokenRequest(HttpTransport transport, JsonFactory jsonFactory, GenericUrl tokenServerUrl, String refreshToken, GoogleClientSecrets.Details clientSecrets) {  
        super(transport, jsonFactory, tokenServerUrl, refreshToken);
        this.setRequestInitializer(transport.createRequestFactory().getInitializer());
        this.setClientAuthentication(new BasicAuthentication(clientSecrets.getClientId(), clientSecrets.getClientSecret()))
            .set("redirect_uri", "http://localhost:55555/Callback")
            .set("grant_type", "refresh_token")
            .set("refresh_token", refreshToken);
    }

    @Override
    public TokenResponse execute() throws IOException {
        TokenResponse response = super.execute();
        // Stored only when the provider sent expires_in, e.g. 3600 becomes "3600".
        Long expiresIn = response.getExpiresInSeconds();
        if (expiresIn != null) {
            response.set("access-token-expires-in", Long.toString(response.getExpiresInSeconds()));
        }
        // The local clock in epoch milliseconds when the response arrived, not a value from the
        // provider.
        response.set("access-token-issue-time", Long.toString(System.currentTimeMillis()));

        return response;
    }

}
