package org.talleto.api.security;

import org.talleto.security.ArtifactoryPermission;

/**
 * Stand-in for the server's permission checks of the current user.
 */
public interface AuthorizationService {

    boolean isAdmin();

    boolean hasPermission(ArtifactoryPermission permission);
}
