package org.jalrenor.repomd.debian.indexer;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.ArtifactAttributesProvider;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianArtifactDistributionCoordinates;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.debian.packages.DebianPackagesContext;
import org.jalrenor.repomd.debian.packages.DebianPackagesMetadataIndexer;
import org.jalrenor.repomd.debian.release.DebianReleaseMetadataIndexer;
import org.jalrenor.repomd.debian.util.DebianUtils;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithPackageMetadata;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link DebianRepoMetadataIndexer}
 * Indexes the repository automatically.
 */
public class DebianAutomaticRepoMetadataIndexer implements DebianRepoMetadataIndexer {
    private static final Logger log = LoggerFactory.getLogger(DebianTrivialRepoMetadataIndexer.class);
    private final DpkgPackagesMetadataCache cache;

    public DebianAutomaticRepoMetadataIndexer(DpkgPackagesMetadataCache cache) {
        this.cache = cache;
    }

    /**
     * Index the repository, either for the given index events or as a whole when none are given.
     *
     * @param repo        Debian repository
     * @param indexEvents events to index, may be null
     */
    @Override
    public void index(Repo<DebianRepoWorkContext> repo, @Nullable DebianIndexEvent[] indexEvents) {
        // One release indexer serves every distribution in the loop below.
        DebianReleaseMetadataIndexer releaseIndexer = new DebianReleaseMetadataIndexer(repo);

        Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap;
        //If no indexEvents where supplied, perform a full index (index entire repo from the root.)
        if (indexEvents != null && indexEvents.length > 0) {
            // A null array and an empty array both lead to a full index from the root.
            mdsMap = getDebianPackagesMetadataPerDistributionAndContext(repo, indexEvents);
        } else {
            mdsMap = getDebianPackagesMetadataPerDistributionAndContext(repo);
        }

        // For each distribution, its Packages files are written and the transaction is persisted
        // before its Release file is indexed, because the Release file describes those Packages
        // files.
        for (Map.Entry<String, Map<DebianPackagesContext, List<DpkgMetadata>>> distributionEntry : mdsMap.entrySet()) {
            String distribution = distributionEntry.getKey();
            Map<DebianPackagesContext, List<DpkgMetadata>> packageMetadatasByContext = distributionEntry.getValue();
            long pkgsIndexStart = System.currentTimeMillis();
            indexDistributionPackages(repo, packageMetadatasByContext);
            log.debug("Index of all Packages files under distribution {} in repo {} took {} ms", new Object[]{distribution, repo.getId(), System.currentTimeMillis() - pkgsIndexStart});
            repo.getWorkContext().persistCurrentTransaction();

            long distIndexStart = System.currentTimeMillis();
            releaseIndexer.indexRelease(distribution);
            log.debug("Index of Release file for distribution {} in repo {} took {} ms", new Object[]{distribution, repo.getId(), System.currentTimeMillis() - distIndexStart});
            log.trace("Finished automatic index for Debian repository {}", repo.getId());
        }
    }

    /**
     * Construct a map holding all packages metadata separated by distribution and packages context using mostly
     * Debian artifact attributes.
     * Used when the entire repository is indexed from the root.
     */
    private Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> getDebianPackagesMetadataPerDistributionAndContext(Repo<DebianRepoWorkContext> repo) {
        log.debug("Indexing entire repo {}", repo.getId());
        long artifactRetrievalStart = System.currentTimeMillis();
        Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap = Maps.newHashMap();

        // A null event means no filter, so every Debian artifact in the repository is retrieved.
        Iterable<ArtifactWithPackageMetadata> mds = DebianUtils.getDebianArtifactsWithPackageMetadata(repo, cache, null);
        log.debug("Finished retrieval of all artifacts  in repo {}. took {} ms", repo.getId(), System.currentTimeMillis() - artifactRetrievalStart);

        long eventTransformationStart = System.currentTimeMillis();
        for (ArtifactWithPackageMetadata artifactWithMetadata : mds) {
            // One artifact can land in several contexts, one for each combination of its
            // distributions, components and architectures.
            addContextAndMetadataToMap(mdsMap, repo.getWorkContext().getArtifactAttributesProvider(), artifactWithMetadata);
        }
        // Forced architectures are added before the "all" copy. That way the empty
        // forced-architecture contexts also receive the arch "all" packages.
        ensurePackagesContextForForcedArchitectures(repo, mdsMap);
        // This runs before the contexts of existing Packages files are added, so any context added
        // only in that later step gets no "all" packages.
        addPackageMetadataOfAllArchitectureToOtherArchitectures(repo, mdsMap);

        //Add the contexts of the existing Packages files, even if there are no packages for those contexts.
        createEmptyContextsFromAllExistingPackagesFiles(repo, mdsMap);
        log.debug("Finished transformation and mapping of all artifacts in repo {}. took {} ms", repo.getId(), System.currentTimeMillis() - eventTransformationStart);
        return mdsMap;
    }

