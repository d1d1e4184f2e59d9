/*
 * Collects Debian package artifacts with their package metadata, and offers small configuration
 * and string helpers. The public metadata method picks one of two searches: a whole-repo scan for
 * .deb files, or a coordinate search built from an index event. It then chains lazy Guava filters
 * and transforms that drop missing artifacts and null metadata results.
 */
package org.jalrenor.repomd.debian.util;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DebianUtils {

    private static final Logger log = LoggerFactory.getLogger(DebianUtils.class);

    private DebianUtils() {
    }

    /**
     * The result is a lazy view, so the existence check and metadata extraction run on each
     * iteration, not in this call; a null event means a whole-repo scan.
     */
    public static Iterable<ArtifactWithPackageMetadata> getDebianArtifactsWithPackageMetadata(Repo<DebianRepoWorkContext> repo,
            DpkgPackagesMetadataCache cache, DebianIndexEvent indexEvent) {
        Iterable<Artifact> debArtifacts;
        if (indexEvent != null) {
            debArtifacts = getDebianArtifactsAccordingToEvent(repo, indexEvent);
        } else {
            debArtifacts = getAllDebianArtifactsFromRepo(repo);
        }

        Iterable<Artifact> existingDebArtifacts = Iterables.filter(debArtifacts,
                DpkgUtils.onlyExistingArtifacts());
        Iterable<ArtifactWithPackageMetadata> unfilteredMds = Iterables.transform(existingDebArtifacts,
                new ToArtifactWithPackageMetadataTransformer(repo, cache, new DebianMetadataExtractor()));

        // Null results from the transformer are removed here, so callers never receive a null
        // element.
        return Iterables.filter(unfilteredMds, Predicates.notNull());
    }

    public static Iterable<Artifact> getAllDebianArtifactsFromRepo(
            Repo<DebianRepoWorkContext> repo) {
        log.debug("Executing search for all debian artifacts on repo {}", repo.getId());
        // Matches by file name pattern only, so the result is not narrowed by distribution,
        // component or architecture.
        return repo.findArtifacts("", "*.deb");
    }

    private static Iterable<Artifact> getDebianArtifactsAccordingToEvent(Repo<DebianRepoWorkContext> repo,
            DebianIndexEvent indexEvent) {
        // Collecting into a HashSet runs the search eagerly and merges duplicate artifacts, going
        // by Artifact equality.
        Set<Artifact> artifacts = Sets.newHashSet();
        Map<String, String> coordinates = Maps.newHashMap();
        DebianRepoWorkContext context = repo.getWorkContext();
        // The keys are attribute names read from the work context's provider, so they follow the
        // repo's configuration; a null event field is stored as a null value.
        coordinates.put(context.getArtifactAttributesProvider().getDistributionAttributeName(), indexEvent.getDistribution());
        coordinates.put(context.getArtifactAttributesProvider().getComponentAttributeName(), indexEvent.getComponent());
        coordinates.put(context.getArtifactAttributesProvider().getArchitectureAttributeName(), indexEvent.getArchitecture());
        log.debug("Executing search for artifacts by coordinates {} in repo {}", coordinates.toString(), repo.getId());
        Iterables.addAll(artifacts, repo.findArtifacts(coordinates));
        return artifacts;
    }

    /**
     * Getting the forced architectures.
     *
     * @param repo The repo the global configuration is taken from.
     * @return Returns a set of strings of the forced architectures, default is used if no alternative found.
     */
    public static Set<String> getForcedArchitectures(Repo<DebianRepoWorkContext> repo) {
        Set<String> forcedArchitectures = repo.getWorkContext().getForcedArchitectures();
        // Only a null set falls back to the default; an empty configured set is returned as is.
        return (forcedArchitectures == null) ? DebianAutomaticConstants.DEFAULT_FORCED_ARCHITECTURES
                : forcedArchitectures;
    }

    /**
     * With the first argument separate, at least one value is always checked; allAreBlank(" ",
     * null) is true, allAreBlank(" ", "a") is false.
     */
    public static boolean allAreBlank(String first, String... args) {
        if (!StringUtils.isBlank(first)) {
            return false;
        }
        for (String value : args) {
            if (!StringUtils.isBlank(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is not the negation of allAreBlank: for ("a", " ") both methods return false.
     */
    public static boolean allAreNotBlank(String first, String... args) {
        if (!StringUtils.isNotBlank(first)) {
            return false;
        }
        for (String value : args) {
            if (!StringUtils.isNotBlank(value)) {
                return false;
            }
        }
        return true;
    }
}
