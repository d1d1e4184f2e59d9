package org.jalrenor.repomd.rest;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

/**
 * Base interface for all JAX-RS endpoints
 * 
 */
public interface JaxRsEndpoint<C extends JaxRsContext> {

    /**
     * May return null, so callers must handle a missing response.
     */
    @Nullable
    Response process(RestRepo<C> repo);
}
