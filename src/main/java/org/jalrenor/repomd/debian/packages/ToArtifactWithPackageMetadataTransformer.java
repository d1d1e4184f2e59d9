/*
 * Maps each artifact to an ArtifactWithPackageMetadata as a Guava Function. Metadata comes from an
 * optional cache, or is otherwise extracted from the repo and then cached, and is finally aligned
 * with the artifact's path, SHA1 and size. Extraction failures are logged and give null instead of
 * an exception, so callers must allow null results.
 */
package org.jalrenor.repomd.debian.packages;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.packages.model.DebianPackageMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToArtifactWithPackageMetadataTransformer implements
        Function<Artifact, ArtifactWithPackageMetadata> {

    private static final Logger log = LoggerFactory.getLogger(ToArtifactWithPackageMetadataTransformer.class);

    private final Repo repo;
    private final DebianPackagesMetadataCache cache;
    private final DebianPackageMetadataExtractor extractor;

    public ToArtifactWithPackageMetadataTransformer(Repo repo, DebianPackagesMetadataCache cache) {
        // The assert runs only when assertions are enabled. cache may be null, which turns caching
        // off so every call extracts the metadata.
        assert repo != null;
        this.repo = repo;
        this.cache = cache;
        this.extractor = new DebianPackageMetadataExtractor();
    }

    @Nullable
    @Override
    public ArtifactWithPackageMetadata apply(Artifact artifact) {
        DebianPackageMetadata metadata = null;
        if (cache != null) {
            metadata = cache.get(artifact);
        }
        if (metadata == null) {
            try {
                metadata = extractor.extract(repo, artifact);
                if (cache != null) {
                    // The metadata is put in the cache before enrichment changes it.
                    cache.put(artifact, metadata);
                }
            } catch (Exception e) {
                log.error(String.format("Failed to extract and cache metadata for artifact '%s'", artifact.getPath()), e);
            }
        }
        if (metadata != null) {
            // enrichMetadata changes this object in place, whether it came from the cache or from
            // the extractor.
            DebianPackageMetadataExtractor.enrichMetadata(metadata, artifact);
            return new ArtifactWithPackageMetadata(artifact, metadata);
        }
        return null;
    }
}
