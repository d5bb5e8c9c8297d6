package com.elverel.util;

/**
 * Settings of the running application, read from system properties.
 */
public class AppConfig {

    /**
     * True when the system property protocol.server is "true" (case-insensitive).
     */
    public static boolean IsProtocolServer() {
        return Boolean.getBoolean("protocol.server");
    }
}