    /**
     * Construct a map holding the packages metadata of the given index events, extended by the forced architecture
     * and "all" calculation events, separated by distribution and packages context.
     */
    private Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> getDebianPackagesMetadataPerDistributionAndContext(Repo<DebianRepoWorkContext> repo, DebianIndexEvent[] initialIndexEvents) {
        long eventTransformationStart = System.currentTimeMillis();
        Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap = Maps.newHashMap();
        // The set drops duplicate events, because initial, forced-architecture and "all" expansion
        // events can coincide. This relies on the equality of DebianIndexEvent.
        Set<DebianIndexEvent> allIndexEvents = Sets.newHashSet(initialIndexEvents);
        // Both expansions are derived from the initial events only, never from each other's
        // output.
        allIndexEvents.addAll(addForceArchitectures(repo, initialIndexEvents));
        allIndexEvents.addAll(addAdditionalAllCalculationEvents(repo, initialIndexEvents));
        // The "all" packages of each event's distribution and component join its architectures.
        for (DebianIndexEvent initialIndexEvent : initialIndexEvents) {
            allIndexEvents.add(new DebianIndexEvent(initialIndexEvent.getDistribution(), initialIndexEvent.getComponent(), "all"));
        }
        DebianIndexEvent[] indexEvents = allIndexEvents.toArray(new DebianIndexEvent[allIndexEvents.size()]);
        log.debug("Finished transformation of index events {} , for repo {} in {} ms", new Object[]{Arrays.toString(indexEvents), repo.getId(), System.currentTimeMillis() - eventTransformationStart});
        long mapAndRetrieveStart = System.currentTimeMillis();
        for (DebianIndexEvent indexEvent : indexEvents) {
            long artifactRetrievalStart = System.currentTimeMillis();
            Iterable<ArtifactWithPackageMetadata> mds = DebianUtils.getDebianArtifactsWithPackageMetadata(repo, cache, indexEvent);
            log.debug("Finished retrieval of artifacts for index event {} , in repo {}. took {} ms", new Object[]{indexEvent.toString(), repo.getId(), System.currentTimeMillis() - artifactRetrievalStart});

            long transformAndMapStart = System.currentTimeMillis();
            // Iterables.transform is lazy, so copying into a list runs the retrieval once. A null
            // input maps to a null entry.
            Iterable<DpkgMetadata> packageMetadatas = Iterables.transform(mds, toMetaData);
            ArrayList<DpkgMetadata> debianPackageMetadatas = Lists.newArrayList(packageMetadatas);
            // Events that share a context accumulate into the same list.
            getPackagesMetadataEntryForContext(mdsMap, new DebianPackagesContext(indexEvent.getDistribution(), indexEvent.getComponent(), indexEvent.getArchitecture())).addAll(debianPackageMetadatas);
            log.debug("Finished transformation and mapping for index event {} , in repo {}. took {} ms", new Object[]{indexEvent.toString(), repo.getId(), System.currentTimeMillis() - transformAndMapStart});
        }
        addPackageMetadataOfAllArchitectureToOtherArchitectures(repo, mdsMap);
        log.debug("Finished collection and mapping of all required artifacts for leaves of repo {}: {} in {} ms", new Object[]{repo.getId(), Arrays.toString(mdsMap.keySet().toArray()), System.currentTimeMillis() - mapAndRetrieveStart});

        return mdsMap;
    }

