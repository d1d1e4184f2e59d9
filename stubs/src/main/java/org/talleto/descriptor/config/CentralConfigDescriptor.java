package org.talleto.descriptor.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;

/**
 * Stand-in for the server's configuration: live maps of local, remote and virtual repositories
 * (empty at first).
 */
public class CentralConfigDescriptor {

    private final Map<String, RepoBaseDescriptor> localRepositoriesMap = new LinkedHashMap<>();
    private final Map<String, RepoBaseDescriptor> remoteRepositoriesMap = new LinkedHashMap<>();
    private final Map<String, RepoBaseDescriptor> virtualRepositoriesMap = new LinkedHashMap<>();

    public Map<String, RepoBaseDescriptor> getLocalRepositoriesMap() {
        return localRepositoriesMap;
    }

    public Map<String, RepoBaseDescriptor> getRemoteRepositoriesMap() {
        return remoteRepositoriesMap;
    }

    public Map<String, RepoBaseDescriptor> getVirtualRepositoriesMap() {
        return virtualRepositoriesMap;
    }

    public XrayDescriptor getXrayConfig() {
        return null;
    }
}
