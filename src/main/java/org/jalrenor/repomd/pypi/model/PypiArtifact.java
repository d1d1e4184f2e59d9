/*
 * Wraps another artifact and forwards its repository id, path, checksums, length and last-modified
 * time to it, while keeping a distribution name of its own.
 */
package org.jalrenor.repomd.pypi.model;

import org.jalrenor.repomd.Artifact;

/**
 * A stored artifact together with its distribution name (null when unknown).
 */
public class PypiArtifact extends Artifact {

    private final Artifact artifact;
    private final String name;

    public PypiArtifact(Artifact artifact) {
        // A null name marks the distribution as unknown.
        this(artifact, null);
    }

    public PypiArtifact(Artifact artifact, String name) {
        this.artifact = artifact;
        this.name = name;
    }

    @Override
    public String getRepoId() {
        return artifact.getRepoId();
    }

    @Override
    public String getPath() {
        return artifact.getPath();
    }

    @Override
    public String getMd5() {
        return artifact.getMd5();
    }

    @Override
    public String getSha1() {
        return artifact.getSha1();
    }

    @Override
    public String getSha256() {
        return artifact.getSha256();
    }

    @Override
    public long getLength() {
        return artifact.getLength();
    }

    @Override
    public long getLastModified() {
        return artifact.getLastModified();
    }

    /**
     * The distribution name, or null.
     */
    @Override
    public String getName() {
        // Comes only from the constructor, never from the wrapped artifact.
        return name;
    }
}
