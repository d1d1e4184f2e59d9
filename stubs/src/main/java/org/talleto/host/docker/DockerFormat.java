package org.talleto.host.docker;

import java.util.List;

import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the docker format. Nothing runs after a deploy or delete: the registry
 * requests write their own metadata.
 */
public class DockerFormat implements HostFormat {

    @Override
    public String type() {
        return "docker";
    }

    @Override
    public List<Class<?>> restResources() {
        return List.of(DockerRoot.class);
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new DockerHostContext(storage, repoKey, user);
    }
}
