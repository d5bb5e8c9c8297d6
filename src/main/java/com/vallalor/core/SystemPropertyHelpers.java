package com.vallalor.core;

public class SystemPropertyHelpers {

    /**
     * Returns the system property {@code name}, or the property {@code alias} when the first is
     * not set.
     */
    public static String getSystemPropertyWithAlias(String name, String alias) {
        String value = System.getProperty(name);
        return (value != null) ? value : System.getProperty(alias);
    }
}
