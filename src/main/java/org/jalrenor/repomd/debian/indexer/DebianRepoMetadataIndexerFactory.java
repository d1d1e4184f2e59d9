/*
 * Hands out indexer implementations built around a given packages metadata cache. AUTOMATIC builds
 * the automatic indexer and TRIVIAL builds the trivial one; each create call returns a new
 * instance that wraps the cache passed in.
 */
package org.jalrenor.repomd.debian.indexer;

import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;

/**
 * This represents a factory for creating {@link DebianRepoMetadataIndexer} implementations.
 */
public interface DebianRepoMetadataIndexerFactory {

    DebianRepoMetadataIndexerFactory AUTOMATIC = new DebianRepoMetadataIndexerFactory() {
        @Override
        public DebianRepoMetadataIndexer create( DpkgPackagesMetadataCache cache ) {
            return new DebianAutomaticRepoMetadataIndexer(cache);
        }
    };

    DebianRepoMetadataIndexerFactory TRIVIAL = new DebianRepoMetadataIndexerFactory() {
        @Override
        public DebianRepoMetadataIndexer create( DpkgPackagesMetadataCache cache ) {
            return new DebianTrivialRepoMetadataIndexer(cache);
        }
    };

    DebianRepoMetadataIndexer create( DpkgPackagesMetadataCache cache );
}
