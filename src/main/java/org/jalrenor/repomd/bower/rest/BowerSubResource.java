/*
 * Root JAX-RS resource for a Bower repo. It hands "packages" and "binaries" to subresource
 * locators, which share this instance's repo, handler and request context. It also maps git refs,
 * tag and branch downloads, and archive file downloads onto BowerRepoHandler methods. A bare GET
 * returns 200 with an empty body.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BowerSubResource {
    private static final Logger log = LoggerFactory.getLogger(BowerSubResource.class);
    private final Repo<BowerWorkContext> repo;
    private final BowerRepoHandler handler;
    private BowerRequestContext context;

    public BowerSubResource(Repo<BowerWorkContext> repo, BowerRepoHandler handler, BowerRequestContext context) {
        this.repo = repo;
        this.handler = handler;
        this.context = context;
    }

    /**
     * This locator has no HTTP method annotation, so JAX-RS keeps matching the rest of the path
     * against the returned object.
     */
    @Path("packages")
    public BowerRegistrySubResource handlePackages() {
        return new BowerRegistrySubResource(repo, handler, context);
    }

    @Path("binaries")
    public BowerBinariesProviderSubResource handleBinaries() {
        return new BowerBinariesProviderSubResource(repo, handler, context);
    }

    @GET
    @Path("refs/{gitOrg}/{gitRepo}")
    public Response getRefs(@PathParam("gitOrg") String gitOrg,
                            @PathParam("gitRepo") String gitRepo) {
        return handler.gitRefs(repo, gitOrg, gitRepo);
    }

    /**
     * The ".+" pattern lets the tag contain slashes. For example,
     * downloadTag/acme/widget/release/1.0 gives tagName "release/1.0".
     */
    @GET
    @Path("downloadTag/{gitOrg}/{gitRepo}/{tagName: .+}")
    public Response downloadTag(@PathParam("gitOrg") String gitOrg,
                                @PathParam("gitRepo") String gitRepo,
                                @PathParam("tagName") String tagName) {
        return handler.downloadTag(repo, context.httpHeaders, gitOrg, gitRepo, tagName);
    }

    /**
     * The template variable is called tagName but is bound to branchName. Like tags, branch names
     * may contain slashes.
     */
    @GET
    @Path("downloadBranch/{gitOrg}/{gitRepo}/{tagName: .+}")
    public Response downloadBranch(@PathParam("gitOrg") String gitOrg,
                                @PathParam("gitRepo") String gitRepo,
                                @PathParam("tagName") String branchName) {
        return handler.downloadBranch(repo, context.httpHeaders, gitOrg, gitRepo, branchName);
    }

    /**
     * Only paths ending in tar.gz, tgz, zip or git.refs match, for example "acme/widget-1.0.tgz".
     * The whole remaining path, slashes included, becomes filePath.
     */
    @GET
    @Path("{filePath: .+(tar\\.gz|tgz|zip|git\\.refs)}")
    public Response download(@PathParam("filePath") String filePath) {
        return handler.download(repo, filePath, context);
    }

    /**
     * Answers a GET on the resource root with an empty 200, regardless of repo contents.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        return Response.ok().build();
    }
}
