package com.eltera.ice.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * GET request that can carry a body. It extends the entity-enclosing base, so setEntity is
 * available.
 */
public class HttpGetWithBody extends HttpEntityEnclosingRequestBase {
    public final static String METHOD_NAME = "GET";

    /**
     * The request line says GET, while an entity given to setEntity is still sent.
     */
    public String getMethod() {
        return METHOD_NAME;
    }

    /**
     * URI.create throws IllegalArgumentException on a malformed string.
     */
    public HttpGetWithBody(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    public HttpGetWithBody(final URI uri) {
        super();
        setURI(uri);
    }

    /**
     * The URI is left unset here; setURI has to come before the request runs.
     */
    public HttpGetWithBody() {
        super();
    }
}
