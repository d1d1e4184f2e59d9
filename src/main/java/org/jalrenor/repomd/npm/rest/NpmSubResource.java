/*
 * Exposes an npm registry's HTTP endpoints over JAX-RS and hands nearly every request to the
 * NpmRepoHandler, together with the repository and per-request context given to the constructor.
 * Each resource method maps one npm client URL shape to one handler call. Only the repository root
 * and the revision-based package update answer directly, without the handler. Several path
 * templates overlap, so JAX-RS matching decides which method serves a URL, and templates with
 * literal segments such as "latest" or "-/all" win over bare {name} templates.
 */
package org.jalrenor.repomd.npm.rest;

import static org.jalrenor.repomd.npm.rest.NpmSubResourceConstants.FILENAME;
import static org.jalrenor.repomd.npm.rest.NpmSubResourceConstants.PACKAGE_NAME;
import static org.jalrenor.repomd.npm.rest.NpmSubResourceConstants.PACKAGE_VERSION;
import static org.jalrenor.repomd.npm.rest.NpmSubResourceConstants.REV;
import static org.jalrenor.repomd.npm.rest.NpmSubResourceConstants.START_KEY;
import static org.jalrenor.repomd.npm.rest.NpmSubResourceConstants.TAG_NAME;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.rest.handler.NpmRepoHandler;

public class NpmSubResource {

    private final Repo<NpmWorkContext> repo;
    private final NpmRepoHandler handler;
    private final NpmRequestContext context;

    public NpmSubResource(Repo<NpmWorkContext> repo, NpmRepoHandler handler, NpmRequestContext context) {
        this.repo = repo;
        this.handler = handler;
        this.context = context;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        // Answers 200 with no body, whatever the repository holds.
        return Response.ok().build();
    }

    @GET
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response packageInfo(@PathParam(PACKAGE_NAME) String name) {
        return handler.getPackageMetadata(repo, name, context);
    }

    @GET
    @Path("{name}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response packageVersion(
            @PathParam(PACKAGE_NAME) String name, @PathParam(PACKAGE_VERSION) String version) {
        return handler.getVersionMetadata(repo, name, version, context);
    }

    @GET
    @Path("{name}/latest")
    @Produces(MediaType.APPLICATION_JSON)
    public Response latestPackage(@PathParam(PACKAGE_NAME) String name) {
        // Sends the literal version "latest" to the same handler call as packageVersion. JAX-RS
        // prefers this template over {name}/{version} because it has more literal characters.
        return handler.getVersionMetadata(repo, name, "latest", context);
    }

    @GET
    @Path("{filename: .+}.tgz")
    public Response download(@PathParam(FILENAME) String filename) {
        // The regex lets the captured name span slashes, and the literal .tgz suffix is not part
        // of the capture, so it is added back. For "pkg-1.0.0.tgz" the capture is "pkg-1.0.0" and
        // the handler gets "pkg-1.0.0.tgz".
        return handler.download(repo, filename + ".tgz", context);
    }

    @GET
    @Path("{filename: .+}.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response downloadJson(@PathParam(FILENAME) String filename) {
        // Uses the same suffix handling as download, but for .json files; the two templates differ
        // only in their literal ending.
        return handler.download(repo, filename + ".json", context);
    }

    @GET
    @Path("-/all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response search() {
        // Passes 0 as the start key, which is the same value searchSince receives when no startkey
        // is given.
        return handler.search(repo, 0l, context);
    }

    @GET
    @Path("-/all/since")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchSince(@QueryParam(START_KEY) long startKey) {
        // Without a startkey query parameter, JAX-RS binds the primitive long to 0, so this method
        // then behaves like search.
        return handler.search(repo, startKey, context);
    }

    @PUT
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putOrUpdatePackage(@PathParam(PACKAGE_NAME) String name) {
        // No body parameter is bound here; any request body stays in the HTTP request held by the
        // context.
        return handler.putOrUpdatePackage(repo, name, context);
    }

    @GET
    @Path("-/package/{name}/dist-tags")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTags(@PathParam(PACKAGE_NAME) String name) {
        return handler.getTags(repo, name, context);
    }

    @PUT
    @Path("-/package/{name}/dist-tags/{tag}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachTag(@PathParam(PACKAGE_NAME) String name, @PathParam(TAG_NAME) String tag) {
        // The handler reads the version to tag from the request body. In the handler's parameter
        // order, the tag comes after the context.
        return handler.attachTag(repo, name, context, tag);
    }

    @PUT
    @Path("{name}/-rev/{rev}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatePackage(@PathParam(PACKAGE_NAME) String name, @PathParam(REV) String rev) {
        // The revision is ignored; the update is only acknowledged.
        return Response.ok("{\"ok\": \"updated package\"}").build();
    }

    @DELETE
    @Path("-/package/{name}/dist-tags/{tag}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response detachTag(@PathParam(PACKAGE_NAME) String name, @PathParam(TAG_NAME) String tag) {
        // Removing a tag reads no request body; only the name and tag from the path are used.
        return handler.detachTag(repo, name, context, tag);
    }


    /**
     * The name may be scoped ("@scope/name"), and the filename then holds the scope too
     * ("@scope/name-1.0.0.tgz"), as the tarball URL gives it. The rev is bound but never sent to
     * the handler.
     */
    @DELETE
    @Path("{name: (?:@[^/]+/)?[^/]+}/-/{filename: .+}/-rev/{rev}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteVersion(@PathParam(PACKAGE_NAME) String name,
                                  @PathParam(FILENAME) String filename,
                                  @PathParam(REV) String rev) {
        return handler.deleteVersion(repo, name, filename, context);
    }


    @DELETE
    @Path("{name}/-rev/{rev}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deletePackage(@PathParam(PACKAGE_NAME) String name, @PathParam(REV) String rev) {
        // Removes the whole package and does not pass the bound rev on. This template has no "/-/"
        // filename part, so version deletions are served by deleteVersion.
        return handler.deletePackage(repo, name, context);
    }
}
