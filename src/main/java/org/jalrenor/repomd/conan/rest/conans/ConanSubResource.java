/*
 * Exposes Conan repository REST endpoints for search, manifests, snapshots, download and upload
 * URLs, and removal. Each method maps the package, version, user and channel path segments, and
 * sometimes a package id or a JSON body, onto a single ConanHandler call. Every method first runs
 * assertForceAuthenticationEnabled against the handler's context. It then either returns the
 * handler's Response directly or passes the handler call as a deferred lambda to the
 * version-headers decorator and returns the decorator's Response. The only state is the two final
 * collaborators set in the constructor.
 */
package org.jalrenor.repomd.conan.rest.conans;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.talleto.activity.ActivityDetails;
import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;

import static org.jalrenor.repomd.conan.common.ConanUtils.assertForceAuthenticationEnabled;

/**
 * RolesAllowed on the class applies to every method, since none declares its own; callers need
 * role admin or user wherever the runtime enforces Jakarta security annotations.
 */
@RolesAllowed({"admin", "user"})
public class ConanSubResource {

    // Shared by every endpoint: it supplies the context for the authentication assertion and
    // carries out the actual repository work.
    private final ConanHandler conanHandler;
    // Used only by the six endpoints that wrap their handler call in a lambda; the snapshot,
    // upload-URL and removal endpoints bypass it.
    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;

    // @Nonnull is declarative only; the constructor stores both references without checking them,
    // so a null would only surface at the first request that uses it.
    public ConanSubResource(@Nonnull ConanHandler conanHandler, @Nonnull ConanVersionHeadersResponseDecorator versionResponseDecorator) {
        this.conanHandler = conanHandler;
        this.versionResponseDecorator = versionResponseDecorator;
    }

    // A request without q passes a null value through to the handler unchanged. This path has no
    // template variables, so it cannot collide with the four-segment routes below.
    @GET @Produces(MediaType.APPLICATION_JSON) @Path("search") @ActivityDetails(group = "search")
    public Response search(final @QueryParam("q") String value) {
        // Runs before the handler call here and in every other endpoint; if it throws, the handler
        // is never reached.
        assertForceAuthenticationEnabled(conanHandler.getContext());
        // The lambda defers conanHandler.search, so the decorator controls when it runs and builds
        // the returned Response around its result.
        return versionResponseDecorator.handle(() -> conanHandler.search(value));
    }

    // Each segment pattern ".+" also matches '/', so a request such as a/b/c/d/search would also
    // fit the plain four-segment GET. JAX-RS ranks templates with more literal characters first,
    // so this template with the "/search" suffix wins.
    @GET @Produces(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/search") @ActivityDetails(group = "search")
    public Response searchPackages(@PathParam("package") String packageName, @PathParam("version") String version,
                                   @PathParam("user") String user, @PathParam("channel") String channel,
                                   final @QueryParam("q") String value) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        return versionResponseDecorator.handle(() -> conanHandler.searchPackages(packageName, version, user, channel, value));
    }

    @GET @Produces(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/digest") @ActivityDetails(group = "pkg_info")
    public Response getRecipeManifest(@PathParam("package") String packageName, @PathParam("version") String version,
                                      @PathParam("user") String user, @PathParam("channel") String channel) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        return versionResponseDecorator.handle(() -> conanHandler.getRecipeManifest(packageName, version, user, channel));
    }

    // The recipe digest template could also match a/b/c/d/packages/x/digest by taking
    // "d/packages/x" as the channel. This template has more literal characters, so JAX-RS routes
    // such requests here instead.
    @GET @Produces(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/packages/{id: .+}/digest") @ActivityDetails(group = "pkg_info")
    public Response getBinaryManifest(@PathParam("package") String packageName, @PathParam("version") String version,
                                      @PathParam("user") String user, @PathParam("channel") String channel,
                                      @PathParam("id") String id) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        return versionResponseDecorator.handle(() -> conanHandler.getBinaryManifest(packageName, version, user, channel, id));
    }