    /**
     * Retrieve the list of all existing Packages files in the Debian repository and add entries to the mdsMap accordingly.
     * If a Packages file exists there is no need for _any_ package metadatas to actually exist under it.
     */
    private Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> createEmptyContextsFromAllExistingPackagesFiles(Repo<DebianRepoWorkContext> repo, Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap) {
        Iterable<Artifact> packagesArtifacts = repo.findArtifacts("dists", "Packages");
        for (Artifact packagesArtifact : packagesArtifacts) {
            // The leading "dists" is stripped, so a path split as
            // distribution/component/binary-architecture/Packages yields four elements.
            String packagesRelativePath = StringUtils.removeStart(packagesArtifact.getPath(), "dists");
            String[] pathElements = PathUtils.getPathElements(packagesRelativePath);
            // Any other depth is skipped, and no context is created for it.
            if (pathElements == null || pathElements.length != 4) {
                continue;
            }

            // The call is made only for its side effect of creating an empty list when the context
            // is missing. Contexts that already exist keep their metadata.
            getPackagesMetadataEntryForContext(mdsMap, new DebianPackagesContext(pathElements[0], pathElements[1], StringUtils.removeStart(pathElements[2], "binary-")));
        }
        return mdsMap;
    }

    /**
     * Collect additional artifact indexing events. For each "all" index event, this method collects an index event
     * for every architecture that has an existing Packages file under the same distribution and component.
     */
    private Set<DebianIndexEvent> addAdditionalAllCalculationEvents(Repo<DebianRepoWorkContext> repo, DebianIndexEvent[] indexEvents) {
        Set<DebianIndexEvent> result = Sets.newHashSet();
        for (DebianIndexEvent indexEvent : indexEvents) {
            // The architecture must be non-null here, since equals is called on it.
            if (indexEvent.getArchitecture().equals("all")) {
                String path = "dists/" + indexEvent.getDistribution() + "/" + indexEvent.getComponent() + "/";
                Iterable<Artifact> packagesArtifacts = repo.findArtifacts(path, "Packages");
                for (Artifact packagesArtifact : packagesArtifacts) {
                    // For example, with path "dists/xenial/main/", the file
                    // "dists/xenial/main/binary-amd64/Packages" yields "amd64".
                    String architecture = packagesArtifact.getPath().replace(path, "").replace("/Packages", "").replace("binary-", "");
                    // This also yields an "all" event when a binary-all Packages file exists. The
                    // caller's set absorbs that duplicate.
                    result.add(new DebianIndexEvent(indexEvent.getDistribution(), indexEvent.getComponent(), architecture));
                }
            }
        }
        return result;
    }

    /**
     * Generate debian index events for the repository's forced architectures, in respect to the supplied
     * {@code indexEvents}. For each index event, an event of the same distribution and component is added for every
     * forced architecture, if the index event is of architecture "all" or the forced architecture has no Packages
     * file yet.
     */
    private Set<DebianIndexEvent> addForceArchitectures(Repo<DebianRepoWorkContext> repo, DebianIndexEvent[] indexEvents) {
        Set<DebianIndexEvent> result = Sets.newHashSet();

        for (DebianIndexEvent externalIndexEvent : indexEvents) {
            // Every event is paired with every forced architecture, and the set removes repeats.
            for (String forcedArchitecture : DebianUtils.getForcedArchitectures(repo)) {
                if (shouldAddForcedArchitectures(externalIndexEvent, repo, forcedArchitecture)) {
                    result.add(new DebianIndexEvent(externalIndexEvent.getDistribution(), externalIndexEvent.getComponent(), forcedArchitecture));
                }
            }
        }
        return result;
    }

    /**
     * Delete all the existing automatic indexes under dists.
     */
    public void delete(Repo<DebianRepoWorkContext> repo) {
        log.trace("Deleting automatic index from Debian repository {}", repo.getId());
        // This removes the whole dists tree, including the Release files and every Packages file.
        repo.delete("dists");
    }

    /**
     * Indexes all the {@link org.jalrenor.repomd.dpkg.model.DpkgMetadata} that are associated with the given Debian
     * distribution.
     *
     * @param repo                      Debian repository
     * @param packageMetadatasByContext {@link java.util.Map} of all the {@link org.jalrenor.repomd.dpkg.model.DpkgMetadata}
     *                                   mapped to their {@link org.jalrenor.repomd.debian.packages.DebianPackagesContext}
     */
    private void indexDistributionPackages(Repo<DebianRepoWorkContext> repo, Map<DebianPackagesContext, List<DpkgMetadata>> packageMetadatasByContext) {
        DebianPackagesMetadataIndexer packagesIndexer = new DebianPackagesMetadataIndexer(repo);
        // Each context is indexed independently. Contexts with empty lists are passed too.
        for (Map.Entry<DebianPackagesContext, List<DpkgMetadata>> entry : packageMetadatasByContext.entrySet()) {
            DebianPackagesContext context = entry.getKey();
            List<DpkgMetadata> packageMetadatas = entry.getValue();
            packagesIndexer.indexPackages(packageMetadatas, context);
        }
    }

