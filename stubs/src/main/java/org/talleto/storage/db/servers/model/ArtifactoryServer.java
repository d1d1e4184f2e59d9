package org.talleto.storage.db.servers.model;

import org.talleto.addon.ArtifactoryRunningMode;
import org.talleto.state.ArtifactoryServerState;

/**
 * Stand-in for a cluster member as the server's registry lists it.
 */
public class ArtifactoryServer {

    private final String serverId;
    private final ArtifactoryServerRole serverRole;
    private final ArtifactoryServerState serverState;
    private final ArtifactoryRunningMode runningMode;
    private final String version;
    private final String licenseKeyHash;

    public ArtifactoryServer(String serverId, ArtifactoryServerRole serverRole, ArtifactoryServerState serverState,
            ArtifactoryRunningMode runningMode, String version, String licenseKeyHash) {
        this.serverId = serverId;
        this.serverRole = serverRole;
        this.serverState = serverState;
        this.runningMode = runningMode;
        this.version = version;
        this.licenseKeyHash = licenseKeyHash;
    }

    public String getServerId() {
        return serverId;
    }

    public ArtifactoryServerRole getServerRole() {
        return serverRole;
    }

    public ArtifactoryServerState getServerState() {
        return serverState;
    }

    public ArtifactoryRunningMode getArtifactoryRunningMode() {
        return runningMode;
    }

    public String getArtifactoryVersion() {
        return version;
    }

    public String getLicenseKeyHash() {
        return licenseKeyHash;
    }
}
