package org.talleto.host.pypi;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.jalrenor.repomd.pypi.rest.PypiRequestContext;
import org.jalrenor.repomd.pypi.rest.PypiSubResource;
import org.jalrenor.repomd.pypi.rest.handler.PypiLocalRepoHandler;
import org.talleto.host.HostCall;
import org.talleto.host.RepoView;

/**
 * Server stand-in: mounts the PyPI API (simple index, upload form, XML-RPC search) at
 * /api/pypi/{repoKey}, served from the local repository.
 */
@Path("pypi")
public class PypiRoot {

    @Path("{repoKey}")
    public PypiSubResource repo(@PathParam("repoKey") String repoKey, @Context HttpServletRequest request,
            @Context HttpHeaders headers) {
        RepoView<PypiHostContext> repo = HostCall.of(request).repo(repoKey);
        return new PypiSubResource(repo, new PypiLocalRepoHandler(), new PypiRequestContext(request, headers));
    }
}
