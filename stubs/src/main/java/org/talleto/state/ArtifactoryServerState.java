package org.talleto.state;

/**
 * Stand-in for a cluster member's state.
 */
public enum ArtifactoryServerState {
    RUNNING, CONVERTING
}