    // Same template as removeRecipe; the HTTP method alone separates reading a recipe snapshot
    // from deleting the recipe.
    @GET @Produces(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}") @ActivityDetails(group = "pkg_info")
    public Response getRecipeSnapshot(@PathParam("package") String packageName, @PathParam("version") String version,
                                      @PathParam("user") String user, @PathParam("channel") String channel) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        // Returned without the decorator, so whatever Response the handler builds goes out as is.
        return conanHandler.getRecipeSnapshot(packageName, version, user, channel);
    }

    @GET @Produces(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/packages/{id: .+}") @ActivityDetails(group = "pkg_info")
    public Response getBinarySnapshot(@PathParam("package") String packageName, @PathParam("version") String version,
                                      @PathParam("user") String user, @PathParam("channel") String channel,
                                      @PathParam("id") String id) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        return conanHandler.getBinarySnapshot(packageName, version, user, channel, id);
    }

    @GET @Produces(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/download_urls") @ActivityDetails(group = "pkg_ver_info")
    public Response getRecipeDownloadUrls(@PathParam("package") String packageName,
                                          @PathParam("version") String version, @PathParam("user") String user,
                                          @PathParam("channel") String channel) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        return versionResponseDecorator.handle(() -> conanHandler.getRecipeDownloadUrls(packageName, version, user, channel));
    }

    @GET @Produces(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/packages/{id: .+}/download_urls") @ActivityDetails(group = "pkg_ver_info")
    public Response getBinaryDownloadUrls(@PathParam("package") String packageName,
                                          @PathParam("version") String version, @PathParam("user") String user,
                                          @PathParam("channel") String channel, @PathParam("id") String id) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        return versionResponseDecorator.handle(() -> conanHandler.getBinaryDownloadUrls(packageName, version, user, channel, id));
    }

    // The JSON body binds to filesizes because it is the only parameter without a JAX-RS
    // annotation; its first position in the signature plays no part in binding.
    @POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/upload_urls") @ActivityDetails(group = "upload")
    public Response getRecipeUploadUrls(Map<String, Long> filesizes, @PathParam("package") String packageName,
                                        @PathParam("version") String version, @PathParam("user") String user,
                                        @PathParam("channel") String channel) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        // The handler takes the coordinates first and filesizes last, the reverse of this method's
        // own parameter order; keep both in step when changing either signature.
        return conanHandler.getRecipeUploadUrls(packageName, version, user, channel, filesizes);
    }

    // Uses the same literal "packages" segment and suffix ranking as the binary digest route to
    // stay apart from the recipe upload_urls template.
    @POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/packages/{id: .+}/upload_urls") @ActivityDetails(group = "upload")
    public Response getBinaryUploadUrls(Map<String, Long> filesizes, @PathParam("package") String packageName,
                                        @PathParam("version") String version, @PathParam("user") String user,
                                        @PathParam("channel") String channel, @PathParam("id") String id) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        return conanHandler.getBinaryUploadUrls(packageName, version, user, channel, id, filesizes);
    }

    // Takes no body; the whole recipe is identified only by the four path segments, and the
    // handler's Response is returned undecorated.
    @DELETE
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}") @ActivityDetails(group = "delete")
    public Response removeRecipe(@PathParam("package") String packageName, @PathParam("version") String version,
                                 @PathParam("user") String user, @PathParam("channel") String channel) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        return conanHandler.removeRecipe(packageName, version, user, channel);
    }

    // Deleting selected packages uses POST with a JSON body mapping string keys to lists of
    // strings, unlike removeRecipe, which uses DELETE.
    @POST @Consumes(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/packages/delete") @ActivityDetails(group = "delete")
    public Response removePackages(Map<String, List<String>> packageIds, @PathParam("package") String packageName,
                                   @PathParam("version") String version, @PathParam("user") String user,
                                   @PathParam("channel") String channel) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        // Unlike the upload endpoints, the removal calls pass the body map first, matching this
        // method's own parameter order.
        return conanHandler.removePackages(packageIds, packageName, version, user, channel);
    }

    @POST @Consumes(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/remove_files") @ActivityDetails(group = "delete")
    public Response removeRecipeFiles(Map<String, List<String>> files, @PathParam("package") String packageName,
                                      @PathParam("version") String version, @PathParam("user") String user,
                                      @PathParam("channel") String channel) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        return conanHandler.removeRecipeFiles(files, packageName, version, user, channel);
    }

    // The extra literal "packages" segment ranks this template above the recipe remove_files
    // route, which would otherwise absorb "packages/{id}" into the channel segment.
    @POST @Consumes(MediaType.APPLICATION_JSON)
    @Path("{package: .+}/{version: .+}/{user: .+}/{channel: .+}/packages/{id: .+}/remove_files") @ActivityDetails(group = "delete")
    public Response removePackageFiles(Map<String, List<String>> files, @PathParam("package") String packageName,
                                       @PathParam("version") String version, @PathParam("user") String user,
                                       @PathParam("channel") String channel, @PathParam("id") String id) {
        assertForceAuthenticationEnabled(conanHandler.getContext());
        // The package id goes last, after the coordinates, so the file map and the id sit at
        // opposite ends of the handler call.
        return conanHandler.removePackageFiles(files, packageName, version, user, channel, id);
    }
}
