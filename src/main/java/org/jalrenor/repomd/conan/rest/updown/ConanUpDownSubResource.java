/*
 * Exposes GET and PUT on any non-empty sub-path, limited to the admin and user roles, and hands
 * each request to the handler's download or upload, which builds the response; the handler's
 * context feeds the force-authentication check.
 */
package org.jalrenor.repomd.conan.rest.updown;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.talleto.activity.ActivityDetails;
import org.jalrenor.repomd.conan.common.ConanUtils;

@RolesAllowed({"admin", "user"})
public class ConanUpDownSubResource {
    private final ConanUpDownHandler conanUpDownHandler;

    public ConanUpDownSubResource(@Nonnull ConanUpDownHandler conanUpDownHandler) {
        this.conanUpDownHandler = conanUpDownHandler;
    }

    // The .+ pattern lets the path span several segments, slashes included, so the whole remainder
    // arrives as one string.
    @GET
    @Path("{path: .+}")
    @ActivityDetails(group = "download")
    public Response download(@PathParam("path") String path) {
        // The force-authentication check runs before the handler on both downloads and uploads.
        ConanUtils.assertForceAuthenticationEnabled(conanUpDownHandler.getContext());
        return conanUpDownHandler.download(path);
    }

    @PUT
    @Path("{path: .+}")
    @ActivityDetails(group = "upload")
    public Response upload(@PathParam("path") String path, InputStream content) {
        ConanUtils.assertForceAuthenticationEnabled(conanUpDownHandler.getContext());

        return conanUpDownHandler.upload(path, content);
    }
}
