/*
 * Reads an artifact whose content is a number of epoch milliseconds and returns it in
 * ConanMetadata, formatted with the Conan timestamp pattern. Read and parse errors are logged and
 * replaced by empty metadata.
 */
package org.jalrenor.repomd.conan.v2.index;

import java.io.InputStream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.v2.PackageMetadataExtractor;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Slf4j
public class ConanMetadataExtractor implements PackageMetadataExtractor<ConanMetadata, Artifact> {
    /**
     * Joda formatters are immutable and thread-safe, so one static instance is shared by every
     * call.
     */
    private static final DateTimeFormatter CONAN_FORMATTER = DateTimeFormat.forPattern(ConanIndexConstants.TIMESTAMP_FORMAT);

    private RepoService repoService;

    public ConanMetadataExtractor(@NonNull RepoService repoService) {
        this.repoService = repoService;
    }

    @Override
    public ConanMetadata extract(RepoWorkContext context, Artifact artifact) {
        String path = artifact.getPath();
        log.debug("Reading contents of Conan package '{}' timestamp", path);
        try (InputStream input = repoService.read(context.getRepoKey(), artifact.getPath())) {
            // The bytes are decoded with the platform default charset, and a trailing newline or
            // other whitespace makes the later parseLong fail.
            String timestamp = new String(input.readAllBytes());
            // Example: content "0" prints as 1970-01-01T00:00:00.000+0000 when the default time
            // zone is UTC.
            return new ConanMetadata(formatMillisTime(timestamp));
        } catch (Exception e) {
            log.error("Error while extracting metadata from package: {}", e.getMessage());
            log.debug("Error while extracting metadata from package: {}", e.getMessage(), e);
            return new ConanMetadata();
        }
    }

    private static String formatMillisTime(String time) {
        return CONAN_FORMATTER.print(Long.parseLong(time));
    }
}
