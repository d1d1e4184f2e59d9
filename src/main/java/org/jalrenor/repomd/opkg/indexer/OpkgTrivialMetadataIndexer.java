package org.jalrenor.repomd.opkg.indexer;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithPackageMetadata;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.jalrenor.repomd.opkg.event.OpkgIndexEvent;
import org.jalrenor.repomd.opkg.packages.OpkgPackagesMetadataIndexer;
import org.jalrenor.repomd.opkg.util.OpkgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trivial metadata indexer writes the Opkg native layout (Packages, Packages.gz, Packages.stamps, Packages.sig,
 * Packages.gz.sig) under each index path of the repository.
 */
public class OpkgTrivialMetadataIndexer implements OpkgRepoMetadataIndexer {

    private final static Logger log = LoggerFactory.getLogger(OpkgTrivialMetadataIndexer.class);
    private final DpkgPackagesMetadataCache cache;

    public OpkgTrivialMetadataIndexer(DpkgPackagesMetadataCache cache) {
        this.cache = cache;
    }

    @Override
    public void index(Repo<OpkgRepoWorkContext> repo, @Nullable OpkgIndexEvent[] indexEvents) {
        if (indexEvents == null) {
            log.debug("Indexer calculating Opkg indices for entire repo {}", repo.getId());
            indexEntireRepo(repo);
            log.debug("Indexer Finished calculation of Opkg indices for entire repo {}", repo.getId());
        } else {
            indexByEvents(repo, indexEvents);
        }
    }

    /**
     * Indexes the entire repository instead of index some specific events. The indexing calculated per the index paths
     * received for each artifact (may be more than one).
     * @param repo The repository to index
     */
    private void indexEntireRepo(Repo<OpkgRepoWorkContext> repo) {
        // One writer is shared by all paths; it holds only the repo.
        OpkgPackagesMetadataIndexer packagesIndexer = new OpkgPackagesMetadataIndexer(repo);

        // Grouping by index path means each feed folder is written once, whatever its package
        // count.
        Multimap<String, ArtifactWithPackageMetadata> artifactsByPath = OpkgUtils.getAllOpkgArtifactsPathMappingForRepo(repo, cache);
        for (Map.Entry<String, Collection<ArtifactWithPackageMetadata>> pathArtifacts : artifactsByPath.asMap().entrySet()) {
            String indexPath = pathArtifacts.getKey();
            log.debug("Indexing trivial Opkg layout under path {}", indexPath);
            packagesIndexer.indexPackages(pathArtifacts.getValue(), indexPath);
            log.debug("Finished trivial Opkg index under path {}", indexPath);
        }
    }

    /**
     * Indexes the given index events.
     * In this case we re-index only those paths specified by the index events.
     * @param repo The repository to index
     * @param indexEvents The index events which have index paths to index
     */
    private void indexByEvents(Repo<OpkgRepoWorkContext> repo, @Nullable OpkgIndexEvent[] indexEvents) {
        OpkgPackagesMetadataIndexer packagesIndexer = new OpkgPackagesMetadataIndexer(repo);

        for (OpkgIndexEvent indexEvent : indexEvents) {
            log.debug("Indexing trivial Opkg layout under path {}", indexEvent.getIndexPath());

            Iterable<ArtifactWithPackageMetadata> artifactsWithMetadata = OpkgUtils.getAllOpkgArtifactsFromPath(repo, cache, indexEvent.getIndexPath());
            packagesIndexer.indexPackages(artifactsWithMetadata, indexEvent.getIndexPath());

            log.debug("Finished trivial Opkg index under path {}", indexEvent.getIndexPath());
        }
    }
}
