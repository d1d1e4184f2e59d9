package org.jalrenor.repomd.v2;

/**
 * Per-path read and write checks on repository-key storage.
 */
public interface RepoPermissionHandler {

    boolean canRead(String repoKey, String path);

    boolean canWrite(String repoKey, String path);
}
