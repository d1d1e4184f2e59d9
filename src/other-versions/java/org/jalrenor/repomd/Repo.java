/*
 * Declares the path-based operations of a repository. It fetches artifacts, optionally setting
 * properties in the same call, lists children, and searches by one property, a property map or a
 * pattern. It also streams reads and writes, copies, moves and deletes, reads and sets attributes,
 * and checks existence and permissions. Each repo carries its typed work context, and download and
 * upload take their own contexts and return a JAX-RS Response.
 */
package org.jalrenor.repomd;

import com.google.common.collect.Multimap;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

public interface Repo<C extends WorkContext> {

    String getId();

    C getWorkContext();

    /**
     * Returns null when there is no artifact at the path, so callers must check for it.
     */
    @Nullable
    Artifact artifact(String path);

    /**
     * Get an artifact and set properties on it
     *
     * @param path      artifact path
     * @param setProps  properties to set
     */
    @Nullable
    Artifact artifact(String path, Multimap<String, ?> setProps);

    @Nullable
    Iterable<DirectoryItem> children(String path);

    Iterable<Artifact> findArtifacts(String property, String value);

    /**
     * @param searchProps  key values to search for
     * @return artifacts matching the props
     */
    Iterable<Artifact> findArtifacts(Map<String, String> searchProps);

    Iterable<Artifact> findArtifacts(String searchPattern);

    InputStream read(String path);

    void write(String path, InputStream content);

    boolean delete(String path);

    Response download(DownloadContext context);

    Response upload(UploadContext context);

    boolean copy(String from, String to);

    boolean move(String from, String to);

    Object getAttribute(String path, String key);

    /**
     * Returns a set for a key that can hold several values; setAttributes writes several values to
     * one key.
     */
    Set<?> getAttributes(String path, String key);

    void setAttribute(String path, String key, Object value);

    void setAttributes(String path, String key, Object... values);

    boolean exists(String path);

    boolean canRead(String path);

    boolean canWrite(String path);
}
