package org.talleto.storage.db.servers.service;

import java.util.List;

import org.talleto.storage.db.servers.model.ArtifactoryServer;

/**
 * Stand-in for the server's registry of cluster members.
 */
public interface ArtifactoryServersCommonService {

    ArtifactoryServer getRunningHaPrimary();

    /** The active members other than this node. */
    List<ArtifactoryServer> getOtherActiveMembers();

    /** The active members; never lists this node. */
    List<ArtifactoryServer> getActiveMembers();
}
