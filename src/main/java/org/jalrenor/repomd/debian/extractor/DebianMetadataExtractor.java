package org.jalrenor.repomd.debian.extractor;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

/**
 * Reads a debian .deb, extracts the necessary information and performs pre-processing on the data to be used by the
 * notifier as well as the indexer component.
 */
public class DebianMetadataExtractor extends DpkgMetadataExtractor {

    /**
     * Update the artifact relative path inside the debian control file. Some packages are missing the relative path so
     * we will add one.
     */
    public void writeArtifactPath(DpkgMetadata metadata, Artifact artifact) {
        // When the control file already names a path, every occurrence of that old path text is
        // replaced with the artifact's current path.
        if (metadata.artifactRelativePath != null) {
            metadata.controlFileContent = metadata.controlFileContent.replace(metadata.artifactRelativePath, artifact.getPath());
        }
        else {
            // Trailing whitespace is trimmed so the appended Filename field follows the last field
            // directly, with no blank line between them.
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\nFilename: " + artifact.getPath();
        }
        // Recording the path here sends later calls for the same metadata through the replace
        // branch, with the path now written.
        metadata.artifactRelativePath = artifact.getPath();
    }
}
