/*
 * Builds and removes the trivial-layout metadata of a Debian repository. Indexing collects the
 * repository's artifacts that carry package metadata through the shared cache and maps them to
 * dpkg metadata. It hands that list to the packages indexer under the trivial context, then
 * persists the work transaction and regenerates the Release file. Deletion removes the trivial
 * Packages files first and then the trivial Release data. Each call builds its own packages and
 * release indexers bound to the given repo, so the cache is the only state kept between calls.
 */
package org.jalrenor.repomd.debian.indexer;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.debian.packages.DebianPackagesContext;
import org.jalrenor.repomd.debian.packages.DebianPackagesMetadataIndexer;
import org.jalrenor.repomd.debian.release.DebianReleaseContext;
import org.jalrenor.repomd.debian.release.DebianReleaseMetadataIndexer;
import org.jalrenor.repomd.debian.util.DebianUtils;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithPackageMetadata;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebianTrivialRepoMetadataIndexer implements DebianRepoMetadataIndexer {

    private final static Logger log = LoggerFactory.getLogger(DebianTrivialRepoMetadataIndexer.class);
    /**
     * Shared across calls and passed to DebianUtils when looking up artifacts with their package
     * metadata.
     */
    private final DpkgPackagesMetadataCache cache;

    public DebianTrivialRepoMetadataIndexer(DpkgPackagesMetadataCache cache) {
        this.cache = cache;
    }

    @Override
    public void index(Repo<DebianRepoWorkContext> repo, @Nullable DebianIndexEvent[] indexEvents) {
        DebianPackagesMetadataIndexer packagesIndexer = new DebianPackagesMetadataIndexer(repo);
        DebianReleaseMetadataIndexer releaseIndexer = new DebianReleaseMetadataIndexer(repo);
        log.trace("Creating trivial index for Debian repository {}", repo.getId());

        Iterable<ArtifactWithPackageMetadata> artifactsWithPackageMetadata =
                DebianUtils.getDebianArtifactsWithPackageMetadata(repo, cache, null);

        // Iterables.transform is lazy, so metadataFromArtifact runs per element only when the list
        // below is built.
        Iterable<DpkgMetadata> mds =
                Iterables.transform(artifactsWithPackageMetadata, DpkgUtils.metadataFromArtifact());

        // Copies the lazy view into a list, because indexPackages takes a List and de-duplicates
        // and sorts it.
        List<DpkgMetadata> mdsList = Lists.newArrayList(mds);
        // The trivial context is never routed to deletion by indexPackages, so an empty list still
        // produces Packages files, just with no stanzas.
        packagesIndexer.indexPackages(mdsList, DebianPackagesContext.TRIVIAL);

        // Persist the current transaction before indexing the release:
        repo.getWorkContext().persistCurrentTransaction();

        // The Release file needs to be regenerated at the end:
        releaseIndexer.indexRelease("*Trivial*");

        log.trace("Finished trivial index for Debian repository {}", repo.getId());
    }

    /**
     * Removes in the same order as indexing builds: Packages files first, then the Release data.
     */
    public void delete(Repo<DebianRepoWorkContext> repo) {
        DebianPackagesMetadataIndexer packagesIndexer = new DebianPackagesMetadataIndexer(repo);
        DebianReleaseMetadataIndexer releaseIndexer = new DebianReleaseMetadataIndexer(repo);
        log.trace("Deleting trivial index from Debian repository {}", repo.getId());

        packagesIndexer.delete(DebianPackagesContext.TRIVIAL);

        releaseIndexer.delete(DebianReleaseContext.TRIVIAL);
    }
}
