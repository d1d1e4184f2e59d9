/*
 * Exposes a JAX-RS REST API for Conan recipes and packages, addressed by name, version, user and
 * channel, and optionally by recipe revision, package id, package revision and file path. Every
 * endpoint first calls ConanUtils.assertForceAuthenticationEnabled with the handler's context. It
 * then copies its path parameters into a new ConanPackageModel and delegates to the single
 * ConanV2RepoHandler it holds. Download, upload, existence and delete calls return the handler's
 * Response as is. JSON lookups are wrapped in a 200 response, and some of them map a null handler
 * result to ConanUtils.buildNotFoundResponse.
 */
package org.jalrenor.repomd.conan.v2.rest;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.talleto.activity.ActivityDetails;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.v2.model.ConanFileList;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2RepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;

import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.CHANNEL;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.FILES;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.LATEST;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.PACKAGES;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.PACKAGE_FILE_PATH;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.PACKAGE_ID;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.PACKAGE_NAME;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.P_REV;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.REVISIONS;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.R_REV;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.SEARCH;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.USER;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.VERSION;

/**
 * Holds no per-request state; each call builds its own ConanPackageModel, so concurrent requests
 * share only the handler.
 */
public class ConanV2Resource {
    /**
     * The only collaborator, used by every endpoint both for the context given to the
     * authentication check and for the repository operation; the constructor stores it without a
     * null check.
     */
    private final ConanV2RepoHandler handler;

    public ConanV2Resource(ConanV2RepoHandler handler) {
        this.handler = handler;
    }

