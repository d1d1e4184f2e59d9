/*
 * Adds the servlet request and response and the JAX-RS request, response, headers and security
 * context to the work context. RestRepo narrows getWorkContext to this type, so code holding a
 * RestRepo can reach them.
 */
package org.jalrenor.repomd.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.jalrenor.repomd.WorkContext;

/**
 * JAX RS work context
 *
 */
public interface JaxRsContext extends WorkContext {

    HttpServletResponse getHttpResponse();

    HttpServletRequest getHttRequest();

    Response getResponse();

    Request getRequest();

    HttpHeaders getHttpHeaders();    

    SecurityContext getSecurityContext();
}
