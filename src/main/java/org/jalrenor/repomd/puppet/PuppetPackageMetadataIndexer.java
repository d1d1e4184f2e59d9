/*
 * Rebuilds the release index file of one Puppet module. The module name comes from the work
 * context, and every artifact whose puppet.name attribute equals it is run through
 * PuppetMetadataExtractor. Each result gets its endorsement, supported flag and module group from
 * artifact attributes checked against allowed sets, is converted to an IndexedRelease, and is
 * added to a list. The list is sorted highest version first and written as JSON to
 * PuppetUtils.getReleasesIndexPath. When no artifacts match, or none converts, the index file is
 * deleted instead. All of this runs with the work context in system mode.
 */
package org.jalrenor.repomd.puppet;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.puppet.common.ArtifactAttributesProvider;
import org.jalrenor.repomd.puppet.model.IndexedRelease;
import org.jalrenor.repomd.puppet.model.MetadataToRelease;
import org.jalrenor.repomd.puppet.model.ModuleMetadata;
import org.jalrenor.repomd.puppet.model.ReleaseIndex;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artifact metadata indexer for Puppet module package.
 *
 */
public class PuppetPackageMetadataIndexer implements RepoMetadataIndexer<PuppetWorkContext, IndexEvent> {

    private static final Logger log = LoggerFactory.getLogger(PuppetPackageMetadataIndexer.class);

    @Override
    public void index(Repo<PuppetWorkContext> repo, IndexEvent[] indexEvents) {
        // Same pattern as the extractor: system mode for the whole indexing run, restored in
        // finally even if writing throws.
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<PuppetWorkContext> repo) {
        String moduleName = repo.getWorkContext().getPackageName();
        // Without a module name there is no index path to build, so the method returns and leaves
        // any existing index untouched.
        if (StringUtils.isBlank(moduleName)) {
            log.warn("Could not find the package name on the context, skipping indexing.");
            return;
        }
        Iterable<Artifact> artifacts = repo.findArtifacts(ImmutableMap.of(
                "puppet.name", moduleName));
        // When no artifacts carry this module name, an existing index is removed so it cannot list
        // releases that are gone. The exists check keeps delete from being called on a missing
        // file.
        if (artifacts == null || !artifacts.iterator().hasNext()){
            String releasesIndexPath = PuppetUtils.getReleasesIndexPath(moduleName);
            if(repo.exists(releasesIndexPath)){
                repo.delete(releasesIndexPath);
                log.info("removing index for module '{}'", moduleName);
            }
            return;
        }

        try {
            writeToReleases(repo, artifacts, moduleName);
        } catch (IOException e) {
            log.error("Failed to write release index for module '{}': {}", moduleName, e.getMessage());
            log.debug("Failed to write release index for module '{}'.", moduleName, e);
            // Write failures surface as unchecked exceptions, with the module name in the message.
            throw new RuntimeException("Failed to write release index for module: " + moduleName, e);
        }
    }

    private void writeToReleases(Repo<PuppetWorkContext> repo,
                                 Iterable<Artifact> artifacts,
                                 String moduleName) throws IOException {
        log.debug("Starting to write releases index for module '{}'", moduleName);
        String releaseIndexPath = PuppetUtils.getReleasesIndexPath(moduleName);
        ReleaseIndex releaseIndex = new ReleaseIndex();
        ArrayList<IndexedRelease> releases = new ArrayList<>();

        PuppetWorkContext context = repo.getWorkContext();
        ArtifactAttributesProvider provider = context.getArtifactAttributesProvider();

        MetadataToRelease metadataToReleases = new MetadataToRelease();

        PuppetMetadataExtractor extractor = new PuppetMetadataExtractor();

        // The allowed value sets are built once and shared by every artifact in the loop.
        Set<String> validEndorsements = getValidEndorsements(repo);
        Set<String> validModuleGroups = getValidModuleGroups(repo);

        for(Artifact artifact : artifacts){
            IndexedRelease release = null;
            // Any exception for a single artifact is caught and logged, and that artifact is left
            // out. One bad tarball or attribute therefore does not stop the rest of the index.
            try {
                // extract also writes the default puppet.* attributes on an artifact's first
                // extraction. The attribute reads just below therefore see those defaults when
                // nothing else set them.
                ModuleMetadata md = extractor.extract(repo, artifact);

                // These attribute values replace whatever the parsed metadata holds for
                // endorsement, supported and module group.
                md.setEndorsement(getEndorsement(repo, artifact, validEndorsements));

                md.setSupported(getSupported(repo, artifact));

                md.setModuleGroup(getModuleGroup(repo, artifact, validModuleGroups));

                //convert metadata to release
                release = metadataToReleases.convert(md, provider, artifact);
            }catch (Exception e){
                log.debug("Skipping due to error during puppet metadata extraction from artifact '{}'", artifact.getPath(), e);
                log.error("Skipping due to error during puppet metadata extraction from artifact '{}': " +
                        e.getMessage(), artifact.getPath());
            }

            if(release != null) {
                releases.add(release);
            }
        }

        // If every artifact was skipped, the old index is deleted; unlike the empty-result branch
        // above, there is no exists check before the delete.
        if(releases.isEmpty()){
            log.warn("All artifacts were ignored, no releases to write to the index of module '{}', deleting the existing index file.",
                    moduleName);
            repo.delete(releaseIndexPath);
            return;
        }

        //sort and get latest
        releases.sort((r1, r2) -> -r1.compareTo(r2));
        String latestVersion = releases.get(0).getVersion(); //this will get the higher version
        releaseIndex.setLatestVersion(latestVersion);

        releaseIndex.setReleases(releases);

        //write release
        ObjectMapper objectMapper = new ObjectMapper();
        // The whole index is serialized into memory and then written in a single repo.write call,
        // which replaces the previous file at the same path.
        byte[] bytes = objectMapper.writeValueAsBytes(releaseIndex);
        log.debug("Preparing to write puppet releases index for repo '{}' on module '{}' ", repo.getId(), moduleName);
        repo.write(releaseIndexPath, new ByteArrayInputStream(bytes));
        log.info("Finished writing puppet releases index for repo '{}' on module '{}' ", repo.getId(), moduleName);
    }

