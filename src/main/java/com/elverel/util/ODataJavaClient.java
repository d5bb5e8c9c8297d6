/*
 * The constructor puts the given version into customHeaders under OData-MaxVersion and installs an
 * HTTP client factory. Each client that factory creates gets a request interceptor that copies
 * every entry of the map onto the outgoing request with setHeader, which replaces any header of
 * the same name.
 */
package com.elverel.util;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.olingo.client.core.ODataClientImpl;
import org.apache.olingo.client.core.http.DefaultHttpClientFactory;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpMethod;

/**
 * An OData V4 client that sends its custom headers, and the service's OData version as
 * OData-MaxVersion, on every request.
 */
public class ODataJavaClient extends ODataClientImpl {

    private final Map<String, String> customHeaders = new LinkedHashMap<>();

    public ODataJavaClient(String version) {
        customHeaders.put(HttpHeader.ODATA_MAX_VERSION, version);
        getConfiguration().setHttpClientFactory(new DefaultHttpClientFactory() {
            @Override
            public DefaultHttpClient create(HttpMethod method, URI uri) {
                DefaultHttpClient client = super.create(method, uri);
                client.addRequestInterceptor((request, context) -> customHeaders
                        .forEach(request::setHeader));
                return client;
            }
        });
    }

    /**
     * The interceptor reads the map as each request is sent, so a header added here also reaches
     * clients created earlier. Reusing a name, even OData-MaxVersion, replaces its value.
     */
    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }
}
