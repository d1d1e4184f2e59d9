package org.talleto.host.docker;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.jalrenor.repomd.docker.rest.DockerSubResource;
import org.talleto.host.HostCall;
import org.talleto.host.RepoView;

/**
 * Server stand-in: mounts the docker registry v1 API at /api/docker/{repoKey}/v1.
 */
@Path("docker")
public class DockerRoot {

    @Path("{repoKey}/v1")
    public DockerSubResource repo(@PathParam("repoKey") String repoKey, @Context HttpServletRequest request,
            @Context HttpHeaders headers) {
        RepoView<DockerHostContext> repo = HostCall.of(request).repo(repoKey);
        return new DockerSubResource((RepoView) repo, headers);
    }
}
