/*
 * Declares file operations on key-addressed storage and hands out the permission, attribute and
 * finder handlers that use the same repository keys and paths.
 */
package org.jalrenor.repomd.v2;

import java.io.InputStream;

import javax.annotation.Nullable;

import jakarta.ws.rs.core.Response;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.UploadContext;

/**
 * Storage addressed by repository key. Paths are repository-relative with '/' separators.
 */
public interface RepoService {

    boolean exists(String repoKey, String path);

    @Nullable
    Artifact artifact(String repoKey, String path);

    InputStream read(String repoKey, String path);

    void write(String repoKey, String path, InputStream content);

    boolean delete(String repoKey, String path);

    Response upload(UploadContext uploadContext);

    Response download(DownloadContext downloadContext);

    RepoPermissionHandler permissionHandler();

    RepoAttributeHandler attributeHandler();

    RepoFinder finder();
}
