package org.talleto.security;

/**
 * Stand-in for the server's permissions.
 */
public enum ArtifactoryPermission {
    MANAGE
}
