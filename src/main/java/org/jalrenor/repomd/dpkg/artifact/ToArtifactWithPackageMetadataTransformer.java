/*
 * Maps each artifact to its dpkg metadata paired with the artifact, or to null when no metadata
 * can be obtained. It looks in the optional cache first, extracts on a miss and stores fresh
 * results. Every result, cached or fresh, is then enriched with the artifact's own path, digests
 * and size before being wrapped.
 */
package org.jalrenor.repomd.dpkg.artifact;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToArtifactWithPackageMetadataTransformer implements Function<Artifact, ArtifactWithPackageMetadata> {

    private static final Logger log = LoggerFactory.getLogger(
            ToArtifactWithPackageMetadataTransformer.class);
    private final Repo repo;
    private final DpkgPackagesMetadataCache cache;
    private final DpkgMetadataExtractor extractor;

    public ToArtifactWithPackageMetadataTransformer(Repo repo, DpkgPackagesMetadataCache cache,
            DpkgMetadataExtractor extractor) {
        // The repo is checked only when assertions are enabled; cache may be null, which turns
        // caching off.
        assert repo != null;

        this.repo = repo;
        this.cache = cache;
        this.extractor = extractor;
    }

    @Override
    @Nullable
    public ArtifactWithPackageMetadata apply(Artifact artifact) {
        DpkgMetadata metadata = null;
        if (cache != null) {
            metadata = cache.get(artifact);
        }
        if (metadata == null) {
            try {
                metadata = extractor.extract(repo, artifact);
                // Null results are never cached, so an artifact without control data is extracted
                // again on every call.
                if (cache != null && metadata != null) {
                    cache.put(artifact, metadata);
                }
            } catch (Exception e) {
                String err = "Failed to extract and cache metadata for artifact '%s'";
                // The extractor wraps unpacking errors in a RuntimeException, so the cause usually
                // carries the real message; the error log gets one line and the debug log gets the
                // stack trace.
                Throwable reason = e.getCause() != null ? e.getCause() : e;
                log.error(String.format(err + ": %s", artifact.getPath(), reason.getMessage()));
                log.debug(String.format(err, artifact.getPath()), e);
            }
        }
        if (metadata != null) {
            // Runs on cache hits too, so the returned metadata always carries this artifact's
            // digests and size.
            extractor.enrichMetadata(metadata, artifact);
            return new ArtifactWithPackageMetadata(artifact, metadata);
        }
        // Null covers a failed extraction, a thrown error and a package without a control archive.
        return null;
    }
}
