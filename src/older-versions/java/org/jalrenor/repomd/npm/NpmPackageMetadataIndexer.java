/*
 * Rebuilds one package's metadata file from every version tarball tagged with its npm.name,
 * running in system mode. Cached version files named by Delete events are removed first. Each
 * matching artifact then goes through NpmMetadataExtractor, and the results are sorted and
 * streamed as one JSON document with versions, dist-tags and times. Finally the package file's
 * npm.modified attribute is set. A null event array means a full reindex, which leaves an existing
 * package file untouched; when no artifacts match, the package file is deleted.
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

/**
 * Indexes all npm version metadata to a single package metadata file.
 */
public class NpmPackageMetadataIndexer implements RepoMetadataIndexer<NpmWorkContext, NpmIndexEvent> {

    private static final Logger log = LoggerFactory.getLogger(NpmPackageMetadataIndexer.class);

    @Override
    public void index(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    /**
     * The cache files of deleted versions are removed first, whether or not a package name is
     * available.
     */
    private void indexAsSystem(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        removeDeletedPackagesCache(repo, indexEvents);

        // The package is taken from the work context, not from the events.
        String packageName = repo.getWorkContext().packageName();
        if (StringUtils.isBlank(packageName)) {
            log.warn("Could not find the package name on the context, skipping indexing.");
            return;
        }

        String packageMetadataPath = NpmUtils.getPackageMetadataPath(packageName);
        Artifact packageMetadata = repo.artifact(packageMetadataPath);
        if (indexEvents == null && packageMetadata != null) {
            // only when indexing everything we must do it only when no package metadata already exists.
            // a metadata file should only exist when it already existed before this indexing operation
            // or when we tried to index everything already indexed it
            return;
        }

        // Only artifacts whose npm.name attribute equals the package name are found; the
        // extractor's writeToCache is what sets that attribute.
        Iterable<Artifact> artifacts = repo.findArtifacts(ImmutableMap.of("npm.name", packageName));
        if (artifacts != null && artifacts.iterator().hasNext()) {
            List<NpmMetadata> mds = Lists.newArrayList();
            NpmMetadataExtractor extractor = new NpmMetadataExtractor();
            for (Artifact artifact : artifacts) {
                try {
                    NpmMetadata md = extractor.extract(repo, artifact);
                    mds.add(md);
                } catch (Exception e) {
                    log.error("Error during npm package extraction: " + e.getMessage(), e);
                }
            }
            // If every extraction failed, nothing is written and any existing package file stays
            // as it was.
            if (mds.size() > 0) {
                // buildGroupMetadata treats the last list element as the oldest version, so it
                // depends on this sort order.
                NpmUtils.sort(mds);
                write(repo, packageMetadataPath, mds);
            }
        } else if (repo.exists(packageMetadataPath)) {
            repo.delete(packageMetadataPath);
        }

    }

    /**
     * Only Delete events that carry both a name and a version are acted on; Add events and a null
     * array change nothing here.
     */
    private void removeDeletedPackagesCache(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        if (indexEvents == null) {
            return;
        }
        for (NpmIndexEvent indexEvent : indexEvents) {
            if (indexEvent instanceof NpmIndexEvent.Delete) {
                String path = indexEvent.getArtifact().getPath();
                String packageName = indexEvent.getName();
                String packageVersion = indexEvent.getVersion();
                if (StringUtils.isBlank(packageName) || StringUtils.isBlank(packageVersion)) {
                    log.debug("Unable to find npm.name and npm.version properties on '{}'", path);
                    continue;
                }
                String versionMetadataPath = NpmUtils.getVersionMetadataPath(packageName, packageVersion);
                if (repo.exists(versionMetadataPath)) {
                    repo.delete(versionMetadataPath);
                }
            }
        }
    }

    private void write(Repo<NpmWorkContext> repo, String packageMetadataPath, List<NpmMetadata> metadata) {
        log.info("Preparing to write npm package metadata for repo '{}' on path '{}'", repo.getId(), packageMetadataPath);
        InputStream input = new PackageMetadataStream(repo.getWorkContext().getExecutorService(), metadata);
        repo.write(packageMetadataPath, input);
        // npm.modified records the lastModified of the version that NpmUtils.getLatest picks, the
        // same value used for the modified time in the JSON.
        repo.setAttribute(packageMetadataPath, "npm.modified", NpmUtils.getLatest(metadata).lastModified);
        log.info("Finished writing npm package metadata for repo '{}' on path '{}'", repo.getId(), packageMetadataPath);
    }

    private static class PackageMetadataStream extends OutputToInputStream {

        private List<NpmMetadata> metadata;

        private PackageMetadataStream(ExecutorService executor, List<NpmMetadata> metadata) {
            super(executor);
            this.metadata = metadata;
        }

        @Override
        protected void write(OutputStream sink) throws IOException {
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
            ObjectMapper mapper = new ObjectMapper(jsonFactory);
            jsonGenerator.setCodec(mapper).useDefaultPrettyPrinter();
            jsonGenerator.writeObject(buildGroupMetadata());
        }

        private NpmPackageMetadata buildGroupMetadata() {
            if (metadata == null || metadata.isEmpty()) {
                return null;
            }
            NpmPackageMetadata npmPackageMetadata = new NpmPackageMetadata();

            for (NpmMetadata npmMetadata : metadata) {
                // The id is written into the shared NpmMetadata objects, so the caller's list is
                // changed too.
                npmMetadata.id = npmMetadata.name + '@' + npmMetadata.version;
                npmPackageMetadata.versions.map.put(npmMetadata.version, npmMetadata);
            }

            NpmMetadata latestNpmMetadata = NpmUtils.getLatest(metadata);
            NpmUtils.mergeGeneralFieldsFromLatestVersion(npmPackageMetadata, latestNpmMetadata);

            // DistTags
            npmPackageMetadata.distTags.add("latest", latestNpmMetadata.version);

            // Time
            npmPackageMetadata.time.add("modified", formatDate(latestNpmMetadata));
            // TODO: Improve the logic to calculate created time stamp
            NpmMetadata oldestNpmMetadata = metadata.get(metadata.size() - 1);
            npmPackageMetadata.time.add("created", formatDate(oldestNpmMetadata));
            for (NpmMetadata npmMetadata : metadata) {
                npmPackageMetadata.time.add(npmMetadata.version, formatDate(npmMetadata));
            }

            return npmPackageMetadata;
        }

        /**
         * lastModified is read as epoch milliseconds and formatted as ISO 8601 with milliseconds;
         * for example, 0 gives 1970-01-01T00:00:00.000Z.
         */
        private String formatDate(NpmMetadata npmMetadata) {
            return ISO8601Utils.format(new Date(npmMetadata.lastModified), true);
        }
    }
}
