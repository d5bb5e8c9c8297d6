/*
 * SSLTempStore, given an inline PEM as sslrootcert, writes the text to a file and points that
 * property at the file's path in place, leaving sslmode untouched. close deletes the file again.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SSLTempStoreTest {

    @Test
    void inlinePemGoesToFileUntilClose() throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n";
        Properties p = new Properties();
        p.setProperty("sslrootcert", pem);
        p.setProperty("sslmode", "verify-full");

        SSLTempStore store = new SSLTempStore(p, new HashMap<>());
        // The property now holds a file path, not the PEM text.
        Path file = Paths.get(p.getProperty("sslrootcert"));
        assertEquals(pem, Files.readString(file));
        assertEquals("verify-full", p.getProperty("sslmode"));

        store.close();
        assertFalse(Files.exists(file));
    }
}
