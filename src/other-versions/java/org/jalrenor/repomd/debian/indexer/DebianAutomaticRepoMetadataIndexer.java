/*
 * Builds the Debian dists indexes. It groups package metadata into a map from distribution to
 * packages context (distribution, component, architecture) to metadata list, passes each context
 * to a packages indexer, persists the transaction, and then indexes that distribution's Release.
 * Without events it scans every deb artifact and places each one by the coordinates from the
 * attributes provider. It then adds empty contexts for forced architectures, copies 'all' packages
 * into sibling architectures, and keeps contexts for Packages files that already exist. With
 * events, it loads only the contexts of those events plus derived forced-architecture and 'all'
 * follow-up events.
 */
package org.jalrenor.repomd.debian.indexer;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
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

public class DebianAutomaticRepoMetadataIndexer implements DebianRepoMetadataIndexer {

    private static final Logger log = LoggerFactory.getLogger(DebianTrivialRepoMetadataIndexer.class);

    /**
     * Passed to DebianUtils whenever deb artifacts are loaded together with their parsed package
     * metadata.
     */
    private final DpkgPackagesMetadataCache cache;

    public DebianAutomaticRepoMetadataIndexer( DpkgPackagesMetadataCache cache ) {
        this.cache = cache;
    }

    @Override
    public void index(Repo<DebianRepoWorkContext> repo, @Nullable DebianIndexEvent[] indexEvents) {

        // One release indexer is created per index call and reused for every distribution.
        DebianReleaseMetadataIndexer releaseIndexer = new DebianReleaseMetadataIndexer( repo );

        log.trace( "Creating automatic index for Debian repository {}", repo.getId() );

        // maps distribution <--> context <--> packages metadata
        final Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap;

        // Null or an empty array selects the full scan of all deb artifacts; any event limits the
        // work to the affected contexts.
        if ( indexEvents != null && indexEvents.length > 0 ) {
            mdsMap = getDebianPackagesMetadataPerDistributionAndContext( repo, indexEvents );
        } else {
            mdsMap = getDebianPackagesMetadataPerDistributionAndContext( repo );
        }

        // Distributions are visited in HashMap order; each one is fully indexed and persisted
        // before the next.
        for ( Map.Entry<String, Map<DebianPackagesContext, List<DpkgMetadata>>> distributionEntry : mdsMap.entrySet() ) {
            String distribution = distributionEntry.getKey();

            // maps context <--> packages metadata
            Map<DebianPackagesContext, List<DpkgMetadata>> packageMetadatasByContext = distributionEntry.getValue();

            // A fresh packages indexer is created inside this call for every distribution.
            indexDistributionPackages( repo, packageMetadatasByContext );

            // persist the calculated packages metadata before indexing the release
            repo.getWorkContext().persistCurrentTransaction();

            releaseIndexer.indexRelease( distribution );

            log.trace( "Finished automatic index for Debian repository {}", repo.getId() );
        }
    }

    /**
     * Returns packages metadata for all distributions which the artifacts belong to in context
     * of metadata of all distributions and architectures. This metadata is aggregated for all
     * components within a distribution.
     */
    private Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> getDebianPackagesMetadataPerDistributionAndContext(
            Repo<DebianRepoWorkContext> repo) {
        // maps distribution <--> context <--> packages metadata
        final Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap = Maps.newHashMap();

        // A null event makes DebianUtils return every deb artifact of the repository.
        Iterable<ArtifactWithPackageMetadata> mds = DebianUtils.getDebianArtifactsWithPackageMetadata( repo, cache,
                null );
        // One artifact may land in several contexts, one for each coordinate combination.
        for ( ArtifactWithPackageMetadata artifactWithMetadata : mds ) {
            addContextAndMetadataToMap( mdsMap, repo.getWorkContext().getArtifactAttributesProvider(), artifactWithMetadata);
        }

        // Order matters: forced contexts are added first so that the 'all' step copies 'all'
        // packages into them as well. Contexts from existing Packages files are added last, so
        // they stay empty unless artifacts already filled them.
        ensurePackagesContextForForcedArchitectures( repo, mdsMap );
        // Add packages that belong to "all" architecture to all other architectures under the same distribution.
        addPackageMetadataOfAllArchitectureToOtherArchitectures( mdsMap );
        // Add empty contexts from existing package files.
        createEmptyContextsFromAllExistingPackagesFiles(repo, mdsMap);

        return mdsMap;
    }

