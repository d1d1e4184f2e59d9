/*
 * Exposes a GET ping endpoint, limited to the admin and user roles, that hands the call to a root
 * handler and passes the result through the version-header decorator.
 */
package org.jalrenor.repomd.conan.rest.root;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;

@RolesAllowed({"admin", "user"})
public class ConanRootSubResource {
    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;
    private final ConanRootHandler rootHandler;

    public ConanRootSubResource(@Nonnull ConanRootHandler rootHandler, @Nonnull ConanVersionHeadersResponseDecorator versionResponseDecorator) {
        this.rootHandler = rootHandler;
        this.versionResponseDecorator = versionResponseDecorator;
    }

    @GET
    @Path("ping")
    public Response ping() {
        // A method reference is passed rather than a finished response, so the handler runs only
        // when the decorator invokes it.
        return versionResponseDecorator.handle(rootHandler::ping);
    }
}
