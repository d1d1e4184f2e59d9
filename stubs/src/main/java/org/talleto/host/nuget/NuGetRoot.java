package org.talleto.host.nuget;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;
import org.talleto.host.HostCall;
import org.talleto.host.RepoView;

/**
 * Server stand-in: mounts the NuGet v2 API at /api/nuget/{repoKey}, served from the local
 * repository, with the OData service's own documents. The feed's base URL is this mount as the
 * client reached it.
 */
@Path("nuget")
public class NuGetRoot {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Path("{repoKey}")
    public NuGetServiceResource repo(@PathParam("repoKey") String repoKey, @Context HttpServletRequest request,
            @Context UriInfo uriInfo, @Context HttpHeaders headers) {
        HostCall call = HostCall.of(request);
        RepoView<NuGetHostContext> repo = call.repo(repoKey);
        repo.getWorkContext().setBaseUrl(call.baseUrl() + "/api/nuget/" + repoKey);
        return new NuGetServiceResource(new NuGetLocalRepoHandler((RepoView) repo, uriInfo, headers), repo.getWorkContext());
    }
}
