package org.jalrenor.repomd.debian.packages;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.packages.model.DebianPackageMetadata;

/**
 * Lookups and inserts are keyed by artifact, but removal takes only the artifact path.
 */
public interface DebianPackagesMetadataCache {
    /**
     * Tries to retrieve the metadata for the specific artifact.
     *
     * @param artifact Artifact to search for.
     * @return Debian package metadata. Null if no metadata found.
     */
    DebianPackageMetadata get(Artifact artifact);

    /**
     * Add the package metadata to the cache.
     *
     * @param artifact Desired artifact.
     * @param metadata Debian package metadata.
     */
    void put(Artifact artifact, DebianPackageMetadata metadata);

    /**
     * Removes the metadata with the specific artifact path.
     *
     * @param artifactPath Artifact path to remove.
     */
    void remove(String artifactPath);
}
