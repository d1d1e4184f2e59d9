/*
 * Narrows the generic metadata cache to Conan package metadata, keyed by an Artifact for reads and
 * writes.
 */
package org.jalrenor.repomd.conan.cache;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.MetadataCache;
import org.jalrenor.repomd.conan.index.ConanPackageMetadata;

/**
 * Cache for Conan package metadata.
 */
public interface ConanMetadataCache extends MetadataCache<ConanPackageMetadata> {

    @Override
    ConanPackageMetadata get(Artifact artifactForAPath);

    @Override
    void put(Artifact artifactForAPath, ConanPackageMetadata conanObject);

    /**
     * Removal takes a plain path string, not an Artifact.
     */
    void remove(String packagePath);
}
