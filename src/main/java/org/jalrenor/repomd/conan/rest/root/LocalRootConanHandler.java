/*
 * Answers every ping with an empty 200 OK response and logs the call at trace level.
 */
package org.jalrenor.repomd.conan.rest.root;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LocalRootConanHandler implements ConanRootHandler {
    @Nonnull
    @Override
    public Response ping() {
        log.trace("Called ping");
        return Response.status(Response.Status.OK).build();
    }
}
