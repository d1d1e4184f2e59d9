/*
 * Supplies an artifact's checksum, download count and creation time; MetadataToRelease reads the
 * creation time as epoch milliseconds.
 */
package org.jalrenor.repomd.puppet.common;

import org.jalrenor.repomd.Artifact;

public interface ArtifactAttributesProvider {
    String getMd5(Artifact artifact);
    long getDownloads(Artifact artifact);
    long getCreatedAt(Artifact artifact);
}
