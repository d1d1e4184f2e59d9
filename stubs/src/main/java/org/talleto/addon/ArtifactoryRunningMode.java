package org.talleto.addon;

/**
 * Stand-in for the server's running mode.
 */
public enum ArtifactoryRunningMode {
    HA, PRO
}
