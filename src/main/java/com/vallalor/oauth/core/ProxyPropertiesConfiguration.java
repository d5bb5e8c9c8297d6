package com.vallalor.oauth.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Decides where the JVM takes its proxy settings from before HTTP transports are built
public class ProxyPropertiesConfiguration {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(ProxyPropertiesConfiguration.class);

    private static final String[] PROXY_PROPERTIES = {
        "http.proxyHost", "https.proxyHost", "socksProxyHost"
    };

    /**
     * Lets the JVM use the operating system's proxy settings, unless proxy
     * properties were already given to it.
     */
    public static void setProxyProperties() {
        for (String property : PROXY_PROPERTIES) {
            if (System.getProperty(property) != null) {
                LOGGER.info("Proxy property {} is set, keeping the given proxy settings.", property);
                return;
            }
        }
        System.setProperty("java.net.useSystemProxies", "true");
    }
}
