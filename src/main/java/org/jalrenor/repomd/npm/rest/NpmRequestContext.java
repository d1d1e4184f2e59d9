package org.jalrenor.repomd.npm.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

/**
 * Servlet request, response and headers for handler calls, set by whoever builds the sub-resource.
 */
public class NpmRequestContext {
    public HttpServletRequest httpRequest;
    public HttpServletResponse httpResponse;
    public HttpHeaders httpHeaders;
}
