/*
 * Finds package files in a repository, pairs each with its extracted metadata, and renders a
 * stamps listing from them. Both public lookups share one private pipeline: it keeps only existing
 * artifacts, maps each through the metadata transformer backed by the cache, and drops the nulls.
 * Guava's filter and transform return lazy views, so extraction runs only while a result is
 * iterated, and again on every further pass.
 */
package org.jalrenor.repomd.opkg.util;

import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithPackageMetadata;
import org.jalrenor.repomd.dpkg.artifact.ToArtifactWithPackageMetadataTransformer;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.jalrenor.repomd.opkg.extractor.OpkgMetadataExtractor;
import org.jalrenor.repomd.util.PathUtils;

public final class OpkgUtils {
    private OpkgUtils() {
    }

    public static Iterable<ArtifactWithPackageMetadata> getAllOpkgArtifactsFromPath(
            Repo<OpkgRepoWorkContext> repo, DpkgPackagesMetadataCache cache, String path) {
        // The pattern built here is "*.ipk".
        Iterable<Artifact> artifacts = repo.findArtifacts(path, "*" + OpkgConstants.IPK_FILE_EXT);
        // The search is recursive; packages of sub-folders belong to their own feed.
        artifacts = Iterables.filter(artifacts,
                artifact -> PathUtils.getParent(artifact.getPath()).equals(PathUtils.trimSlashes(path)));
        // Since the filter is lazy, nothing is extracted until the caller iterates.
        return getArtifactWithPackageMetadata(repo, cache, artifacts);
    }

    public static Multimap<String, ArtifactWithPackageMetadata> getAllOpkgArtifactsPathMappingForRepo(
            Repo<OpkgRepoWorkContext> repo, DpkgPackagesMetadataCache cache) {
        Multimap<String, ArtifactWithPackageMetadata> pathArtifactMap = HashMultimap.create();
        // The "**" path searches the whole repository, so every folder's packages come back at
        // once.
        Iterable<Artifact> artifacts = repo.findArtifacts("**", "*" + OpkgConstants.IPK_FILE_EXT);
        Iterable<ArtifactWithPackageMetadata> existingWithMeta = getArtifactWithPackageMetadata(repo, cache, artifacts);
        for (ArtifactWithPackageMetadata artifact : existingWithMeta) {
            // Keyed by parent folder, so each folder maps to the packages lying directly in it. A
            // HashMultimap keeps no order and stores an equal artifact only once per folder.
            pathArtifactMap.put(PathUtils.getParent(artifact.getArtifact().getPath()), artifact);
        }
        return pathArtifactMap;
    }

    /**
     * Ordering matters: the existence filter runs before the transform, so missing files are never
     * passed to the extractor.
     */
    private static Iterable<ArtifactWithPackageMetadata> getArtifactWithPackageMetadata(
            Repo<OpkgRepoWorkContext> repo, DpkgPackagesMetadataCache cache, Iterable<Artifact> artifacts) {
        Iterable<Artifact> existingOpkgArtifacts = Iterables.filter(artifacts, DpkgUtils.onlyExistingArtifacts());
        Iterable<ArtifactWithPackageMetadata> unfilteredArtifacts =
                Iterables.transform(existingOpkgArtifacts,
                        new ToArtifactWithPackageMetadataTransformer(repo, cache, new OpkgMetadataExtractor()));
        // Artifacts whose metadata could not be extracted are dropped
        return Iterables.filter(unfilteredArtifacts, Predicates.notNull());
    }

    /**
     * Writes one line per artifact, in iteration order, as last-modified value, a space, then the
     * file name only. For example, a value of 1000 with path feed/a.ipk gives "1000 a.ipk". Empty
     * input yields an empty string.
     */
    public static String getStampsFileContent(Iterable<ArtifactWithPackageMetadata> artifacts) {
        StringBuilder stampsBuilder = new StringBuilder();
        for (ArtifactWithPackageMetadata artifact : artifacts) {
            stampsBuilder.append(artifact.getArtifact().getLastModified()).
                    append(" ").append(PathUtils.getLastPathElement(artifact.getArtifact().getPath())).append("\n");
        }
        return stampsBuilder.toString();
    }
}
