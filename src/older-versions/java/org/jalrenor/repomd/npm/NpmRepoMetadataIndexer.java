/*
 * Rebuilds one repo-wide JSON file that maps each package name to its package metadata, with the
 * version list cut down to the latest version. Each call ignores the events and rescans the
 * package metadata files that findArtifacts returns, streaming them through RepoMetadataStream
 * into repo.write. When none are found, an existing repo file is deleted.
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

/**
 * Indexes the repo to a single npm file which combines all package metadatas.
 */
public class NpmRepoMetadataIndexer implements RepoMetadataIndexer<NpmWorkContext, IndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(NpmRepoMetadataIndexer.class);

    public void index(Repo<NpmWorkContext> repo, IndexEvent[] indexEvents) {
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
        if (mds != null && mds.iterator().hasNext()) {
            write(repo, repoMetadataPath, mds);
        } else if (repo.exists(repoMetadataPath)) {
            repo.delete(repoMetadataPath);
        }
    }

    private void write(Repo<NpmWorkContext> repo,
        String repoMetadataPath, Iterable<Artifact> metadata) {
        log.info("Preparing to write npm repo metadata for repository '{}'", repo.getId());
        InputStream input = new RepoMetadataStream(repo.getWorkContext().getExecutorService(), repo, metadata);
        repo.write(repoMetadataPath, input);
        log.info("Finished writing npm repo metadata for repository '{}'", repo.getId());
    }

    private static class RepoMetadataStream extends OutputToInputStream {
        private Repo<NpmWorkContext> repo;
        private Iterable<Artifact> metadata;

        private RepoMetadataStream(ExecutorService executor, Repo<NpmWorkContext> repo,
                Iterable<Artifact> metadata) {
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

            jsonGenerator.writeStartObject();
            jsonGenerator.flush();

            for (Artifact artifact : metadata) {
                InputStream stream = repo.read(artifact.getPath());
                NpmPackageMetadata npmPackageMetadata = mapper.readValue(stream, NpmPackageMetadata.class);
                // The version values are copied into a list so they can be sorted to find the
                // latest; a package with no versions is left out of the output entirely.
                ArrayList<NpmMetadata> metadataList = Lists.newArrayList(npmPackageMetadata.versions.map.values());
                if (!metadataList.isEmpty()) {
                    NpmUtils.sort(metadataList);
                    NpmMetadata latest = NpmUtils.getLatest(metadataList);
                    // The full versions map is replaced by a fresh Versions with only latest set,
                    // so the combined file names each package's latest version without the
                    // per-version metadata.
                    npmPackageMetadata.versions = new NpmPackageMetadata.Versions();
                    npmPackageMetadata.versions.latest = latest.version;
                    // The field name is the package name from the parsed file, so the result is an
                    // object keyed by package name.
                    jsonGenerator.writeFieldName(npmPackageMetadata.name);
                    jsonGenerator.flush();
                    jsonGenerator.writeObject(npmPackageMetadata);
                    jsonGenerator.flush();
                }
            }
            // Closing the generator after the end marker finishes the JSON document on the sink.
            jsonGenerator.writeEndObject();
            jsonGenerator.flush();
            jsonGenerator.close();
        }
    }
}
