package org.jalrenor.repomd;

import com.google.common.collect.Multimap;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

/**
 * Storage view of a repository; C fixes which context type getWorkContext returns.
 */
public interface Repo <C extends WorkContext> {
 
    /**
     * @return a short unique id of the type of this repo (debian, rpm, maven, etc.)
     */
    public String getId();

    public C getWorkContext();

    /**
     * May return null, so callers must check before use.
     */
    @Nullable
    public Artifact artifact(String path);


    /**
     * @param path is serve as a reference path for the repository pack
     * @param properties can be specified
     * @return the artifact in the repository pointed to by its relative path.
     */
    @Nullable
    @Deprecated
    public Artifact artifact(String path, Multimap<String, ?> properties);

    /**
     * May return null, which differs from an empty result; check before iterating.
     */
    @Nullable
    public Iterable<DirectoryItem> children(String path);

    /**
     * Search for Artifacts with a specific property value
     * @param key property key
     * @param value property value
     * @return asset Artifact list
     */
    public Iterable<Artifact> findArtifacts(String key, String value);

    /**
     * Search for Artifacts matching the map entries
     * @param metaMap entries map
     * @return asset Artifact list
     */
    public Iterable<Artifact> findArtifacts(Map<String, String> metaMap);

    /**
     * Deprecated; the key/value and map overloads cover property searches.
     */
    @Deprecated
    public Iterable<Artifact> findArtifacts(String path);

    public InputStream read(String path);

    public void write(String path, InputStream input);

    public boolean delete(String path);

    /**
     * Path and headers travel in the context object; the implementation builds the Response.
     */
    public Response download(DownloadContext downloadContext);
    public Response upload(UploadContext uploadContext);

    /**
     * Both report the outcome as a boolean instead of throwing.
     */
    public boolean copy(String pathFrom, String pathTo);
    public boolean move(String pathFrom, String pathTo);

     /**
     * Return asset attribute
     * @param path asset path
     * @param attribute key
     * @return attribute value
     */
    Object getAttribute(String path, String attribute);

    /**
     * Return all attribute values with the given key
     * @param path asset path
     * @param key  attribute key
     * @return List of attribute value
     */
    Set<?> getAttributes(String path, String key);

    /**
     * Set asset attribute
     * @param path        asset path
     * @param key         attribute key
     * @param value       attribute value
     */
    void setAttribute(String path, String key, Object value);

    /**
     * Set multiply attribute
     * @param path asset path
     * @param key  attribute key
     * @param values attribute multiply values
     */
    void setAttributes(String path, String key, Object... values);

    /**
     * Set multiply attribute
     * @param path asset path
     * @param attributes attribute multiply values map
     */
    void setAttributes(String path, Map<String, String> attributes);

    /**
     * These are separate checks: an existing path may still be unreadable or unwritable.
     */
    boolean exists(String path);
    boolean canRead(String path);
    boolean canWrite(String path);


}