    /**
     * Returns packages metadata per distribution and context for the given index events, extended by
     * events for forced architectures and for architectures affected by 'all' packages.
     */
    private Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> getDebianPackagesMetadataPerDistributionAndContext(
            Repo<DebianRepoWorkContext> repo, DebianIndexEvent[] initialIndexEvents ) {
        // maps distribution <--> context <--> packages metadata
        final Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap = Maps.newHashMap();

        // A HashSet drops events equal to ones already added, so a derived event that matches an
        // initial one is processed once.
        Set<DebianIndexEvent> allIndexEvents = Sets.newHashSet(initialIndexEvents);
        // Forced-architecture and 'all' follow-up events are derived from the initial events only,
        // never from each other.
        allIndexEvents.addAll(addForceArchitectures(repo, initialIndexEvents));
        allIndexEvents.addAll(addAdditionalAllCalculationEvents(repo, initialIndexEvents));
        DebianIndexEvent[] indexEvents = allIndexEvents.toArray(new DebianIndexEvent[allIndexEvents.size()]);

        // Each event's artifacts are appended to its context's list, and the distribution and
        // context entries are created on demand. An event that matches no artifacts still yields a
        // context with an empty list.
        for (DebianIndexEvent indexEvent : indexEvents) {
            Iterable<ArtifactWithPackageMetadata> mds = DebianUtils.getDebianArtifactsWithPackageMetadata(repo, cache,
                    indexEvent);
            Iterable<DpkgMetadata> packageMetadatas = Iterables.transform(mds, toMetaData);

            // Copies the lazily transformed iterable so the metadata is pulled once before it is
            // appended.
            ArrayList<DpkgMetadata> debianPackageMetadatas = Lists.newArrayList(packageMetadatas);
            getPackagesMetadataEntryForContext(mdsMap, new DebianPackagesContext(indexEvent.getDistribution(), indexEvent.getComponent(), indexEvent.getArchitecture())).addAll(debianPackageMetadatas);
        }

        return mdsMap;
    }

    /**
     * Registers a context for each Packages artifact found under dists and leaves any existing
     * list untouched. Only paths with exactly four elements after the dists prefix are used, read
     * as distribution, component, architecture directory and file name. The 'binary-' prefix is
     * stripped from the architecture directory, so binary-amd64 gives amd64.
     */
    private Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> createEmptyContextsFromAllExistingPackagesFiles(Repo<DebianRepoWorkContext> repo, Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap) {

        Iterable<Artifact> packagesArtifacts = repo.findArtifacts("dists", "Packages");
        for (Artifact packagesArtifact : packagesArtifacts) {
            String packagesRelativePath = StringUtils.removeStart(packagesArtifact.getPath(), "dists");
            String[] pathElements = PathUtils.getPathElements(packagesRelativePath);
            if (pathElements != null && pathElements.length == 4) {
                getPackagesMetadataEntryForContext(mdsMap, new DebianPackagesContext(pathElements[0], pathElements[1],
                        StringUtils.removeStart(pathElements[2], "binary-")));
            }
        }
        return mdsMap;
    }

    /**
     * For each initial event on architecture 'all', emits one event for every Packages file under
     * that distribution and component, so every architecture that shares the 'all' packages is
     * reindexed. The architecture is cut out of the path by string removal:
     * dists/stable/main/binary-i386/Packages yields i386.
     */
    private Set<DebianIndexEvent> addAdditionalAllCalculationEvents(Repo<DebianRepoWorkContext> repo, DebianIndexEvent[] indexEvents) {
        Set<DebianIndexEvent> result = Sets.newHashSet();

        for (DebianIndexEvent indexEvent : indexEvents) {
            if (indexEvent.getArchitecture().equals("all")) {
                String path = "dists/" + indexEvent.getDistribution() + "/" + indexEvent.getComponent() + "/";
                Iterable<Artifact> packagesArtifacts = repo.findArtifacts(path, "Packages");
                for (Artifact packagesArtifact : packagesArtifacts) {
                    String architecture = packagesArtifact.getPath()
                            .replace(path, "")
                            .replace("/Packages", "")
                            .replace("binary-", "");
                    DebianIndexEvent allIndexEvent = new DebianIndexEvent(indexEvent.getDistribution(), indexEvent.getComponent(), architecture);
                    result.add(allIndexEvent);
                }
            }
        }
        return result;
    }

    /**
     * Pairs every initial event with every forced architecture from the work context and keeps the
     * pairs that shouldAddForcedArchitectures accepts. For example, an event for stable/main/amd64
     * with forced architecture i386 adds stable/main/i386 only if that context has no Packages
     * file yet.
     */
    private Set<DebianIndexEvent> addForceArchitectures(Repo<DebianRepoWorkContext> repo, DebianIndexEvent[] indexEvents) {
        Set<DebianIndexEvent> result = Sets.newHashSet();

        for (DebianIndexEvent externalIndexEvent : indexEvents) {
            for (String forcedArchitecture : repo.getWorkContext().getForcedArchitectures()) {
                if (shouldAddForcedArchitectures(externalIndexEvent, repo, forcedArchitecture)) {
                    result.add(new DebianIndexEvent(externalIndexEvent.getDistribution(), externalIndexEvent.getComponent(), forcedArchitecture));
                }
            }
        }
        return result;
    }