    /**
     * Adds empty {@link java.util.List} of {@link org.jalrenor.repomd.dpkg.model.DpkgMetadata} for each forced
     * architecture for the associated distribution and component.
     *
     * @param mdsMap all {@link org.jalrenor.repomd.dpkg.model.DpkgMetadata} mapped by distribution and then by {@link
     *               org.jalrenor.repomd.debian.packages.DebianPackagesContext}
     */
    private void ensurePackagesContextForForcedArchitectures(Repo<DebianRepoWorkContext> repo, Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap) {
        Set<String> forcedArchitectures = DebianUtils.getForcedArchitectures(repo);
        if (!forcedArchitectures.isEmpty()) {
            for (Map.Entry<String, Map<DebianPackagesContext, List<DpkgMetadata>>> distributionEntry : mdsMap.entrySet()) {
                String distribution = distributionEntry.getKey();
                Map<DebianPackagesContext, List<DpkgMetadata>> packageMetadatasByContext = distributionEntry.getValue();

                // Components come only from contexts that already exist for this distribution, so
                // forced architectures never introduce a new component.
                Set<String> components = Sets.newHashSet(Iterables.transform(packageMetadatasByContext.keySet(), extractComponentFromContext()));
                for (String component : components) {
                    for (String architecture : forcedArchitectures) {
                        DebianPackagesContext packagesContext = new DebianPackagesContext(distribution, component, architecture);
                        // An existing context keeps its list; only missing ones get an empty list.
                        if (!packageMetadatasByContext.containsKey(packagesContext)) {
                            packageMetadatasByContext.put(packagesContext, Lists.<DpkgMetadata>newArrayList());
                        }
                    }
                }
            }
        }
    }

