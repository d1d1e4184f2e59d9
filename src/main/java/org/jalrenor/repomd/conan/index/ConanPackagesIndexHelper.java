/*
 * Reads and writes the repository-wide Conan package index as JSON at the fixed path
 * .conan/packages.ref.json. Both operations switch the work context into system mode before
 * touching the repository and always switch it back in a finally block. Writing serializes the
 * whole index to bytes first, then hands the bytes to the repository service as a stream.
 */
package org.jalrenor.repomd.conan.index;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.conan.search.ConanIndex;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanPackagesIndexHelper {
    private final RepoService repoService;

    public ConanPackagesIndexHelper(RepoService repoService) {
        this.repoService = repoService;
    }

    public ConanIndex readPackagesIndex(RepoWorkContext context) throws IOException {
        // Paired with unsetSystem in finally, so the context is restored even when reading or JSON
        // parsing throws.
        context.setSystem();
        try (InputStream inputStream = repoService.read(context.getRepoKey(), ".conan/packages.ref.json")) {
            return JsonUtils.getInstance().readValue(inputStream, ConanIndex.class);
        } finally {
            context.unsetSystem();
        }
    }

    public void writePackagesIndex(RepoWorkContext context, ConanIndex conanIndex) throws IOException {
        context.setSystem();
        // The full index is serialized into memory before the write begins. If serialization
        // fails, nothing is written, but the context is still reset.
        try (ByteArrayInputStream catalogIndexInputStream = new ByteArrayInputStream(
                JsonUtils.getInstance().valueToByteArray(conanIndex))) {
            log.debug("Start writing: {} to repository: {}", ".conan/packages.ref.json", context.getRepoKey());
            repoService.write(context.getRepoKey(), ".conan/packages.ref.json", catalogIndexInputStream);
            log.debug("Finished writing: {} to repository: {}", ".conan/packages.ref.json", context.getRepoKey());
        } finally {
            context.unsetSystem();
        }
    }
}