    /**
     * Removing dists also removes the Packages files that
     * createEmptyContextsFromAllExistingPackagesFiles would later rediscover, so a later full
     * index starts only from artifact coordinates.
     */
    public void delete(Repo<DebianRepoWorkContext> repo) {
        log.trace( "Deleting automatic index from Debian repository {}", repo.getId() );
        // Delete distribution folder - will remove all the distribution components, architectures etc.
        repo.delete( "dists" );
    }

    /**
     * Passes every context's list to the packages indexer, including the empty lists that come
     * from forced or rediscovered contexts.
     */
    private void indexDistributionPackages( Repo<DebianRepoWorkContext> repo,
            Map<DebianPackagesContext, List<DpkgMetadata>> packageMetadatasByContext ) {
        DebianPackagesMetadataIndexer packagesIndexer = new DebianPackagesMetadataIndexer( repo );

        for ( Map.Entry<DebianPackagesContext, List<DpkgMetadata>> entry : packageMetadatasByContext.entrySet() ) {

            DebianPackagesContext context = entry.getKey();
            List<DpkgMetadata> packageMetadatas = entry.getValue();

            packagesIndexer.indexPackages( packageMetadatas, context );
        }
    }

    /**
     * Makes sure that debian packages that use 'all' architectures are listed in each of the included in 'all' architectures
     */
    private void addPackageMetadataOfAllArchitectureToOtherArchitectures(
            Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap) {
        // Within each distribution, contexts are grouped by component, and the list of the
        // matching 'all' context is appended to every other context of that component. For
        // example, stable/main with all=[a] and amd64=[b] leaves amd64=[b, a]. The 'all' context
        // keeps only its own list, and components without an 'all' context are left alone.
        for (Map.Entry<String, Map<DebianPackagesContext, List<DpkgMetadata>>> distributionEntry : mdsMap.entrySet()) {
            String distribution = distributionEntry.getKey();

            // maps context <--> packages metadata
            Map<DebianPackagesContext, List<DpkgMetadata>> packageMetadatasByContext = distributionEntry.getValue();

            Map<String, List<DebianPackagesContext>> contextsByComponent =
                    groupContextsByComponent(packageMetadatasByContext.keySet());

            for (Map.Entry<String, List<DebianPackagesContext>> entry : contextsByComponent.entrySet()) {
                String component = entry.getKey();
                List<DebianPackagesContext> contexts = entry.getValue();
                DebianPackagesContext allContext = new DebianPackagesContext(distribution, component, "all");

                List<DpkgMetadata> allPackageMetadatas = packageMetadatasByContext.get(allContext);
                if (allPackageMetadatas != null) {
                    for (DebianPackagesContext context : contexts) {
                        if (!context.equals(allContext)) {
                            // get cannot return null here because the contexts come from this
                            // map's own key set, and no keys are added while iterating.
                            packageMetadatasByContext.get(context).addAll(allPackageMetadatas);
                        }
                    }
                }
            }
        }
    }

