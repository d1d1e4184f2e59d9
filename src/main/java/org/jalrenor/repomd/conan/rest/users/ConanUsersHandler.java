/*
 * Contract for the two Conan user endpoints; each returns a non-null Response.
 */
package org.jalrenor.repomd.conan.rest.users;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

public interface ConanUsersHandler {

    @Nonnull
    Response checkCredentials();

    @Nonnull
    Response authenticate();

}
