/*
 * Stores parsed dpkg metadata per artifact; get and put take the artifact, remove a string key.
 */
package org.jalrenor.repomd.dpkg.cache;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

public interface DpkgPackagesMetadataCache {
    DpkgMetadata get(Artifact artifact);
    void put(Artifact artifact, DpkgMetadata metadata);
    void remove(String key);
}
