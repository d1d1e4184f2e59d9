/*
 * Carries the servlet request and the JAX-RS headers of one PyPI call together, as public final
 * fields set once in the constructor.
 */
package org.jalrenor.repomd.pypi.rest;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

/**
 * The request a PyPI call came with.
 */
public class PypiRequestContext {
    public final HttpServletRequest httpRequest;
    public final HttpHeaders httpHeaders;

    public PypiRequestContext(HttpServletRequest httpRequest, HttpHeaders httpHeaders) {
        this.httpRequest = httpRequest;
        this.httpHeaders = httpHeaders;
    }
}
