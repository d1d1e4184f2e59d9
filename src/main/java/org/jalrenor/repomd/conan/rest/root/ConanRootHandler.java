/*
 * Contract for answering a Conan ping request with a JAX-RS response.
 */
package org.jalrenor.repomd.conan.rest.root;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

public interface ConanRootHandler {
    @Nonnull
    Response ping();
}
