package org.talleto.storage.db.servers.model;

/**
 * Stand-in for a cluster member's role.
 */
public enum ArtifactoryServerRole {
    PRIMARY, MEMBER
}
