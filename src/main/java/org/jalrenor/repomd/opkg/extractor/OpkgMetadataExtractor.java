/*
 * Rewrites an OPKG package's control text so that it refers to the artifact by its bare file name,
 * leaving the rest of the Dpkg extraction unchanged.
 */
package org.jalrenor.repomd.opkg.extractor;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.PathUtils;

/**
 * An implementation of
 * {@link org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor} for OPKG packages.
 */
public class OpkgMetadataExtractor extends DpkgMetadataExtractor {

    @Override
    public void writeArtifactPath(DpkgMetadata metadata, Artifact artifact) {
        String fileName = PathUtils.getFileName(artifact.getPath());
        // When a relative path is already recorded, each occurrence of it in the control text is
        // replaced by the file name.
        if (metadata.artifactRelativePath != null) {
            metadata.controlFileContent =
                    metadata.controlFileContent.replace(metadata.artifactRelativePath, fileName);
        } else {
            // Otherwise a Filename line is appended, after trimming so it directly follows the
            // last field.
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" + "Filename: " +
                    fileName;
        }
        // Keeping this in step with the text means a repeat call only swaps the file name for
        // itself.
        metadata.artifactRelativePath = fileName;
    }
}
