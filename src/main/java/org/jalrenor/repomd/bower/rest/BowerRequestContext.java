/*
 * Mutable holder for one request's servlet request, response and JAX-RS headers, which is handed
 * to subresources and the handler.
 */
package org.jalrenor.repomd.bower.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

public class BowerRequestContext {
    public HttpServletRequest httpRequest;
    public HttpServletResponse httpResponse;
    public HttpHeaders httpHeaders;
}
