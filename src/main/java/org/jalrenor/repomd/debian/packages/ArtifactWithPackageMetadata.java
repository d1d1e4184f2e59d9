/*
 * Immutable holder that keeps an artifact next to the Debian control metadata read from it, so
 * both travel as one value. The constructor stores both arguments unchecked and the getters return
 * them as they are.
 */
package org.jalrenor.repomd.debian.packages;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.packages.model.DebianPackageMetadata;

/**
 * Pairs {@link org.jalrenor.repomd.Artifact} with it's {@link org.jalrenor.repomd.debian.packages.model.DebianPackageMetadata}
 */
public class ArtifactWithPackageMetadata {
    private final Artifact artifact;
    private final DebianPackageMetadata metadata;

    public ArtifactWithPackageMetadata(Artifact artifact, DebianPackageMetadata metadata) {
        this.artifact = artifact;
        this.metadata = metadata;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public DebianPackageMetadata getMetadata() {
        return metadata;
    }
}
