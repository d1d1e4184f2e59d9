/*
 * JAX-RS subresource for registry lookups. It forwards a package info request and a search
 * request, each keyed by a name, to BowerRepoHandler using the repo it was built with.
 */
package org.jalrenor.repomd.bower.rest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.rest.handler.BowerRepoHandler;

public class BowerRegistrySubResource {
    private final Repo<BowerWorkContext> repo;
    private final BowerRepoHandler handler;
    private BowerRequestContext context;

    public BowerRegistrySubResource(Repo<BowerWorkContext> repo, BowerRepoHandler handler,
                                    BowerRequestContext context) {
        this.repo = repo;
        this.handler = handler;
        this.context = context;
    }

    /**
     * {name} matches a single path segment. "search/jquery" therefore goes to search below, while
     * a bare "search" reaches this method with name "search".
     */
    @GET
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response packageInfo(@PathParam("name") String name) {
        return handler.packageInfo(repo, name);
    }

    @GET
    @Path("search/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@PathParam("name") String name) {
        return handler.search(repo, name);
    }
}
