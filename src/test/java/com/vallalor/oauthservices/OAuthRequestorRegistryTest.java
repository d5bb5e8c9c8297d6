/*
 * Checks which requestor the registry returns for a class and an optional broker flag. Google
 * classes give a GoogleRequestor, and the flag gives a GalopRequestor for "snowflake" and
 * "dropbox". "salesforce", with or without the flag, and "snowflake" without it all share one
 * plain BaseOAuthRequestor instance.
 */
package com.vallalor.oauthservices;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.galoprequestors.GalopRequestor;
import com.vallalor.googlerequestors.GoogleRequestor;

import org.junit.jupiter.api.Test;

class OAuthRequestorRegistryTest {

    @Test
    void classesMapToTheirSharedRequestor() {
        OAuthRequestorRegistry registry = new OAuthRequestorRegistry();
        assertTrue(registry.getOAuthRequestor("google-analytics", true) instanceof GoogleRequestor);
        // Asking for "salesforce" with the flag still returns the same instance that "snowflake"
        // gets without it.
        assertSame(registry.getOAuthRequestor("snowflake"), registry.getOAuthRequestor("salesforce", true));
        assertTrue(registry.getOAuthRequestor("salesforce").getClass() == BaseOAuthRequestor.class);
        assertTrue(registry.getOAuthRequestor("snowflake", true) instanceof GalopRequestor);
        assertTrue(registry.getOAuthRequestor("dropbox", true) instanceof GalopRequestor);
        // "dropbox" is served only through the broker; without the flag the registry rejects it.
        assertThrows(IllegalArgumentException.class, () -> registry.getOAuthRequestor("dropbox"));
    }
}
