package org.talleto.host.vagrant;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.jalrenor.repomd.vagrant.RepoBoxModelProvider;
import org.jalrenor.repomd.vagrant.rest.VagrantSubResource;
import org.talleto.host.HostCall;
import org.talleto.host.HostFormat;
import org.talleto.host.RepoView;

/**
 * Server stand-in: vagrant's part in the server, the box catalogue at /api/vagrant/{repoKey}. Boxes
 * come by generic deploy with box_name, box_version and box_provider as matrix parameters.
 */
public class VagrantFormat implements HostFormat {

    @Override
    public String type() {
        return "vagrant";
    }

    @Override
    public List<Class<?>> restResources() {
        return List.of(Root.class);
    }

    @Path("vagrant")
    public static class Root {

        @Path("{repoKey}")
        public VagrantSubResource repo(@PathParam("repoKey") String repoKey, @Context HttpServletRequest request) {
            HostCall call = HostCall.of(request);
            RepoView<?> repo = call.repo(repoKey);
            RepoBoxModelProvider provider = new RepoBoxModelProvider(repo, call.baseUrl() + "/" + repoKey + "/");
            return new VagrantSubResource(provider, provider);
        }
    }
}