    /**
     * If an arch "all" package is added to a distribution / component tuple, it needs to be added to all architectures
     * of the same Packages
     *
     * @param mdsMap
     */
    private void addPackageMetadataOfAllArchitectureToOtherArchitectures(Repo<DebianRepoWorkContext> repo, Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap) {
        for (Map.Entry<String, Map<DebianPackagesContext, List<DpkgMetadata>>> distributionEntry : mdsMap.entrySet()) {
            String distribution = distributionEntry.getKey();
            Map<DebianPackagesContext, List<DpkgMetadata>> packageMetadatasByContext = distributionEntry.getValue();
            Map<String, List<DebianPackagesContext>> contextsByComponent = groupContextsByComponent(packageMetadatasByContext.keySet());
            for (Map.Entry<String, List<DebianPackagesContext>> entry : contextsByComponent.entrySet()) {
                String component = entry.getKey();
                List<DebianPackagesContext> contexts = entry.getValue();
                DebianPackagesContext allContext = new DebianPackagesContext(distribution, component, "all");
                // Without an "all" context for this component, nothing is copied.
                List<DpkgMetadata> allPackageMetadatas = packageMetadatasByContext.get(allContext);
                if (allPackageMetadatas != null) {
                    for (DebianPackagesContext context : contexts) {
                        // Skipping the "all" context keeps its list from being appended to itself,
                        // which would duplicate every entry; an empty context of an architecture
                        // that is not forced keeps no index, so it gets nothing either.
                        boolean emptyNotForced = packageMetadatasByContext.get(context).isEmpty() && !DebianUtils.getForcedArchitectures(repo).contains(context.getArchitecture());
                        if (!context.equals(allContext) && !emptyNotForced) {
                            // The lookup never returns null, because every context here comes from
                            // the map's own key set.
                            packageMetadatasByContext.get(context).addAll(allPackageMetadatas);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param debianPackagesContexts the contexts to group by their component
     */
    private Map<String, List<DebianPackagesContext>> groupContextsByComponent(Set<DebianPackagesContext> debianPackagesContexts) {
        Map<String, List<DebianPackagesContext>> contextsByComponent = Maps.newHashMap();
        for (DebianPackagesContext context : debianPackagesContexts) {
            String component = context.getComponent();
            List<DebianPackagesContext> contexts = contextsByComponent.get(component);
            if (contexts == null) {
                contexts = Lists.newArrayList();
                contextsByComponent.put(component, contexts);
            }
            contexts.add(context);
        }
        return contextsByComponent;
    }

    /**
     * @return a function extracting the component element of a context
     */
    private Function<DebianPackagesContext, String> extractComponentFromContext() {
        return new Function<DebianPackagesContext, String>() {
            @Override
            @Nullable
            public String apply(@Nullable DebianPackagesContext context) {
                // A null context maps to a null component, which then becomes one member of the
                // component set.
                return context != null ? context.getComponent() : null;
            }
        };
    }

    /**
     * @return a list of package metadata for this context
     */
    private List<DpkgMetadata> getPackagesMetadataEntryForContext(Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap, DebianPackagesContext context) {
        Map<DebianPackagesContext, List<DpkgMetadata>> distContextMap = getContextToPackageMetadatasMapForDistribution(mdsMap, context.getDistribution());
        return getPackageMetadataListForContext(distContextMap, context);
    }

    /**
     * @return a list of package metadata for this packages context
     */
    private List<DpkgMetadata> getPackageMetadataListForContext(Map<DebianPackagesContext, List<DpkgMetadata>> distContextMap, DebianPackagesContext context) {
        List<DpkgMetadata> packageMetadatas = distContextMap.get(context);
        // The list is created and stored on first access, so callers can add to the returned list
        // directly.
        if (packageMetadatas == null) {
            packageMetadatas = Lists.newArrayList();
            distContextMap.put(context, packageMetadatas);
        }
        return packageMetadatas;
    }

    /**
     * @return the mapping of packages contexts to package metadatas for the distribution, created if missing
     */
    private Map<DebianPackagesContext, List<DpkgMetadata>> getContextToPackageMetadatasMapForDistribution(Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap, String distribution) {
        Map<DebianPackagesContext, List<DpkgMetadata>> distContextMap = mdsMap.get(distribution);
        // A distribution's map is created on first access, so any context lookup also registers
        // its distribution for indexing.
        if (distContextMap == null) {
            distContextMap = Maps.newHashMap();
            mdsMap.put(distribution, distContextMap);
        }
        return distContextMap;
    }

    /**
     * Map the debian package metadata according to the distribution coordinates of the artifact
     */
    private void addContextAndMetadataToMap(Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap, ArtifactAttributesProvider attributesProvider, ArtifactWithPackageMetadata deb) {
        DebianArtifactDistributionCoordinates coordinates = attributesProvider.getDebDistributionCoordinates(deb.getArtifact());
        // Missing or invalid coordinates cause the artifact to be dropped from every context, with
        // only a warning logged.
        if (coordinates != null && coordinates.isValid()) {
            for (String distribution : coordinates.getDistributions()) {
                for (String component : coordinates.getComponents()) {
                    for (String architecture : coordinates.getArchitectures()) {
                        getPackagesMetadataEntryForContext(mdsMap, new DebianPackagesContext(distribution, component, architecture)).add(deb.getMetadata());
                    }
                }
            }
        } else {
            log.warn("Distribution coordinates for debian artifact '{}' are not valid: {}; Artifact is ignored.", deb.getArtifact().getPath(), coordinates);
        }
    }

    /**
     * @return true if forced packages context for the forced architecture should be added.
     */
    private boolean shouldAddForcedArchitectures(DebianIndexEvent indexEvent, Repo<DebianRepoWorkContext> repo, String forcedArchitecture) {
        // An "all" event always yields every forced architecture, since arch "all" packages belong
        // in each architecture's Packages file.
        if ("all".equals(indexEvent.getArchitecture())) {
            return true;
        }

        DebianPackagesContext forcedPackagesContext = new DebianPackagesContext(indexEvent.getDistribution(), indexEvent.getComponent(), forcedArchitecture);
        // For other architectures, a forced architecture is added only while its Packages file
        // does not exist yet.
        return !repo.exists(DebianPackagesMetadataIndexer.pathToPackagesFile(forcedPackagesContext, "Packages"));
    }

    /**
     * @see Function
     */
    private static Function<ArtifactWithPackageMetadata, DpkgMetadata> toMetaData = new Function<ArtifactWithPackageMetadata, DpkgMetadata>() {
        @Override
        public
        @Nullable
        DpkgMetadata apply(@Nullable ArtifactWithPackageMetadata input) {
            // A null input yields a null metadata entry instead of an exception.
            return input != null ? input.getMetadata() : null;
        }
    };
}
