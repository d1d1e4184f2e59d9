/*
 * Pairs an artifact with the dpkg metadata found for it; the transformer builds one only after
 * that metadata has been enriched from the artifact.
 */
package org.jalrenor.repomd.dpkg.artifact;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

public class ArtifactWithPackageMetadata {


    private final Artifact artifact;
    private final DpkgMetadata metadata;

    public ArtifactWithPackageMetadata(Artifact artifact, DpkgMetadata metadata) {
        this.artifact = artifact;
        this.metadata = metadata;
    }


    public Artifact getArtifact() {
        return artifact;
    }

    public DpkgMetadata getMetadata() {
        return metadata;
    }
}
