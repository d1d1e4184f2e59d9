/*
 * Adjusts a package's parsed control text so its Filename field holds the artifact's file name,
 * then records that name as the relative path. A stored relative path is replaced everywhere it
 * occurs in the text. Without one, the text is trimmed and a Filename line is appended.
 */
package org.jalrenor.repomd.opkg.extractor;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.PathUtils;

public class OpkgMetadataExtractor extends DpkgMetadataExtractor {

    @Override
    public void writeArtifactPath(DpkgMetadata dpkgMetadata, Artifact artifact) {
        String fileName = PathUtils.getFileName(artifact.getPath());
        if (dpkgMetadata.artifactRelativePath != null) {
            dpkgMetadata.controlFileContent = dpkgMetadata.controlFileContent.replace(dpkgMetadata.artifactRelativePath, fileName);
        } else {
            // file content is missing the 'Filename' field, add it
            dpkgMetadata.controlFileContent = dpkgMetadata.controlFileContent.trim() + "\n" + "Filename: " + fileName;
        }
        dpkgMetadata.artifactRelativePath = fileName;
    }
}
