/*
 * Checks that LogHelpers masks secret values with eight asterisks before logging. It covers a
 * Properties object, where the "Password" and "accessToken" keys are masked and "user" is kept,
 * and JDBC connect strings whose parameters are split by "&" or by ";".
 */
package com.elverel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class LogHelpersTest {

    @Test
    void propertiesHaveSecretValuesMasked() {
        Properties p = new Properties();
        p.setProperty("Password", "s1");
        p.setProperty("accessToken", "t1");
        p.setProperty("user", "bob");

        Properties s = LogHelpers.getSanitizedProperties(p);
        assertEquals("********", s.getProperty("Password"));
        assertEquals("********", s.getProperty("accessToken"));
        assertEquals("bob", s.getProperty("user"));
        // The input still holds its secret, so sanitizing returns a separate Properties and leaves
        // the caller's object unchanged.
        assertEquals("s1", p.getProperty("Password"));
    }

    @Test
    void connectStringHasSecretValuesMasked() {
        assertEquals("jdbc:x://h/db?user=bob&PWD=********&ssl=true",
                LogHelpers.getSanitizedConnectString("jdbc:x://h/db?user=bob&PWD=s1&ssl=true"));
        // The value "a$b" holds a dollar sign, and it must still be replaced in full.
        assertEquals("jdbc:y://h;user=bob;password=********",
                LogHelpers.getSanitizedConnectString("jdbc:y://h;user=bob;password=a$b"));
    }
}
