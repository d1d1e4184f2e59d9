/*
 * Rebuilds the repository-wide npm metadata file from the per-package metadata files. index
 * ignores its events and, in system mode, looks up the artifacts matching ".npm" and
 * "package.json". If there are any, RepoMetadataStream streams one JSON object holding an _updated
 * timestamp and, for each package, its metadata with the version list reduced to the latest
 * version. If there are none, the file is deleted.
 */
package org.jalrenor.repomd.npm;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmRepoMetadataIndexer implements RepoMetadataIndexer<NpmWorkContext, IndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(NpmRepoMetadataIndexer.class);

    /**
     * The events are not passed on; each call rebuilds the whole file.
     */
    public void index(Repo<NpmWorkContext> repo, IndexEvent[] indexEvents) {
        // Must be called as a system user since we write to the cache folder
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<NpmWorkContext> repo) {
        String repoMetadataPath = NpmUtils.getRepoMetadataPath();
        Iterable<Artifact> mds = repo.findArtifacts(".npm", "package.json");
        // A null or empty lookup result deletes the repository metadata file instead of writing
        // one with only _updated.
        if (mds != null && mds.iterator().hasNext()) {
            write(repo, repoMetadataPath, mds);
        } else {
            if (repo.exists(repoMetadataPath)) {
                repo.delete(repoMetadataPath);
            }
        }

    }

    private void write(Repo<NpmWorkContext> repo, String repoMetadataPath, Iterable<Artifact> metadata) {
        log.info("Preparing to write npm repo metadata for repository '{}'", repo.getId());
        InputStream input = new RepoMetadataStream(repo.getWorkContext().getExecutorService(), repo, metadata);
        repo.write(repoMetadataPath, input);
        log.info("Finished writing npm repo metadata for repository '{}'", repo.getId());
    }

    /**
     * Supplies the repository JSON to repo.write, reading each package metadata file inside
     * write(sink).
     */
    private static class RepoMetadataStream extends OutputToInputStream {
        private Repo<NpmWorkContext> repo;
        private Iterable<Artifact> metadata;

        private RepoMetadataStream(ExecutorService executor, Repo<NpmWorkContext> repo, Iterable<Artifact> metadata) {
            super(executor);
            this.repo = repo;
            this.metadata = metadata;
        }

        @Override
        protected void write(OutputStream sink) throws IOException {
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
            ObjectMapper mapper = new ObjectMapper(jsonFactory);
            jsonGenerator.setCodec(mapper);
            // The object is written field by field with a flush after each step, so output reaches
            // the sink as it is produced rather than after every package has been read.
            jsonGenerator.writeStartObject();
            jsonGenerator.flush();
            jsonGenerator.writeFieldName("_updated");
            jsonGenerator.flush();
            // _updated is the current time in epoch milliseconds.
            jsonGenerator.writeObject(System.currentTimeMillis());
            jsonGenerator.flush();
            for (Artifact artifact : metadata) {
                // Files removed since the lookup are skipped, as are packages whose versions map
                // is empty.
                if (repo.exists(artifact.getPath())) {
                    InputStream stream = repo.read(artifact.getPath());
                    NpmPackageMetadata npmPackageMetadata = mapper.readValue(stream, NpmPackageMetadata.class);
                    ArrayList<NpmMetadata> metadataList = Lists.newArrayList(npmPackageMetadata.versions.map.values());
                    if (metadataList.isEmpty()) {
                        continue;
                    }
                    NpmMetadata latest = NpmUtils.getLatest(metadataList, repo.getWorkContext().sortByPublishDate());
                    // The full version map is replaced by an empty Versions carrying only the
                    // latest version string, and the package name becomes the field name.
                    npmPackageMetadata.versions = new NpmPackageMetadata.Versions();
                    npmPackageMetadata.versions.latest = latest.version;
                    jsonGenerator.writeFieldName(npmPackageMetadata.name);
                    jsonGenerator.flush();
                    jsonGenerator.writeObject(npmPackageMetadata);
                    jsonGenerator.flush();
                }
            }
            jsonGenerator.writeEndObject();
            jsonGenerator.flush();
            jsonGenerator.close();
        }
    }
}
