/*
 * Indexes a batch of repo events. For each Add event it extracts the artifact's bower.json through
 * BowerMetadataExtractor and, when the result is valid, writes its name and version as the
 * bower.name and bower.version attributes on the artifact's path. Every other event type is
 * ignored. The whole batch runs with the work context in system mode, which is always unset
 * afterwards.
 */
package org.jalrenor.repomd.bower;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.bower.model.BowerMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BowerMetadataIndexer implements RepoMetadataIndexer<BowerWorkContext, IndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(BowerMetadataIndexer.class);

    @Override
    public void index(Repo<BowerWorkContext> repo, IndexEvent[] indexEvents) {
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<BowerWorkContext> repo, IndexEvent[] indexEvents) {
        // A null array stops here. An empty array simply loops zero times.
        if (indexEvents == null) {
            log.debug("Skipping bower metadata indexing, events list is null");
            return;
        }
        // A single extractor serves the whole batch. It holds no state between calls.
        BowerMetadataExtractor extractor = new BowerMetadataExtractor();
        for (IndexEvent indexEvent : indexEvents) {
            if (indexEvent instanceof IndexEvent.Add) {
                try {
                    Artifact artifact = indexEvent.getArtifact();
                    String path = artifact.getPath();
                    BowerMetadata bowerMetadata = extractor.extract(repo, artifact);
                    // The extractor's fallback empty metadata is expected to fail this check, so
                    // no attributes get written for it.
                    if (bowerMetadata.isValid()) {
                        log.info("Indexing bower metadata for repo '{}' on path '{}'", repo.getId(), path);
                        repo.setAttribute(path, "bower.name", bowerMetadata.name);
                        repo.setAttribute(path, "bower.version", bowerMetadata.version);
                    }
                } catch (Exception e) {
                    log.error("Error during bower package extraction: " + e.getMessage(), e);
                }
            }
        }
    }
}
