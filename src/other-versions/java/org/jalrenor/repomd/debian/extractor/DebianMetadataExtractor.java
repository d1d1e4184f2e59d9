package org.jalrenor.repomd.debian.extractor;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

public class DebianMetadataExtractor extends DpkgMetadataExtractor {

    /**
     * If a path is already recorded, every occurrence of it in the control text is replaced.
     * Otherwise a Filename field is appended. Either way the new path is recorded.
     */
    public void writeArtifactPath(DpkgMetadata metadata, Artifact artifact) {
        if (metadata.artifactRelativePath != null) {
            metadata.controlFileContent = metadata.controlFileContent.replace(metadata.artifactRelativePath,
                    artifact.getPath());
        } else {
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" + "Filename: "
                    + artifact.getPath();
        }
        metadata.artifactRelativePath = artifact.getPath();
    }

}
