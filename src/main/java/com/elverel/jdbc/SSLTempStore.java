package com.elverel.jdbc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each connection property whose value is inline PEM text to a temporary file and points
 * the property at that file, so a driver that expects a file name can read it. close() deletes
 * the files. Other properties are left as they are.
 */
class SSLTempStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLTempStore.class);

    private static final String PEM_BEGIN = "-----BEGIN ";
    private static final String PEM_END = "-----END ";

    private final List<Path> files = new ArrayList<>();

    /**
     * The attributes are not used.
     */
    SSLTempStore(Properties p, Map<String, String> attr) throws Exception {
        try {
            for (String name : p.stringPropertyNames()) {
                String value = p.getProperty(name);
                if (isInlinePem(value)) {
                    Path file = Files.createTempFile("conn-", ".pem");
                    files.add(file);
                    Files.writeString(file, value);
                    p.setProperty(name, file.toString());
                    LOGGER.info("Wrote inline PEM of property {} to {}", name, file);
                }
            }
        } catch (Exception e) {
            // The caller gets no store to close when the constructor throws, so the files made so
            // far are deleted here.
            try {
                close();
            } catch (Exception ee) {
                e.addSuppressed(ee);
            }
            throw e;
        }
    }

    private static boolean isInlinePem(String value) {
        int begin = value.indexOf(PEM_BEGIN);
        return begin >= 0 && value.indexOf(PEM_END, begin) > begin;
    }

    /**
     * Deletes every file this store made. All deletions are tried; the first failure is thrown
     * afterwards.
     */
    void close() throws Exception {
        IOException failure = null;
        for (Path file : files) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        files.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
