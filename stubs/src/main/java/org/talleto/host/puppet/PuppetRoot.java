package org.talleto.host.puppet;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.jalrenor.repomd.puppet.rest.PuppetRequestContext;
import org.jalrenor.repomd.puppet.rest.PuppetSubResource;
import org.jalrenor.repomd.puppet.rest.handler.PuppetLocalRepoHandler;
import org.talleto.host.HostCall;
import org.talleto.host.RepoView;

/**
 * Server stand-in: mounts the Puppet Forge v3 API at /api/puppet/{repoKey}, served from the local
 * repository.
 */
@Path("puppet")
public class PuppetRoot {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Path("{repoKey}")
    public PuppetSubResource repo(@PathParam("repoKey") String repoKey, @Context HttpServletRequest request,
            @Context HttpHeaders headers) {
        RepoView<PuppetHostContext> repo = HostCall.of(request).repo(repoKey);
        return new PuppetSubResource(new PuppetLocalRepoHandler((RepoView) repo, new PuppetRequestContext(headers)));
    }
}
