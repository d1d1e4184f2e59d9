package org.jalrenor.repomd.nuget.rest;

import com.sun.jersey.multipart.FormDataMultiPart;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.nuget.rest.handler.NuGetRepoHandler;

/**
 * REST sub-resource serving the NuGet v2 API: push, delete, download and the OData feeds, each
 * feed also in its /$count form.
 */
public class NuGetSubResource {
    private final NuGetRepoHandler handler;

    public NuGetSubResource(@Nonnull NuGetRepoHandler handler) {
        this.handler = Objects.requireNonNull(handler, "handler is required");
    }

    /**
     * The package comes in the multipart field "package"; it is stored at the repository root.
     */
    @PUT
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response publish(FormDataMultiPart content) {
        return handler.publish("", content);
    }

    @DELETE
    @Path("{id}/{version}")
    public Response delete(@PathParam("id") String id, @PathParam("version") String version) {
        return handler.delete(id, version);
    }

    @GET
    @Path("Download/{id}/{version}")
    public Response download(@PathParam("id") String id, @PathParam("version") String version) {
        return handler.download(id, version);
    }

    @GET
    @Path("Search()")
    public Response search() {
        return handler.search();
    }

    @GET
    @Path("Search()/$count")
    public Response searchCount() {
        return handler.searchCount();
    }

    @GET
    @Path("FindPackagesById()")
    public Response findPackagesById() {
        return handler.findPackagesById();
    }

    @GET
    @Path("FindPackagesById()/$count")
    public Response findPackagesByIdCount() {
        return handler.findPackagesByIdCount();
    }

    /**
     * NuGet 3 drops the parentheses when it sends no $filter, $orderby or $top.
     */
    @GET
    @Path("Packages()")
    public Response packages() {
        return handler.packages();
    }

    @GET
    @Path("Packages")
    public Response packagesWithoutParentheses() {
        return handler.packages();
    }

    @GET
    @Path("Packages()/$count")
    public Response packagesCount() {
        return handler.packagesCount();
    }

    @GET
    @Path("Packages/$count")
    public Response packagesCountWithoutParentheses() {
        return handler.packagesCount();
    }

    /**
     * The key is the one of the entry's id, e.g. Id='Foo',Version='1.2.0'.
     */
    @GET
    @Path("Packages({key})")
    public Response packageEntry(@PathParam("key") String key) {
        return handler.packageEntry(key);
    }

    @GET
    @Path("GetUpdates()")
    public Response updates() {
        return handler.updates();
    }

    @GET
    @Path("GetUpdates()/$count")
    public Response updatesCount() {
        return handler.updatesCount();
    }
}
