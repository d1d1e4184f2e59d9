/*
 * Exposes three read-only Puppet v3 endpoints (module search, release listing and file download)
 * and forwards each call to a PuppetRepoHandler. Before delegating it normalizes the request: it
 * rejects a missing module name with a 400, turns "/" into "-" in the name, and clamps negative
 * paging values. Whatever the handler returns is sent back as the response. The handler decides
 * how modules and releases are found, paged and downloaded.
 */
package org.jalrenor.repomd.puppet.rest;

import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.FILENAME;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.LIMIT;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.MODULE;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.MODULE_GROUPS;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.OFFSET;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.QUERY;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.puppet.rest.handler.PuppetRepoHandler;

/**
 * REST sub-resource serving the Puppet v3 API.
 */
public class PuppetSubResource {
    private final PuppetRepoHandler handler;

    public PuppetSubResource(@Nonnull PuppetRepoHandler handler) {
        this.handler = Objects.requireNonNull(handler, "handler is required");
    }

    @GET
    @Path("v3/modules")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getModulesInfo(@QueryParam(QUERY) String query,
                                   @QueryParam(MODULE_GROUPS) String moduleGroups,
                                   @QueryParam(LIMIT) int limit,
                                   @QueryParam(OFFSET) int offset) {
        return handler.getModules(normalizeModule(query, QUERY), moduleGroups,
                normalizeLimit(limit), normalizeOffset(offset));
    }

    @GET
    @Path("v3/releases")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReleasesInfo(@QueryParam(MODULE) String module,
                                    @QueryParam(MODULE_GROUPS) String moduleGroups,
                                    @QueryParam(LIMIT) int limit,
                                    @QueryParam(OFFSET) int offset) {
        return handler.getReleases(normalizeModule(module, MODULE), moduleGroups,
                normalizeLimit(limit), normalizeOffset(offset));
    }

    @GET
    @Path("v3/files/{filename}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    public Response downloadFile(@PathParam(FILENAME) String filename) {
        return handler.download(filename);
    }

    /**
     * A negative limit becomes 1, while 0 is kept so the handler can apply its own default; for
     * example, -5 becomes 1 and 0 stays 0.
     */
    private int normalizeLimit(int limit) {
        return limit < 0 ? 1 : limit;
    }

    private int normalizeOffset(int offset) {
        return offset < 0 ? 0 : offset;
    }

    /**
     * paramName is used only in the error text, so the 400 body tells the client which parameter
     * it left out.
     */
    private String normalizeModule(String module, String paramName) {
        if (module == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorResponseModel("'" + paramName + "' query parameter is required"))
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build());
        }
        // Accepts the "owner/name" form by mapping it to the dash form, so "owner/name" becomes
        // "owner-name"; every slash is replaced, not just the first.
        return module.contains("/") ? module.replace("/", "-") : module;
    }
}
