/*
 * JAX-RS subresource that serves a package fetch addressed by git organisation, repository and
 * version. It passes those segments, together with the repo and request context it was built with,
 * to BowerRepoHandler.gitFetchPackage.
 */
package org.jalrenor.repomd.bower.rest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.rest.handler.BowerRepoHandler;

public class BowerBinariesProviderSubResource {
    private final Repo<BowerWorkContext> repo;
    private final BowerRepoHandler handler;
    private BowerRequestContext context;

    public BowerBinariesProviderSubResource(Repo<BowerWorkContext> repo, BowerRepoHandler handler, BowerRequestContext context) {
        this.repo = repo;
        this.handler = handler;
        this.context = context;
    }

    /**
     * For GET acme/widget.git/1.2.0, gitOrg is "acme", gitRepo is "widget" and version is "1.2.0".
     * The literal ".git" never reaches gitRepo.
     */
    @GET
    @Path("{gitOrg}/{gitRepo}.git/{version}")
    public Response gitFetchPackage(@PathParam("gitOrg") String gitOrg, @PathParam("gitRepo") String gitRepo,
                                    @PathParam("version") String version) {
        return handler.gitFetchPackage(repo, gitOrg, gitRepo, version, context);
    }
}
