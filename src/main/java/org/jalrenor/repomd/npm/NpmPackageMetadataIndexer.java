/*
 * Rebuilds the per-package npm metadata file for the package named in the work context. index
 * switches the context to system mode around indexAsSystem. That method deletes cached version
 * metadata for Delete events, gathers the artifacts whose npm.name attribute matches, and extracts
 * each version through NpmMetadataExtractor. It then writes the grouped JSON through
 * PackageMetadataStream. Dist tags come from the existing file and from npm.disttag attributes on
 * Add events, and those attributes are cleared after the write.
 */
package org.jalrenor.repomd.npm;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.util.ISO8601Utils;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmPackageMetadataIndexer implements RepoMetadataIndexer<NpmWorkContext, NpmIndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(NpmPackageMetadataIndexer.class);

    @Override
    public void index(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        // Must be called as a system user since we write to the cache folder
        repo.getWorkContext().setSystem();
        // unsetSystem sits in finally, so the context leaves system mode even when indexing
        // throws.
        try {
            indexAsSystem(repo, indexEvents);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        // Runs before the package-name check, so cached version files of deleted packages are
        // removed even when no package name is set.
        removeDeletedPackagesCache(repo, indexEvents);
        String packageName = repo.getWorkContext().packageName();
        if (StringUtils.isBlank(packageName)) {
            log.warn("Could not find the package name on the context, skipping indexing.");
            return;
        }
        String packageMetadataPath = NpmUtils.getPackageMetadataPath(packageName);
        Artifact packageMetadata = repo.artifact(packageMetadataPath);
        // Null events with an existing package file means nothing is rebuilt; with null events and
        // no file yet, the file is built from scratch.
        if (indexEvents == null && packageMetadata != null) {
            // No index events were given and the package metadata already exists, so nothing is rebuilt
            return;
        }
        // Tarballs are found by the npm.name attribute that NpmMetadataExtractor sets on them when
        // it caches their metadata.
        Iterable<Artifact> artifacts = repo.findArtifacts(ImmutableMap.of("npm.name", packageName));

        // When no tarball of the package is left, the package metadata file is deleted instead of
        // being written empty.
        if (artifacts == null || !artifacts.iterator().hasNext()) { //If there are no more versions of this package in this repository
            if (repo.exists(packageMetadataPath)) {
                repo.delete(packageMetadataPath);
            }
            return;
        }
        List<NpmMetadata> mds = Lists.newArrayList();
        NpmMetadataExtractor extractor = new NpmMetadataExtractor();
        for (Artifact artifact : artifacts) {
            // An exception from one artifact is logged at debug level and that artifact is
            // skipped, so one unreadable tarball does not stop the others.
            try {
                // Making sure the found artifact still exists before extracting its metadata
                if (repo.exists(artifact.getPath())) {
                    NpmMetadata md = extractor.extract(repo, artifact);
                    //Checking if there is a version for this package
                    if (NpmUtils.isNameAndVersionValid(md)) {
                        // Only metadata passing NpmUtils.isNameAndVersionValid is grouped; extract
                        // may return an empty NpmMetadata for a tarball without a usable
                        // package.json.
                        mds.add(md);
                    }
                }
            } catch (Exception e) {
                log.debug("Skipping due to error during npm package extraction: " + e.getMessage(), e);
            }
        }

        // If every artifact failed or was invalid, nothing is written, and the existing file and
        // npm.disttag attributes stay as they are.
        if (mds.size() > 0) {
            // If at least one version of this package exists, write its metadata
            write(repo, packageMetadataPath, mds, getTagsMap(repo, indexEvents));
            // getTagsMap has already read the tags as an argument to write before this clears
            // npm.disttag; swapping the two would lose every event's tag.
            removeDistTagAttribute(repo, indexEvents);
        }
    }

    /**
     * Sets npm.disttag to null on the artifact of every event, Add or Delete alike.
     */
    private void removeDistTagAttribute(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        if (indexEvents != null) {
            for (NpmIndexEvent indexEvent : indexEvents) {
                repo.setAttribute(indexEvent.getArtifact().getPath(), "npm.disttag", null);
            }
        }
    }

    /**
     * Maps each dist tag to the version of the Add event whose artifact carries it; for example,
     * tag beta on an event for version 2.0.0-rc.1 gives beta -> 2.0.0-rc.1. When two events carry
     * the same tag, the later one in the array wins. Null events give an empty map.
     */
    private Map<String, String> getTagsMap(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        Map<String, String> tagsMap = new HashMap<>();
        if (indexEvents != null) {
            for (NpmIndexEvent indexEvent : indexEvents) {
                if (indexEvent instanceof NpmIndexEvent.Add) {
                    String tag = (String) repo.getAttribute(indexEvent.getArtifact().getPath(), "npm.disttag");
                    if (StringUtils.isNotBlank(tag)) {
                        tagsMap.put(tag, indexEvent.getVersion());
                    }
                }
            }
        }
        return tagsMap;
    }


    /**
     * Uses the name and version carried by each Delete event rather than artifact attributes, and
     * deletes that version's cached metadata file if present; events missing either value are
     * skipped.
     */
    private void removeDeletedPackagesCache(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        if (indexEvents == null) {
            return;
        }
        for (NpmIndexEvent indexEvent : indexEvents) {
            if (!(indexEvent instanceof NpmIndexEvent.Delete)) {
                continue;
            }
            String path = indexEvent.getArtifact().getPath();
            String packageName = indexEvent.getName();
            String packageVersion = indexEvent.getVersion();
            if (StringUtils.isBlank(packageName) || StringUtils.isBlank(packageVersion)) {
                log.debug("Unable to find npm.name and npm.version properties on '{}'", path);
                continue;
            }
            String versionMetadataPath = NpmUtils.getVersionMetadataPath(packageName, packageVersion);
            if (repo.exists(versionMetadataPath)) {
                //remove the cached version metadata
                repo.delete(versionMetadataPath);
            }
        }
    }

    /**
     * The JSON is not built here: PackageMetadataStream produces it in its write(sink) while
     * repo.write reads from it.
     */
    private void write(Repo<NpmWorkContext> repo, String packageMetadataPath, List<NpmMetadata> metadata, Map<String, String> tags) {
        log.info("Preparing to write npm package metadata for repo '{}' on path '{}'", repo.getId(), packageMetadataPath);
        InputStream input = new PackageMetadataStream(repo.getWorkContext().getExecutorService(), repo, packageMetadataPath, metadata, tags);
        // Afterwards npm.modified is set from the lastModified of the version NpmUtils.getLatest
        // picks, ordered by publish date when the context asks for it.
        repo.write(packageMetadataPath, input);
        // Place the npm modified attribute, representing the most recent last modified content
        repo.setAttribute(packageMetadataPath, "npm.modified", NpmUtils.getLatest(metadata, repo.getWorkContext().sortByPublishDate()).lastModified);
        log.info("Finished writing npm package metadata for repo '{}' on path '{}'", repo.getId(), packageMetadataPath);
    }

    /**
     * Supplies the package metadata JSON to repo.write. Its fields hold the versions to group, the
     * repository, the target path (also read for the prior dist tags) and the tags from index
     * events.
     */
    private static class PackageMetadataStream extends OutputToInputStream {
        private final List<NpmMetadata> metadata;
        private final Repo<NpmWorkContext> repo;
        private final String packageMetadataPath;
        private final Map<String, String> mapOfTags;

        private PackageMetadataStream(ExecutorService executor, Repo<NpmWorkContext> repo, String packageMetadataPath, List<NpmMetadata> metadata, Map<String, String> mapOfTags) {
            super(executor);
            this.metadata = metadata;
            this.repo = repo;
            this.packageMetadataPath = packageMetadataPath;
            this.mapOfTags = mapOfTags;
        }

        @SuppressWarnings({"ConstantConditions"})
        @Override
        protected void write(OutputStream sink) throws IOException {
            // The mapper becomes the generator's codec so that writeObject can serialize the
            // NpmPackageMetadata with pretty printing.
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
            ObjectMapper mapper = new ObjectMapper(jsonFactory);
            jsonGenerator.setCodec(mapper)
                    .useDefaultPrettyPrinter();
            // Write the root object
            jsonGenerator.writeObject(buildGroupMetadata(sink));
        }

        private NpmPackageMetadata buildGroupMetadata(OutputStream sink) throws IOException {
            if (metadata == null || metadata.isEmpty()) {
                return null;
            }
            // Only distTags is taken over from the existing file; everything else is rebuilt from
            // the extracted versions.
            NpmPackageMetadata originalNpmPackageMetadata = getCurrentPackageMetadata(sink);
            NpmPackageMetadata npmPackageMetadata = new NpmPackageMetadata();
            if (originalNpmPackageMetadata != null) {
                npmPackageMetadata.distTags = originalNpmPackageMetadata.distTags;
            }

            for (NpmMetadata npmMetadata : metadata) {
                // Fix the "id"
                npmMetadata.id = npmMetadata.name + '@' + npmMetadata.version;
                // Add them to the grouped metadata
                npmPackageMetadata.versions.map.put(npmMetadata.version, npmMetadata);
            }
            // Fix the latest version tag and time tags
            NpmMetadata latestNpmMetadata = NpmUtils.getLatest(metadata, repo.getWorkContext().sortByPublishDate());
            NpmUtils.mergeGeneralFieldsFromLatestVersion(npmPackageMetadata, latestNpmMetadata);


            if (!mapOfTags.isEmpty()) {
                npmPackageMetadata.distTags.getMap().putAll(mapOfTags);
            }
            // latest is added after the event tags are merged, so it is set last, from
            // NpmUtils.getLatest's choice.
            npmPackageMetadata.distTags.add("latest", latestNpmMetadata.version);
            npmPackageMetadata.time.add("modified", formatDate(latestNpmMetadata));
            // created comes from the last list entry, in the order findArtifacts returned the
            // artifacts, while modified uses the chosen latest version.
            NpmMetadata oldestNpmMetadata = metadata.get(metadata.size() - 1);
            npmPackageMetadata.time.add("created", formatDate(oldestNpmMetadata));

            for (NpmMetadata npmMetadata : metadata) {
                npmPackageMetadata.time.add(npmMetadata.version, formatDate(npmMetadata));
            }
            return npmPackageMetadata;
        }

        /**
         * Return the current package metadata that is already written on disk inside the joined package-metadata.json file.
         * This is in order to find out the last known dist tags.
         *
         * @return null if package metadata is not present on disk, or is not readable.
         */
        private NpmPackageMetadata getCurrentPackageMetadata(OutputStream sink) {
            // Returns null when the file is missing, unreadable or fails to parse, and the caller
            // then starts from the dist tags of a new NpmPackageMetadata.
            InputStream stream;
            try {
                if (!repo.exists(packageMetadataPath) || !repo.canRead(packageMetadataPath)) {
                    return null;
                }
                stream = repo.read(packageMetadataPath);
                return getMapper(sink).readValue(stream, NpmPackageMetadata.class);
            } catch (IOException e) {
                log.warn("Retrieving current NpmPackageMetadata state has failed.", e);
                return null;
            }
        }

        private ObjectMapper getMapper(OutputStream sink) throws IOException {
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
            ObjectMapper mapper = new ObjectMapper(jsonFactory);
            jsonGenerator.setCodec(mapper)
                    .useDefaultPrettyPrinter();
            return mapper;
        }

        /**
         * Formats lastModified, given in epoch milliseconds, as an ISO-8601 string that includes
         * milliseconds.
         */
        private String formatDate(NpmMetadata npmMetadata) {
            return ISO8601Utils.format(new Date(npmMetadata.lastModified), true);
        }
    }
}