    /**
     * Buckets contexts by component name; the order within each list follows the iteration order
     * of the given set.
     */
    private Map<String, List<DebianPackagesContext>> groupContextsByComponent(
            Set<DebianPackagesContext> debianPackagesContexts) {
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
     * Makes sure that all contexts with forced architectures exist in mdsMap so that
     * a Packages index is created for each distribution, component and forced architecture
     */
    private void ensurePackagesContextForForcedArchitectures(Repo<DebianRepoWorkContext> repo,
            Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap) {
        // Forced architectures come from DebianUtils for the repository; an empty set skips the
        // whole step.
        Set<String> forcedArchitectures = DebianUtils.getForcedArchitectures(repo);

        if (!forcedArchitectures.isEmpty()) {
            for (Map.Entry<String, Map<DebianPackagesContext, List<DpkgMetadata>>> distributionEntry : mdsMap.entrySet()) {
                String distribution = distributionEntry.getKey();

                // maps context <--> packages metadata
                Map<DebianPackagesContext, List<DpkgMetadata>> packageMetadatasByContext = distributionEntry.getValue();

                // Only components already present in a distribution get forced contexts, so a
                // forced architecture never introduces a new component.
                Set<String> components = Sets.newHashSet(Iterables.transform(packageMetadatasByContext.keySet(),
                        extractComponentFromContext()));

                for (String component : components) {
                    for (String architecture : forcedArchitectures) {
                        DebianPackagesContext packagesContext = new DebianPackagesContext(distribution, component, architecture);
                        // Existing contexts keep their metadata; only missing ones get an empty
                        // list.
                        if (!packageMetadatasByContext.containsKey(packagesContext)) {
                            // create fake entry
                            packageMetadatasByContext.put(packagesContext, Lists.<DpkgMetadata>newArrayList());
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a context to its component, and a null context to null.
     */
    private Function<DebianPackagesContext, String> extractComponentFromContext() {
        return new Function<DebianPackagesContext, String>() {
            @Override
            @Nullable
            public String apply(@Nullable DebianPackagesContext context) {
                return context != null ? context.getComponent() : null;
            }
        };
    }

    /**
     * @return packages metadata entry for given context
     */
    private List<DpkgMetadata> getPackagesMetadataEntryForContext(
            Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap, DebianPackagesContext context) {
        // Creates the distribution map and the context list on first use, so callers can append
        // directly. Calling it without adding anything still registers an empty context, and
        // createEmptyContextsFromAllExistingPackagesFiles relies on this.
        Map<DebianPackagesContext, List<DpkgMetadata>> distContextMap =
                getContextToPackageMetadatasMapForDistribution(mdsMap, context.getDistribution());

        return getPackageMetadataListForContext(distContextMap, context);
    }

    private List<DpkgMetadata> getPackageMetadataListForContext(
            Map<DebianPackagesContext, List<DpkgMetadata>> distContextMap, DebianPackagesContext context) {
        // Returns the live list stored in the map, so additions by the caller change the map's
        // contents.
        List<DpkgMetadata> packageMetadatas = distContextMap.get(context);

        if (packageMetadatas == null) {
            packageMetadatas = Lists.newArrayList();
            distContextMap.put(context, packageMetadatas);
        }

        return packageMetadatas;
    }

    private Map<DebianPackagesContext, List<DpkgMetadata>> getContextToPackageMetadatasMapForDistribution(
            Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap, String distribution) {
        // Returns the live per-distribution map and inserts an empty HashMap when the distribution
        // is first seen.
        Map<DebianPackagesContext, List<DpkgMetadata>> distContextMap = mdsMap.get(distribution);

        if (distContextMap == null) {
            distContextMap = Maps.newHashMap();
            mdsMap.put(distribution, distContextMap);
        }

        return distContextMap;
    }

    private void addContextAndMetadataToMap(Map<String, Map<DebianPackagesContext, List<DpkgMetadata>>> mdsMap,
            ArtifactAttributesProvider attributesProvider, ArtifactWithPackageMetadata deb) {

        DebianArtifactDistributionCoordinates coordinates = attributesProvider
                .getDebDistributionCoordinates(deb.getArtifact());

        // A valid artifact is added to the full product of its coordinates. For example,
        // distributions {stable, testing}, components {main} and architectures {amd64, i386} give
        // four contexts that all hold the same metadata object.
        if (coordinates != null && coordinates.isValid()) {
            // go through each distribution, component and architecture combination and add new packages metadata into corresponding context
            for (String distribution : coordinates.getDistributions()) {
                for (String component : coordinates.getComponents()) {
                    for (String architecture : coordinates.getArchitectures()) {
                        getPackagesMetadataEntryForContext(mdsMap,
                                new DebianPackagesContext(distribution, component, architecture))
                                .add(deb.getMetadata());

                    }
                }
            }
        } else {
            // Null or invalid coordinates only log a warning, and the artifact appears in no
            // Packages index.
            log.warn("Distribution coordinates for debian artifact '{}' are not valid: {}; Artifact is ignored.",
                    deb.getArtifact().getPath(), coordinates);
        }
    }

    /**
     * An 'all' event always pulls in every forced architecture, because its packages are copied
     * there as well. For any other event, the forced context is added only when its Packages file
     * does not exist yet, so existing indexes are not rebuilt for this reason.
     */
    private boolean shouldAddForcedArchitectures(DebianIndexEvent indexEvent, Repo<DebianRepoWorkContext> repo, String forcedArchitecture) {
        if ("all".equals(indexEvent.getArchitecture())) {
            return true;
        } else {
            DebianPackagesContext forcedPackagesContext = new DebianPackagesContext(indexEvent.getDistribution(), indexEvent.getComponent(), forcedArchitecture);
            return !repo.exists(DebianPackagesMetadataIndexer.pathToPackagesFile(forcedPackagesContext, "Packages"));
        }
    }

    /**
     * Extracts the parsed metadata from each artifact pair; null inputs map to null.
     */
    private static Function<ArtifactWithPackageMetadata, DpkgMetadata> toMetaData =
        new Function<ArtifactWithPackageMetadata, DpkgMetadata>() {
            @Override
            @Nullable
            public DpkgMetadata apply( @Nullable ArtifactWithPackageMetadata input ) {
                return input != null ? input.getMetadata() : null;
            }
        };
}
