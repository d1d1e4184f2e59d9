package org.talleto.host.npm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.rest.NpmSubResource;
import org.jalrenor.repomd.npm.rest.handler.NpmLocalRepoHandler;
import org.talleto.host.HostCall;
import org.talleto.host.RepoView;

/**
 * Server stand-in: mounts the npm registry API at /api/npm/{repoKey}, served from the local
 * repository. Tarball URLs point back at this mount.
 */
@Path("npm")
public class NpmRoot {

    @Path("{repoKey}")
    public NpmSubResource repo(@PathParam("repoKey") String repoKey, @Context HttpServletRequest request,
            @Context HttpServletResponse response, @Context HttpHeaders headers) {
        HostCall call = HostCall.of(request);
        RepoView<NpmHostContext> repo = call.repo(repoKey);
        repo.getWorkContext().setBaseUrl(call.baseUrl() + "/api/npm");
        NpmRequestContext context = new NpmRequestContext();
        context.httpRequest = request;
        context.httpResponse = response;
        context.httpHeaders = headers;
        return new NpmSubResource((RepoView) repo, new NpmLocalRepoHandler(), context);
    }
}
