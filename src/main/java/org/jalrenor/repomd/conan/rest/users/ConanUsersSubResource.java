/*
 * Exposes GET check_credentials and authenticate endpoints, open to the admin and user roles and
 * grouped as auth activity. Each one delegates to the matching handler method and passes its
 * response through the version-headers decorator.
 */
package org.jalrenor.repomd.conan.rest.users;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.talleto.activity.ActivityDetails;
import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;

@SuppressWarnings("unused")
@RolesAllowed({"admin", "user"})
public class ConanUsersSubResource {

    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;
    private final ConanUsersHandler conanHandler;

    public ConanUsersSubResource(@Nonnull ConanUsersHandler conanHandler,
                                 @Nonnull ConanVersionHeadersResponseDecorator versionResponseDecorator
    ) {
        this.conanHandler = conanHandler;
        this.versionResponseDecorator = versionResponseDecorator;
    }

    @GET
    @Path("check_credentials")
    @ActivityDetails(group = "auth")
    public Response checkCredentials() {
        // The handler call is passed as a method reference rather than invoked here, so it runs
        // inside the decorator's handle method.
        return versionResponseDecorator.handle(conanHandler::checkCredentials);
    }

    @GET
    @Path("authenticate")
    @ActivityDetails(group = "auth")
    public Response authenticate() {
        return versionResponseDecorator.handle(conanHandler::authenticate);
    }
}
