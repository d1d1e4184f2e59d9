/*
 * Caches parsed package metadata per artifact, with removal by path.
 */
package org.jalrenor.repomd;

public interface MetadataCache<T extends PackageMetadata> {
    T get(Artifact artifact);
    void put(Artifact artifact, T metadata);
    void remove(String path);
}
