/*
 * Finds Debian package artifacts in a repository and pairs each with its package metadata. When an
 * index event is given, its distribution, component and architecture narrow the search, using
 * attribute names taken from the repository's work context. Without an event, every .deb file
 * under the root is taken. The artifacts are then kept only if their length reads as positive,
 * mapped through a transformer backed by the metadata cache, and any null results are dropped.
 * Small helpers resolve the forced architecture set and test groups of strings for blankness.
 */
package org.jalrenor.repomd.debian.util;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianIndexEvent;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.packages.ArtifactWithPackageMetadata;
import org.jalrenor.repomd.debian.packages.DebianPackagesMetadataCache;
import org.jalrenor.repomd.debian.packages.ToArtifactWithPackageMetadataTransformer;

public final class DebianUtils {

    private static final String REPO_ROOT_PATH = "";
    private static final String WILDCARD = "*";

    private DebianUtils() {
        // util class
    }

    /**
     * The result is a lazy Guava view, so filtering, transformation and cache lookups run when it
     * is iterated and again on each new iteration.
     */
    public static Iterable<ArtifactWithPackageMetadata> getDebianArtifactsWithPackageMetadata(Repo<DebianRepoWorkContext> repo,
        DebianPackagesMetadataCache cache, DebianIndexEvent indexEvent) {

        Iterable<Artifact> debArtifacts;

        if (indexEvent != null) {
            debArtifacts = getDebianArtifactsAccordingToEvent(repo, indexEvent);
        } else {
            debArtifacts = getAllDebianArtifactsFromRepo(repo);
        }

        // Filtering before transformation means the transformer only sees non-null artifacts whose
        // length was read as positive.
        Iterable<Artifact> existingDebArtifacts = Iterables.filter(debArtifacts, onlyExistingArtifacts());
        Iterable<ArtifactWithPackageMetadata> unfilteredMds = Iterables.transform(existingDebArtifacts,
            new ToArtifactWithPackageMetadataTransformer(repo, cache));

        // Null results from the transformer are removed, so callers get only non-null pairs.
        return Iterables.filter(unfilteredMds, Predicates.notNull());
    }

    public static Iterable<Artifact> getAllDebianArtifactsFromRepo(Repo<DebianRepoWorkContext> repo) {
        // Searches from the empty root path with the pattern "*.deb".
        return repo.findArtifacts(REPO_ROOT_PATH, WILDCARD + DebianConstants.DEB_FILE_EXT);
    }

    private static Iterable<Artifact> getDebianArtifactsAccordingToEvent(Repo<DebianRepoWorkContext> repo,
        DebianIndexEvent indexEvent) {

        // The hash set drops duplicates returned by the coordinate search, based on Artifact
        // equality.
        Set<Artifact> artifacts = Sets.newHashSet();

        // The keys come from the work context's attribute provider and the values come from the
        // event. A null event field is stored as a null value, which HashMap allows.
        Map<String, String> coordinates = Maps.newHashMap();
        DebianRepoWorkContext context = repo.getWorkContext();
        coordinates.put(context.getArtifactAttributesProvider().getDistributionAttributeName(),
            indexEvent.getDistribution());
        coordinates.put(context.getArtifactAttributesProvider().getComponentAttributeName(),
            indexEvent.getComponent());
        coordinates.put(context.getArtifactAttributesProvider().getArchitectureAttributeName(),
            indexEvent.getArchitecture());

        Iterables.addAll(artifacts, repo.findArtifacts(coordinates));

        return artifacts;
    }

    public static Set<String> getForcedArchitectures(Repo<DebianRepoWorkContext> repo) {
        Set<String> forcedArchitectures = repo.getWorkContext().getForcedArchitectures();
        // Only a null set falls back to the default. A configured empty set is returned as is.
        forcedArchitectures = forcedArchitectures == null ? DebianAutomaticConstants.DEFAULT_FORCED_ARCHITECTURES : forcedArchitectures;
        return forcedArchitectures;
    }

    /**
     * Returns a predicate that accepts only non-null artifacts whose file exists.
     *
     * @return existing artifacts predicate
     */
    private static Predicate<? super Artifact> onlyExistingArtifacts() {
        return new Predicate<Artifact>() {
            @Override
            public boolean apply(@Nullable Artifact artifact) {
                return artifact != null && fileExists(artifact);
            }
        };
    }

    /**
     * Return true if a file (marked by {@link org.jalrenor.repomd.Artifact}) exists.
     *
     * @param artifact the artifact
     * @return true if the artifact's length can be read and is positive
     */
    private static boolean fileExists(Artifact artifact) {
        // Any exception while reading the length counts as missing, and so does a zero length.
        try {
            return artifact.getLength() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when first and every extra string are null, empty or whitespace. With no
     * extras, only first is checked.
     */
    public static boolean allAreBlank(String first, String... rest) {
        if (!StringUtils.isBlank(first)) return false;
        for (String string : rest) {
            if (!StringUtils.isBlank(string)) return false;
        }
        return true;
    }

    /**
     * Returns false at the first string that is null, empty or whitespace-only.
     */
    public static boolean allAreNotBlank(String first, String... rest) {
        if (!StringUtils.isNotBlank(first)) return false;
        for (String string : rest) {
            if (!StringUtils.isNotBlank(string)) return false;
        }
        return true;
    }
}
