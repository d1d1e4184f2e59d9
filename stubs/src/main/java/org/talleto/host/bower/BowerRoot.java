package org.talleto.host.bower;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.jalrenor.repomd.bower.rest.BowerRequestContext;
import org.jalrenor.repomd.bower.rest.BowerSubResource;
import org.jalrenor.repomd.bower.rest.handler.BowerLocalRepoHandler;
import org.talleto.host.HostCall;
import org.talleto.host.RepoView;

/**
 * Server stand-in: mounts the bower API at /api/bower/{repoKey}, served from the local repository.
 */
@Path("bower")
public class BowerRoot {

    @Path("{repoKey}")
    public BowerSubResource repo(@PathParam("repoKey") String repoKey, @Context HttpServletRequest request,
            @Context HttpServletResponse response, @Context HttpHeaders headers) {
        RepoView<BowerHostContext> repo = HostCall.of(request).repo(repoKey);
        BowerRequestContext context = new BowerRequestContext();
        context.httpRequest = request;
        context.httpResponse = response;
        context.httpHeaders = headers;
        return new BowerSubResource((RepoView) repo, new BowerLocalRepoHandler(), context);
    }
}