    /**
     * Boolean.valueOf(String) is true only for "true" in any letter case. A missing attribute or
     * any other text gives false, and a non-String value makes the cast throw, which is caught
     * here and also gives false.
     */
    private Boolean getSupported(Repo<PuppetWorkContext> repo, Artifact artifact) {
        Boolean supported = null;
        try {
            supported = Boolean.valueOf((String) repo.getAttribute(artifact.getPath(), "puppet.supported"));
        }catch (Exception e){
            log.warn("Invalid value found for puppet.supported attribute on artifact '{}'",
                    artifact.getPath());
            log.debug("Invalid value found for puppet.supported attribute on artifact '{}'",
                    artifact.getPath(), e);
        }

        if(supported != null) {
            return supported;
        }
        return false;
    }

    /**
     * A missing group, or one outside the allowed set, falls back to "base".
     */
    private String getModuleGroup(Repo<PuppetWorkContext> repo, Artifact artifact, Set<String> validValues) {
        return getAttributeValueOrDefault(repo, artifact, "puppet.module_groups",
                validValues, "base");
    }

    /**
     * A missing endorsement, or one outside the allowed set, falls back to null.
     */
    private String getEndorsement(Repo<PuppetWorkContext> repo, Artifact artifact, Set<String> validValues) {
        return getAttributeValueOrDefault(repo, artifact, "puppet.endorsement",
                validValues, null);
    }

    /**
     * A missing attribute gives null, which fails the contains check, so it is logged as invalid
     * and replaced by the default. A non-String value makes the cast throw; that exception reaches
     * the loop in writeToReleases and the artifact is skipped.
     */
    private String getAttributeValueOrDefault(Repo<PuppetWorkContext> repo, Artifact artifact, String attrName,
                                          Set<String> validValues, String defaultValue) {
        String value = (String) repo.getAttribute(artifact.getPath(),
                attrName);

        if(!validValues.contains(value)){
            log.warn("Invalid value for attribute '{}' on path '{}': '{}', using default value '{}'",
                    attrName, artifact.getPath(), value, defaultValue);
            value = defaultValue;
        }
        return value;
    }

    /**
     * The allowed groups are the built-in PuppetUtils values plus any extra groups the work
     * context supplies.
     */
    private Set<String> getValidModuleGroups(Repo<PuppetWorkContext> repo) {
        Set<String> validValues = Sets.newHashSet(PuppetUtils.VALID_MODULE_GROUPS);
        Set<String> additionalModuleGroup = repo.getWorkContext().getAdditionalModuleGroup();
        return unionSets(validValues, additionalModuleGroup);
    }

    /**
     * The allowed endorsements are the built-in PuppetUtils values plus any extras from the work
     * context.
     */
    private Set<String> getValidEndorsements(Repo<PuppetWorkContext> repo) {
        Set<String> validValues = Sets.newHashSet(PuppetUtils.VALID_ENDORSEMENTS);
        Set<String> additionalEndorsements = repo.getWorkContext().getAdditionalEndorsements();
        return unionSets(validValues, additionalEndorsements);

    }

    /**
     * Either set may be null and then counts as empty. The result is a new set, so neither input
     * is changed.
     */
    private Set<String> unionSets(Set<String> set1, Set<String> set2) {
        Set<String> result = Sets.newHashSet();
        result.addAll(set1 != null ? set1 : Collections.<String>emptySet());
        result.addAll(set2 != null ? set2 : Collections.<String>emptySet());
        return result;
    }

}