    /**
     * Lists the files of one package at a fully pinned revision, e.g. GET
     * lib/1.0/demo/stable/revisions/r1/packages/p1/revisions/pr1/files. Each template piece comes
     * from a constant, so renaming a constant's value renames the URL segment and its binding
     * together.
     */
    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" +
            R_REV + "}/" + PACKAGES + "/{" + PACKAGE_ID + "}/" + REVISIONS + "/{" + P_REV + "}/" + FILES)
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "pkg_ver_info")
    public Response getPackageFileListAccordingToFullRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                              @PathParam(VERSION) String version,
                                                              @PathParam(USER) String username,
                                                              @PathParam(CHANNEL) String channel,
                                                              @PathParam(R_REV) String rRev,
                                                              @PathParam(PACKAGE_ID) String packageId,
                                                              @PathParam(P_REV) String pRev) {

        // Runs before the model is built or the handler is used, and its return value is
        // discarded, so it can stop the request only by throwing.
        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        // The segment bound as username goes into the builder's user field; packageFilePath stays
        // unset because the whole list is requested.
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev)
                .build();

        ConanFileList packageFileList = handler.getPackageFileList(packageModel);

        // Only a null result becomes not-found; a non-null list whose map is empty is still sent
        // with status 200.
        if (packageFileList == null) {
            return ConanUtils.buildNotFoundResponse();
        }

        // Jackson serializes the list through its Lombok getter, so only files appears;
        // isFileListEmpty is left out by @JsonIgnore.
        return Response.ok(packageFileList).build();
    }

    /**
     * Downloads one file of a pinned package revision. The ': .+' regex lets packageFilePath span
     * slashes: .../files/sub/dir/conan_package.tgz binds 'sub/dir/conan_package.tgz', where the
     * default single-segment pattern would fail to match.
     */
    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + PACKAGES + "/{" +
            PACKAGE_ID + "}/" + REVISIONS + "/{" + P_REV + "}/" + FILES + "/{" + PACKAGE_FILE_PATH + ": .+}")
    @ActivityDetails(group = "download")
    public Response getPackageFileAccordingToFullRevision(
            @PathParam(PACKAGE_NAME) String packageName,
            @PathParam(VERSION) String version,
            @PathParam(USER) String username,
            @PathParam(CHANNEL) String channel,
            @PathParam(R_REV) String rRev,
            @PathParam(PACKAGE_ID) String packageId,
            @PathParam(P_REV) String pRev,
            @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev)
                .packageFilePath(packageFilePath)
                .build();

        // The handler builds the entire Response, so status and body for a missing file are
        // decided there; nothing here maps absence to not-found.
        return handler.getPackageFile(packageModel);
    }

    /**
     * HEAD twin of the download route with an identical template; JAX-RS picks between them by
     * HTTP method alone.
     */
    @HEAD
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + PACKAGES + "/{" +
            PACKAGE_ID + "}/" + REVISIONS + "/{" + P_REV + "}/" + FILES + "/{" + PACKAGE_FILE_PATH + ": .+}")
    @ActivityDetails(group = "download")
    public Response isPackageFileExistsAccordingToFullRevision(
            @PathParam(PACKAGE_NAME) String packageName,
            @PathParam(VERSION) String version,
            @PathParam(USER) String username,
            @PathParam(CHANNEL) String channel,
            @PathParam(R_REV) String rRev,
            @PathParam(PACKAGE_ID) String packageId,
            @PathParam(P_REV) String pRev,
            @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev)
                .packageFilePath(packageFilePath)
                .build();

        // false selects the package-file case of isFileExists; the recipe-file HEAD route passes
        // true with no packageId or pRev set.
        return handler.isFileExists(packageModel, false);
    }

    @PUT
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + PACKAGES + "/{" +
            PACKAGE_ID + "}/" + REVISIONS + "/{" + P_REV + "}/" + FILES + "/{" + PACKAGE_FILE_PATH + ": .+}")
    @Produces(MediaType.TEXT_PLAIN)
    @ActivityDetails(group = "upload")
    public Response uploadPackageFile(
            @PathParam(PACKAGE_NAME) String packageName,
            @PathParam(VERSION) String version,
            @PathParam(USER) String username,
            @PathParam(CHANNEL) String channel,
            @PathParam(R_REV) String rRev,
            @PathParam(PACKAGE_ID) String packageId,
            @PathParam(P_REV) String pRev,
            @PathParam(PACKAGE_FILE_PATH) String packageFilePath,
            InputStream stream) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev)
                .packageFilePath(packageFilePath)
                .build();

        // The stream is passed on unread and is not closed here, so the handler is where it is
        // consumed.
        return handler.uploadPackageFile(packageModel, stream);
    }

    /**
     * Recipe-level counterpart of the package file list: the template stops after
     * revisions/{rRev}/files, so the model carries only the recipe coordinates plus rRev.
     */
    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + FILES)
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "pkg_ver_info")
    public Response getRecipeFileListAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                         @PathParam(VERSION) String version,
                                                         @PathParam(USER) String username,
                                                         @PathParam(CHANNEL) String channel,
                                                         @PathParam(R_REV) String rRev) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .build();

        ConanFileList recipeFileList = handler.getRecipeFileList(packageModel);
        // Same rule as the package list: null means not-found, and an empty list is still returned
        // with 200.
        if (recipeFileList == null) {
            return ConanUtils.buildNotFoundResponse();
        }
        return Response.ok(recipeFileList).build();
    }

    /**
     * HEAD check for a recipe file, with the same greedy file-path regex as the package routes.
     */
    @HEAD
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + FILES + "/{" + PACKAGE_FILE_PATH + ": .+}")
    @ActivityDetails(group = "download")
    public Response isRecipeFileExistsAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                          @PathParam(VERSION) String version,
                                                          @PathParam(USER) String username,
                                                          @PathParam(CHANNEL) String channel,
                                                          @PathParam(R_REV) String rRev,
                                                          @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageFilePath(packageFilePath)
                .build();

        // true marks the model as naming a recipe file rather than a package file.
        return handler.isFileExists(packageModel, true);
    }

    /**
     * Recipe file download; it shares its template with the HEAD route above and the PUT route
     * below, and is told apart from them only by HTTP method.
     */
    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + FILES + "/{" + PACKAGE_FILE_PATH + ": .+}")
    @ActivityDetails(group = "download")
    public Response getRecipeFileAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                     @PathParam(VERSION) String version,
                                                     @PathParam(USER) String username,
                                                     @PathParam(CHANNEL) String channel,
                                                     @PathParam(R_REV) String rRev,
                                                     @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {
        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageFilePath(packageFilePath)
                .build();

        return handler.getRecipeFile(packageModel);
    }

    @PUT
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + FILES + "/{" + PACKAGE_FILE_PATH + ": .+}")
    @ActivityDetails(group = "upload")
    public Response uploadRecipeFile(@PathParam(PACKAGE_NAME) String packageName,
                                     @PathParam(VERSION) String version,
                                     @PathParam(USER) String username,
                                     @PathParam(CHANNEL) String channel,
                                     @PathParam(R_REV) String rRev,
                                     @PathParam(PACKAGE_FILE_PATH) String packageFilePath,
                                     InputStream stream) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageFilePath(packageFilePath)
                .build();

        // As with package uploads, the body stream is handed over unread.
        return handler.uploadRecipeFile(packageModel, stream);
    }

    /**
     * Deletes one recipe revision; the model includes rRev.
     */
    @DELETE
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}")
    @ActivityDetails(group = "delete")
    public Response removeRecipeAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                    @PathParam(VERSION) String version,
                                                    @PathParam(USER) String username,
                                                    @PathParam(CHANNEL) String channel,
                                                    @PathParam(R_REV) String rRev) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .build();

        return handler.removeRecipe(packageModel);
    }

    /**
     * Calls the same handler method as the revision delete, but the template ends at channel, so
     * rRev is never set on this model; that missing field is the only difference the handler
     * receives.
     */
    @DELETE
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}")
    @ActivityDetails(group = "delete")
    public Response removeRecipeAccordingToLatest(@PathParam(PACKAGE_NAME) String packageName,
                                                  @PathParam(VERSION) String version,
                                                  @PathParam(USER) String username,
                                                  @PathParam(CHANNEL) String channel) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());
        // Unlike the other endpoints there is no blank line here; the order is still check first,
        // then build the model.
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .build();

        return handler.removeRecipe(packageModel);
    }

    /**
     * Deletes one package revision; every coordinate except packageFilePath is set.
     */
    @DELETE
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + PACKAGES + "/{" +
            PACKAGE_ID + "}/" + REVISIONS + "/{" + P_REV + "}")
    @ActivityDetails(group = "delete")
    public Response removePackageAccordingToFullRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                         @PathParam(VERSION) String version,
                                                         @PathParam(USER) String username,
                                                         @PathParam(CHANNEL) String channel,
                                                         @PathParam(R_REV) String rRev,
                                                         @PathParam(PACKAGE_ID) String packageId,
                                                         @PathParam(P_REV) String pRev) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev)
                .build();

        return handler.removePackage(packageModel);
    }

    /**
     * The path ends in /packages with no package id, so the model holds only the recipe
     * coordinates plus rRev when it is handed to removeAllPackages.
     */
    @DELETE
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + PACKAGES)
    @ActivityDetails(group = "delete")
    public Response removeAllPackagesAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                         @PathParam(VERSION) String version,
                                                         @PathParam(USER) String username,
                                                         @PathParam(CHANNEL) String channel,
                                                         @PathParam(R_REV) String rRev) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .build();

        return handler.removeAllPackages(packageModel);
    }

    @GET
    @Path(SEARCH)
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "search")
    public Response search(@QueryParam("q") String query) {
        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());
        // Whatever search returns becomes the 200 body; no not-found mapping happens for an empty
        // or null result.
        return Response.ok().entity(handler.search(query)).build();
    }

    /**
     * Package search inside one recipe revision. This route and the next one both call
     * searchPackages and differ only in whether rRev is set on the model.
     */
    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + SEARCH)
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "search")
    public Response searchPackagesAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                      @PathParam(VERSION) String version,
                                                      @PathParam(USER) String username,
                                                      @PathParam(CHANNEL) String channel,
                                                      @PathParam(R_REV) String rRev,
                                                      @QueryParam("q") String query) {
        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .build();

        return Response.ok().entity(handler.searchPackages(packageModel, query)).build();
    }

    /**
     * Five-segment route ending in the literal 'search'. The sibling routes put 'revisions' or
     * 'latest' in that position, so a request matches only the route whose literal it carries.
     */
    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + SEARCH)
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "search")
    public Response searchPackagesAccordingToHeader(@PathParam(PACKAGE_NAME) String packageName,
                                                    @PathParam(VERSION) String version,
                                                    @PathParam(USER) String username,
                                                    @PathParam(CHANNEL) String channel,
                                                    @QueryParam("q") String query) {
        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .build();

        return Response.ok().entity(handler.searchPackages(packageModel, query)).build();
    }

    /**
     * Lists recipe revisions. When the handler keeps the list's default TreeSet, the JSON array
     * follows ConanRevision ordering: newest time first, with entries lacking a time last.
     */
    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS)
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "pkg_info")
    public Response getAllRecipeRevisions(@PathParam(PACKAGE_NAME) String packageName,
                                          @PathParam(VERSION) String version,
                                          @PathParam(USER) String username,
                                          @PathParam(CHANNEL) String channel) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .build();
        ConanRevisionsList conanRevisionsList = handler.getRevisions(packageModel);

        // There is no null check here, unlike the file-list endpoints. The list goes to
        // assertNotFoundForEmptyRevisions exactly as returned, null included, and its result is
        // discarded, so it can block the 200 only by throwing.
        ConanUtils.assertNotFoundForEmptyRevisions(conanRevisionsList);

        return Response.ok().entity(conanRevisionsList).build();
    }

    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + PACKAGES + "/{" + PACKAGE_ID + "}/" + REVISIONS)
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "pkg_info")
    public Response getAllPackageRevisions(@PathParam(PACKAGE_NAME) String packageName,
                                           @PathParam(VERSION) String version,
                                           @PathParam(USER) String username,
                                           @PathParam(CHANNEL) String channel,
                                           @PathParam(R_REV) String rRev,
                                           @PathParam(PACKAGE_ID) String packageId) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        // The model is scoped to one package id within one recipe revision, with no pRev, since
        // all of that package's revisions are requested.
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .build();

        ConanRevisionsList conanRevisionsList = handler.getPackageRevisions(packageModel);

        // Same empty-revisions check as the recipe revisions endpoint.
        ConanUtils.assertNotFoundForEmptyRevisions(conanRevisionsList);

        return Response.ok().entity(conanRevisionsList).build();
    }

    /**
     * 'latest' takes the place of 'revisions'. A null revision becomes not-found; otherwise the
     * single ConanRevision is the body, serialized through its getters as revision and time.
     */
    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + LATEST)
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "pkg_info")
    public Response getRecipeLatestRevision(@PathParam(PACKAGE_NAME) String packageName,
                                            @PathParam(VERSION) String version,
                                            @PathParam(USER) String username,
                                            @PathParam(CHANNEL) String channel) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .build();

        // The handler decides what counts as latest; nothing here sorts or compares revisions.
        ConanRevision recipeLatestRevision = handler.getRecipeLatestRevision(packageModel);
        if (recipeLatestRevision == null) {
            return ConanUtils.buildNotFoundResponse();
        }

        return Response.ok().entity(recipeLatestRevision).build();
    }

    /**
     * Latest revision of one package id within a given recipe revision; it follows the same
     * null-to-not-found pattern as the recipe version.
     */
    @GET
    @Path("{" + PACKAGE_NAME + "}/{" + VERSION + "}/{" + USER + "}/{" + CHANNEL + "}/" + REVISIONS + "/{" + R_REV + "}/" + PACKAGES + "/{" +
            PACKAGE_ID + "}/" + LATEST)
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "pkg_info")
    public Response getPackageLatestRevision(@PathParam(PACKAGE_NAME) String packageName,
                                             @PathParam(VERSION) String version,
                                             @PathParam(USER) String username,
                                             @PathParam(CHANNEL) String channel,
                                             @PathParam(R_REV) String rRev,
                                             @PathParam(PACKAGE_ID) String packageId) {

        ConanUtils.assertForceAuthenticationEnabled(handler.getContext());

        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .build();

        // A null result means the handler found no revision for this package; any other value is
        // returned without further checks.
        ConanRevision packageLatestRevision = handler.getPackageLatestRevision(packageModel);
        if (packageLatestRevision == null) {
            return ConanUtils.buildNotFoundResponse();
        }

        return Response.ok().entity(packageLatestRevision).build();
    }

}
