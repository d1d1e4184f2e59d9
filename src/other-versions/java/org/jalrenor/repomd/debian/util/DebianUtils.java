/*
 * Gathers a repository's Debian package artifacts and pairs each one with its package metadata; it
 * also supplies the forced architecture set and multi-string blank checks. Artifacts come either
 * from a coordinate search driven by an index event or from a repository-wide name search.
 * Artifacts that no longer exist are dropped, the rest go through the metadata transformer, and
 * null results are discarded.
 */
package org.jalrenor.repomd.debian.util;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.debian.extractor.DebianMetadataExtractor;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithPackageMetadata;
import org.jalrenor.repomd.dpkg.artifact.ToArtifactWithPackageMetadataTransformer;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;

public final class DebianUtils {
    private DebianUtils() {
    }

    public static Iterable<ArtifactWithPackageMetadata> getDebianArtifactsWithPackageMetadata(
            Repo<DebianRepoWorkContext> repo, DpkgPackagesMetadataCache cache, DebianIndexEvent indexEvent) {
        Iterable<Artifact> debArtifacts;
        // A null event scans every package in the repository; otherwise only artifacts matching
        // the event's distribution, component and architecture are taken.
        if (indexEvent != null) {
            debArtifacts = getDebianArtifactsAccordingToEvent(repo, indexEvent);
        } else {
            debArtifacts = getAllDebianArtifactsFromRepo(repo);
        }
        Iterable<Artifact> existingDebArtifacts =
                Iterables.filter(debArtifacts, DpkgUtils.onlyExistingArtifacts());
        // Guava transform and filter return lazy views, so metadata extraction runs again each
        // time the result is iterated.
        Iterable<ArtifactWithPackageMetadata> unfilteredMds = Iterables.transform(existingDebArtifacts,
                (Function) new ToArtifactWithPackageMetadataTransformer(repo, cache,
                new DebianMetadataExtractor()));
        // The transformer can yield null for an artifact, and those entries never reach callers.
        return Iterables.filter(unfilteredMds, Predicates.notNull());
    }

    public static Iterable<Artifact> getAllDebianArtifactsFromRepo(Repo<DebianRepoWorkContext> repo) {
        // The empty path and the pattern of "*" plus the package extension match every package
        // file in the repository.
        return repo.findArtifacts("", "*" + DebianConstants.DEB_FILE_EXT);
    }

    private static Iterable<Artifact> getDebianArtifactsAccordingToEvent(Repo<DebianRepoWorkContext> repo,
            DebianIndexEvent indexEvent) {
        // The hash set removes duplicate artifacts and does not keep search order; unlike the full
        // scan, this result is collected eagerly.
        Set<Artifact> artifacts = Sets.newHashSet();
        Map<String, String> coordinates = Maps.newHashMap();
        DebianRepoWorkContext context = repo.getWorkContext();
        // Coordinate keys come from the context's attribute provider, so they follow the names
        // this repository uses.
        coordinates.put(context.getArtifactAttributesProvider().getDistributionAttributeName(),
                indexEvent.getDistribution());
        coordinates.put(context.getArtifactAttributesProvider().getComponentAttributeName(), indexEvent.getComponent());
        coordinates.put(context.getArtifactAttributesProvider().getArchitectureAttributeName(),
                indexEvent.getArchitecture());
        Iterables.addAll(artifacts, repo.findArtifacts(coordinates));
        return artifacts;
    }

    public static Set<String> getForcedArchitectures(Repo<DebianRepoWorkContext> repo) {
        Set<String> forcedArchitectures = repo.getWorkContext().getForcedArchitectures();
        // Only null falls back to the default; an empty configured set is returned unchanged.
        forcedArchitectures = forcedArchitectures == null ? DebianAutomaticConstants.DEFAULT_FORCED_ARCHITECTURES :
                forcedArchitectures;
        return forcedArchitectures;
    }

    /**
     * True only if every argument is null, empty or whitespace, for example (" ", null); it stops
     * at the first non-blank string.
     */
    public static boolean allAreBlank(String str1, String... moreStrings) {
        if (StringUtils.isNotBlank(str1)) {
            return false;
        }
        for (String str : moreStrings) {
            if (StringUtils.isNotBlank(str)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only if no argument is blank, for example ("a", "b"); ("a", "") returns false.
     */
    public static boolean allAreNotBlank(String str1, String... moreStrings) {
        if (StringUtils.isBlank(str1)) {
            return false;
        }
        for (String str : moreStrings) {
            if (StringUtils.isBlank(str)) {
                return false;
            }
        }
        return true;
    }
}
