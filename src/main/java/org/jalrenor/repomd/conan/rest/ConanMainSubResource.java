/*
 * Routes Conan requests under two sub-paths to handlers built by a factory. Requests under
 * "conans" get a fresh ConanHandler, wrapped with the version-header decorator. Requests under
 * "files" get an up/down handler with no decorator. The decorator is built once per instance from
 * the request headers and the v1-support flag, and is shared by every "conans" sub-resource that
 * this instance returns.
 */
package org.jalrenor.repomd.conan.rest;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.HttpHeaders;

import org.jalrenor.repomd.conan.rest.conans.ConanHandler;
import org.jalrenor.repomd.conan.rest.conans.ConanSubResource;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownHandler;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownSubResource;

/**
 * Only callers in the admin or user role reach either sub-resource.
 */
@RolesAllowed({"admin", "user"})
public class ConanMainSubResource {

    private final ConanHandlerFactory handlerFactory;

    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;

    public ConanMainSubResource(@Nonnull ConanHandlerFactory handlerFactory,
                                @Nonnull HttpHeaders requestHeaders,
                                boolean isV1Supported) {
        this.handlerFactory = handlerFactory;
        this.versionResponseDecorator = new ConanVersionHeadersResponseDecorator(requestHeaders, isV1Supported);
    }

    // A JAX-RS sub-resource locator: it has no HTTP method, so the returned object handles the
    // rest of the path.
    @Path("conans")
    public ConanSubResource handleConan() {
        ConanHandler conanHandler = handlerFactory.createConanHandler();
        return new ConanSubResource(conanHandler, versionResponseDecorator);
    }

    @Path("files")
    public ConanUpDownSubResource handleUpdown() {
        ConanUpDownHandler conanUpDownHandler = handlerFactory.createConanUpDownHandler();
        return new ConanUpDownSubResource(conanUpDownHandler);
    }
}
