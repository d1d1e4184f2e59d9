/*
 * Holds the HTTP headers of the current request so that a handler can pass them on to the
 * repository when it serves a download.
 */
package org.jalrenor.repomd.puppet.rest;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.ws.rs.core.HttpHeaders;

public class PuppetRequestContext {
    private final HttpHeaders httpHeaders;

    public PuppetRequestContext(@Nonnull HttpHeaders httpHeaders) {
        // The headers are required up front, so getHttpHeaders never returns null.
        this.httpHeaders = Objects.requireNonNull(httpHeaders, "http headers are required");
    }

    @Nonnull
    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }
}
