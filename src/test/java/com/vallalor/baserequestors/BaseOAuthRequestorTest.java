/*
 * Unit tests of BaseOAuthRequestor and the provider configs that need no server. Capability
 * attributes decide which PKCE and state parameters go into the authorization URL. The class, or a
 * custom instance URL, decides the endpoint. A cancel made before the browser step is held for
 * exactly one later login. Each provider config maps token keys to the field names in its own
 * response. Every test builds its connection attributes with the attrs helper.
 */
package com.vallalor.baserequestors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

class BaseOAuthRequestorTest {

    /**
     * A capability that is not named is absent from the map rather than set to "false".
     */
    private static Map<String, String> attrs(String dbClass, String... capabilities) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("class", dbClass);
        for (String capability : capabilities) {
            attrs.put(capability, "true");
        }
        return attrs;
    }

    @Test
    void pkceChallengeIsTheS256OfTheVerifierAndStateIsSentOnlyWhenAsked() throws Exception {
        BaseOAuthRequestor requestor = new BaseOAuthRequestor();
        AuthorizationCodeRequestUrl url = requestor.createAuthorizationCodeRequestUrl(attrs("salesforce",
            "CAP_REQUIRE_PKCE", "CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD", "CAP_SUPPORTS_STATE"));
        // The verifier is private, so reflection reads the one this call generated. The expected
        // challenge is then rebuilt as the base64url form, without padding, of the SHA-256 of its
        // ASCII bytes.
        Field verifierField = BaseOAuthRequestor.class.getDeclaredField("m_codeVerifier");
        verifierField.setAccessible(true);
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(((String) verifierField.get(requestor)).getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), url.get("code_challenge"));
        assertEquals("S256", url.get("code_challenge_method"));
        assertNotNull(url.getState());

        // With PKCE required but no method capability, the challenge goes out without a method
        // parameter. With no capabilities at all, neither a challenge nor a state is sent.
        AuthorizationCodeRequestUrl challengeOnly = requestor.createAuthorizationCodeRequestUrl(
            attrs("salesforce", "CAP_REQUIRE_PKCE"));
        assertNotNull(challengeOnly.get("code_challenge"));
        assertNull(challengeOnly.get("code_challenge_method"));
        AuthorizationCodeRequestUrl plain = requestor.createAuthorizationCodeRequestUrl(attrs("salesforce"));
        assertNull(plain.get("code_challenge"));
        assertNull(plain.getState());
    }

    @Test
    void endpointsUseTheCustomDomainElseTheClassDefaultHost() throws Exception {
        BaseOAuthRequestor requestor = new BaseOAuthRequestor();
        // Splitting at the first "?" drops the query, so only scheme, host and path are compared
        // with the class's default endpoint.
        assertEquals("https://login.salesforce.com/services/oauth2/authorize",
            requestor.createAuthorizationCodeRequestUrl(attrs("salesforce")).toURI().toString().split("\\?")[0]);

        Map<String, String> custom = attrs("snowflake", "CAP_SUPPORTS_CUSTOM_DOMAIN");
        // A class with a custom domain but no instanceurl is refused before any URL is built. Once
        // instanceurl is set, it replaces the host and the class's own authorize path follows it.
        assertThrows(IllegalArgumentException.class, () -> requestor.createAuthorizationCodeRequestUrl(custom));
        custom.put("instanceurl", "https://acme.example");
        assertEquals("https://acme.example/oauth/authorize",
            requestor.createAuthorizationCodeRequestUrl(custom).toURI().toString().split("\\?")[0]);
    }

    @Test
    void oneCancelBeforeTheBrowserOpensCancelsOneLogin() throws Exception {
        BaseOAuthRequestor requestor = new BaseOAuthRequestor();
        // A cancel with no login running throws, yet it is still held: the next onAuthorization
        // throws instead of opening the page, and the one after that proceeds.
        assertThrows(CancellationException.class, requestor::cancelLogin);
        AuthorizationCodeRequestUrl url = requestor.createAuthorizationCodeRequestUrl(attrs("salesforce"));
        assertThrows(CancellationException.class, () -> requestor.onAuthorization(url));
        // The next login opens its page; on a machine without a browser that is only logged.
        requestor.onAuthorization(url);

        // A cancel that a login did not consume, as it failed before its browser opened, ends with it.
        assertThrows(CancellationException.class, requestor::cancelLogin);
        // The login fails with IllegalArgumentException because instanceurl is missing, so it
        // never reaches its browser step.
        assertThrows(IllegalArgumentException.class, () -> requestor.getOAuthTokens(
            attrs("snowflake", "CAP_SUPPORTS_CUSTOM_DOMAIN"), List.of("ACCESSTOKEN")));
        requestor.onAuthorization(url);
    }

    @Test
    void responseKeysMapPerProvider() {
        // The same key maps to different response fields per provider; for example "identityurl"
        // becomes "id" for one config and "instance_url" for another.
        assertEquals("id", new SalesforceOAuthConfig().convertTableauKeyToResponseKey("identityurl"));
        assertEquals("instance_url", new SnowflakeOAuthConfig().convertTableauKeyToResponseKey("identityurl"));
        assertEquals("id_token", new GoogleOAuthConfig().convertTableauKeyToResponseKey("id-token"));
        assertEquals("refresh_token", new GoogleOAuthConfig().convertTableauKeyToResponseKey("REFRESHTOKEN"));
    }
}
