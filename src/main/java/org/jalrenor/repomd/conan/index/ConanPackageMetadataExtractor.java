/*
 * Adapts ConanInfoParser to the repository extractor contract. It reads the artifact at its path
 * in the context's repository, decodes it as UTF-8, and parses it. I/O and parse failures are
 * rethrown unchecked, so extract declares no checked exceptions.
 */
package org.jalrenor.repomd.conan.index;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.conan.exceptions.ConanInfoException;
import org.jalrenor.repomd.v2.PackageMetadataExtractor;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

public class ConanPackageMetadataExtractor implements PackageMetadataExtractor<ConanPackageMetadata, Artifact> {

    private RepoService repoService;

    public ConanPackageMetadataExtractor(@NonNull RepoService repoService) {
        this.repoService = repoService;
    }

    @Override
    public ConanPackageMetadata extract(RepoWorkContext context, Artifact artifact) {
        try {
            // The stream is closed by try-with-resources once the whole text has been read into
            // memory.
            try (InputStream input = repoService.read(context.getRepoKey(), artifact.getPath())) {
                String content = IOUtils.toString(input, StandardCharsets.UTF_8);

                return ConanInfoParser.parseMetadata(content);
            }
        } catch (IOException | ConanInfoException e) {
            // Wraps both failure kinds so callers see a RuntimeException whose cause is the
            // original error.
            throw new RuntimeException(e);
        }
    }
}
