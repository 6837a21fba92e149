/*
 * Builds an Apache HttpClient PUT request that can carry a body, by extending the entity-enclosing
 * base and reporting "PUT" from getMethod.
 */
package com.eltera.ice.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpPutWithBody extends HttpEntityEnclosingRequestBase {
    public final static String METHOD_NAME = "PUT";

    public String getMethod() {
        return METHOD_NAME;
    }

    public HttpPutWithBody(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    public HttpPutWithBody(final URI uri) {
        super();
        setURI(uri);
    }

    public HttpPutWithBody() {
        super();
    }
}
