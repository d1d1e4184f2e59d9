/*
 * Reads a Bower package artifact from a repo and parses the bower.json inside it into
 * BowerMetadata. extract switches the repo's work context into system mode for the whole read and
 * always switches it back in a finally block. The path runs: the repo stream, then gunzip when the
 * path extension asks for it, then a buffered archive stream whose format commons-compress
 * detects, then an entry-by-entry scan for bower.json, then Jackson parsing. A failure anywhere in
 * the read is logged and turned into an empty BowerMetadata, so the read step never yields null.
 */
package org.jalrenor.repomd.bower;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.model.BowerMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BowerMetadataExtractor implements PackageMetadataExtractor<BowerWorkContext, BowerMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(BowerMetadataExtractor.class);

    @Override
    public BowerMetadata extract(Repo<BowerWorkContext> repo, Artifact artifact) {
        // unsetSystem runs in the finally block even when read throws, so system mode cannot stay
        // switched on after this call.
        repo.getWorkContext().setSystem();
        try {
            return extractAsSystem(repo, artifact);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private BowerMetadata extractAsSystem(Repo<BowerWorkContext> repo, Artifact artifact) {
        return read(repo, artifact);
    }

    private BowerMetadata read(Repo<BowerWorkContext> repo, Artifact artifact) {
        String path = artifact.getPath();
        log.debug("Preparing to read the bower.json file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                path, artifact.getLength(), artifact.getSha1());
        try (ArchiveInputStream in = getArchiveInputStream(repo, path)) {
            ArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String entryName = entry.getName();
                // An entry named exactly bower.json is kept as it is. Any other name goes through
                // PathUtils.stripFirstPathElement before the comparison below.
                entryName = StringUtils.equals(entryName, "bower.json") ? entryName : PathUtils
                        .stripFirstPathElement(entryName);
                // canReadEntryData is false when commons-compress cannot decode this entry's data,
                // so such entries are skipped rather than fed to Jackson.
                if (!StringUtils.equals(entryName, "bower.json") || !in.canReadEntryData(entry)) {
                    continue;
                }
                // The archive stream is positioned at the current entry's data, so Jackson reads
                // only this entry. A null result lets the loop try later entries.
                BowerMetadata bowerMetadata = getObjectMapper().readValue(in, BowerMetadata.class);
                if (bowerMetadata != null) {
                    return bowerMetadata;
                }
            }
        } catch (Exception e) {
            // The error log holds only the message. The debug line below adds the stack trace.
            log.error("Unable to find the package archive ('bower.json') within the file content: {}", e.getMessage());
            log.debug("Unable to find the package archive ('bower.json') within the file content: " + e.getMessage(), e);
        }
        // Returned when no bower.json was found, when every candidate parsed to null, or when any
        // exception occurred.
        return new BowerMetadata();
    }

    /**
     * ArchiveStreamFactory detects the format by marking and resetting its input, which needs a
     * mark-supporting stream. The BufferedInputStream wrapper supplies that.
     */
    private ArchiveInputStream getArchiveInputStream(Repo<BowerWorkContext> repo, String path) throws ArchiveException,
            IOException {
        InputStream in = repo.read(path);
        try {
            InputStream uncompressedStream = new BufferedInputStream(getCompressorInputStream(in,
                    PathUtils.getExtension(path)));
            // On success the returned archive stream wraps and owns the repo stream. The caller's
            // try-with-resources closes it.
            return new ArchiveStreamFactory().createArchiveInputStream(uncompressedStream);
        } catch (ArchiveException | IOException | RuntimeException e) {
            // No archive stream reaches the caller to close, so the repo stream is closed here.
            IOUtils.closeQuietly(in);
            throw e;
        }
    }

    /**
     * The match ignores case, so "TGZ" and "tgz" both get a gzip decoder. Any other extension,
     * such as zip, returns the stream unchanged for the archive factory to handle directly.
     */
    private InputStream getCompressorInputStream(InputStream in, String extension) throws IOException {
        switch (extension.toLowerCase()) {
            case "gz": {
                return new GzipCompressorInputStream(in);
            }
            case "tgz": {
                return new GzipCompressorInputStream(in);
            }
            case "tar.gz": {
                return new GzipCompressorInputStream(in);
            }
        }
        return in;
    }

    /**
     * A new mapper is built on each call. Turning off FAIL_ON_UNKNOWN_PROPERTIES means bower.json
     * fields with no BowerMetadata counterpart are skipped instead of failing the parse.
     */
    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
