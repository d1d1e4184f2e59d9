/*
 * Rebuilds an npm package's combined metadata document from the repository artifacts tagged with
 * that package's name. The public index method puts the repo's work context into system mode and
 * then runs the real work. That work first deletes the per-version cache files named by Delete
 * events. It then skips, regenerates or deletes the package document. Regeneration extracts,
 * validates and sorts each artifact's metadata, then streams JSON into repo.write through a
 * PackageMetadataStream that runs on the work context's executor.
 */
package org.jalrenor.repomd.npm;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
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

    public NpmPackageMetadataIndexer() {}

    @Override
    @SuppressWarnings("unchecked")
    public void index(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        // unsetSystem sits in a finally block so the context leaves system mode even when indexing
        // throws.
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    /**
     * Per-version caches are removed before the package name is checked, so Delete events are
     * handled even when the context has no package name.
     */
    @SuppressWarnings("unchecked")
    private void indexAsSystem(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        // if deleted, delete the version cache .npm/package_name/package_name-version.json
        removeDeletedPackagesCache(repo, indexEvents);

        String packageName = repo.getWorkContext().packageName();
        if (StringUtils.isBlank(packageName)) {
            log.warn("Could not find the package name on the context, skipping indexing.");
            return;
        }

        // if the package metadata already exists skip indexing, unless there's an index event.
        String packageMetadataPath = NpmUtils.getPackageMetadataPath(packageName);
        Artifact packageMetadata = repo.artifact(packageMetadataPath);
        // A null events array means a plain refresh, which is skipped once a document exists; an
        // empty array is not null and still triggers a rebuild.
        if (indexEvents == null && packageMetadata != null) {
            return;
        }

        Iterable<Artifact> artifacts = repo.findArtifacts(ImmutableMap.of(NpmUtils.PROP_NAME, packageName));
        // If artifacts exist but none yields valid metadata, mds stays empty and the existing
        // document is left as it is; it is deleted only when no artifact carries the name.
        if (artifacts != null && artifacts.iterator().hasNext()) {
            List<NpmMetadata> mds = Lists.newArrayList();
            NpmMetadataExtractor extractor = new NpmMetadataExtractor();

            for (Artifact artifact : artifacts) {
                try {
                    if (repo.exists(artifact.getPath())) {
                        NpmMetadata md = extractor.extract(repo, artifact);
                        if (NpmUtils.isNameAndVersionValid(md)) {
                            mds.add(md);
                        }
                    }
                } catch (Exception e) {
                    // One failing artifact is logged at debug level and skipped, so the other
                    // versions still reach the document.
                    log.debug("Skipping due to error during npm package extraction: " + e.getMessage(), e);
                }
            }
            if (mds.size() > 0) {
                // Sorting puts the highest version first and the lowest last; buildGroupMetadata
                // relies on that order for the latest and "created" entries.
                NpmUtils.sort(mds);
                write(repo, packageMetadataPath, mds);
            }
        } else {
            if (repo.exists(packageMetadataPath)) {
                repo.delete(packageMetadataPath);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void removeDeletedPackagesCache(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        if (indexEvents == null) {
            return;
        }
        for (NpmIndexEvent indexEvent : indexEvents) {
            // Other event types are ignored here.
            if (indexEvent instanceof NpmIndexEvent.Delete) {
                String path = indexEvent.getArtifact().getPath();
                String packageName = indexEvent.getName();
                String packageVersion = indexEvent.getVersion();
                if (StringUtils.isBlank(packageName) || StringUtils.isBlank(packageVersion)) {
                    log.debug("Unable to find npm.name and npm.version properties on '{}'", path);
                    continue;
                }
                // For name "foo" and version "1.2.0" this is ".npm/foo/foo-1.2.0.json".
                String versionMetadataPath = NpmUtils.getVersionMetadataPath(packageName, packageVersion);
                if (repo.exists(versionMetadataPath)) {
                    repo.delete(versionMetadataPath);
                }
            }
        }
    }

    private void write(Repo<NpmWorkContext> repo, String packageMetadataPath, List<NpmMetadata> metadata) {
        log.info("Preparing to write npm package metadata for repo '{}' on path '{}'", repo.getId(), packageMetadataPath);
        // The JSON is produced on the executor while repo.write consumes it, so the document is
        // built only as it is written.
        InputStream input = new PackageMetadataStream(repo.getWorkContext().getExecutorService(), repo, packageMetadataPath, metadata);
        repo.write(packageMetadataPath, input);
        // getLatest picks the first version without pre-release or build parts, or the first
        // element if there is none, and strips a leading "v" from the versions it visits.
        repo.setAttribute(packageMetadataPath, "npm.modified", NpmUtils.getLatest(metadata).lastModified);
        log.info("Finished writing npm package metadata for repo '{}' on path '{}'", repo.getId(), packageMetadataPath);
    }

    /**
     * Adapts JSON generation to the InputStream that repo.write expects: the generator writes to a
     * sink and the stream's reader receives those bytes.
     */
    private static class PackageMetadataStream extends OutputToInputStream {
        private final List<NpmMetadata> metadata;
        private final Repo<NpmWorkContext> repo;
        private final String packageMetadataPath;

        private PackageMetadataStream(ExecutorService executor, Repo<NpmWorkContext> repo, String
                packageMetadataPath, List<NpmMetadata> metadata) {
            super(executor);
            this.metadata = metadata;
            this.repo = repo;
            this.packageMetadataPath = packageMetadataPath;
        }

        protected void write(OutputStream sink) throws IOException {
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
            ObjectMapper mapper = new ObjectMapper(jsonFactory);
            jsonGenerator.setCodec(mapper).useDefaultPrettyPrinter();
            // buildGroupMetadata returns null for an empty list, which would be written as JSON
            // null; write is only called with a non-empty list.
            jsonGenerator.writeObject(buildGroupMetadata(sink));
        }

        private NpmPackageMetadata buildGroupMetadata(OutputStream sink) throws IOException {
            if ((metadata == null) || metadata.isEmpty()) return null;

            // The stored document is read before it is replaced, and only its dist-tags are kept,
            // so tags other than "latest" survive a rebuild.
            NpmPackageMetadata originalNpmPackageMetadata = getCurrentPackageMetadata(sink);
            final NpmPackageMetadata npmPackageMetadata = new NpmPackageMetadata();
            if (originalNpmPackageMetadata != null) {
                npmPackageMetadata.distTags = originalNpmPackageMetadata.distTags;
            }
            // Add all version metadata to the package metadata
            for (NpmMetadata npmMetadata : metadata) {
                npmMetadata.id = npmMetadata.name + '@' + npmMetadata.version;
                npmPackageMetadata.versions.map.put(npmMetadata.version, npmMetadata);
            }

            // Merge general fields, maintainers, author and keywords from latest package metadata
            NpmMetadata latestNpmMetadata = NpmUtils.getLatest(metadata);
            NpmUtils.mergeGeneralFieldsFromLatestVersion(npmPackageMetadata, latestNpmMetadata);

            // update "dist-tags"
            npmPackageMetadata.distTags.add("latest", latestNpmMetadata.version);

            // update "time"
            npmPackageMetadata.time.add("modified", formatDate(latestNpmMetadata));
            // "created" comes from the lowest version by sort order, not from the earliest
            // timestamp.
            NpmMetadata oldestNpmMetadata = metadata.get(metadata.size() - 1);
            npmPackageMetadata.time.add("created", formatDate(oldestNpmMetadata));
            for (NpmMetadata npmMetadata : metadata) {
                npmPackageMetadata.time.add(npmMetadata.version, formatDate(npmMetadata));
            }
            return npmPackageMetadata;
        }

        private NpmPackageMetadata getCurrentPackageMetadata(OutputStream sink) {
            try {
                // A missing or unreadable document, or an IOException, yields null, and then no
                // dist-tags are carried over.
                if (!repo.exists(packageMetadataPath) || !repo.canRead(packageMetadataPath)) return null;
                InputStream stream = repo.read(packageMetadataPath);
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
            jsonGenerator.setCodec(mapper).useDefaultPrettyPrinter();
            return mapper;
        }

        private String formatDate(NpmMetadata npmMetadata) {
            // With milliseconds enabled, a lastModified of 0 formats as "1970-01-01T00:00:00.000Z"
            // in UTC.
            return ISO8601Utils.format(new Date(npmMetadata.lastModified), true);
        }

    }
}
