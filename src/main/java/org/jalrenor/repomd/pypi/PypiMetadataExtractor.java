/*
 * Reads a distribution file from a repo, unwraps gzip or bzip2 compression chosen by the path's
 * extension, lets Commons Compress detect the archive format, and scans entries in order until a
 * PKG-INFO or METADATA entry parses. extract closes the archive stream it opens, while
 * getArchiveInputStream closes the raw repo stream itself only when building the archive stream
 * fails. Failures are logged as a warning and give a null result.
 */
package org.jalrenor.repomd.pypi;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts PyPI meta data from distribution archives.
 * Gzip and bzip2 compressed archives are decompressed first; other archives
 * (such as .zip, .egg and .whl) are read as they are.
 */
public class PypiMetadataExtractor implements PackageMetadataExtractor<PypiWorkContext, PypiMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(PypiMetadataExtractor.class);

    private final PypiMetadataParser pypiMetadataParser = new PypiMetadataParser();

    @Override
    public PypiMetadata extract(Repo<PypiWorkContext> repo, Artifact artifact) {
        String path = artifact.getPath();
        try (ArchiveInputStream stream = getArchiveInputStream(repo, path)) {
            ArchiveEntry entry;
            // Find the PKG-INFO or METADATA file for metadata information.
            // Exit the while loop when we successfully extracted metadata
            while ((entry = stream.getNextEntry()) != null) {
                // Entries that fail to parse give null here, and the loop goes on to the next
                // entry.
                PypiMetadata result = tryReadEntry(entry, stream, path);
                if (result != null) {
                    return result;
                }
            }
        } catch (Exception e) {
            log.warn("Cannot extract metadata from {}/{} : {}. Metadata will not be updated",
                    repo.getId(), artifact.getPath(), e.getMessage());
            log.debug("Cannot extract metadata from {}/{} : {}",
                    repo.getId(), artifact.getPath(), e.getMessage(), e);
        }
        return null;
    }

    @Nullable
    private PypiMetadata tryReadEntry(ArchiveEntry entry, ArchiveInputStream stream, String path) {
        try {
            String entryName = PathUtils.getFileName(entry.getName());
            // canReadEntryData skips entries the archive stream cannot decode, such as encrypted
            // zip entries.
            if (("PKG-INFO".equals(entryName) || "METADATA".equals(entryName)) && stream.canReadEntryData(entry)) {
                // The reader wraps the archive stream, which yields only the current entry's
                // bytes. It is left open because closing an InputStreamReader would close the
                // archive stream the caller is still iterating.
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                return pypiMetadataParser.read(reader);
            }
        } catch (IllegalStateException | IOException e) {
            // Keep trying to read the rest of the entries
            log.debug("Failed to parse entry {} in {}, trying other entries", entry.getName(), path);
        }
        return null;
    }

    private ArchiveInputStream getArchiveInputStream(Repo<PypiWorkContext> repo, String path)
            throws ArchiveException, IOException {
        InputStream in = repo.read(path);
        try {
            // ArchiveStreamFactory detects the format by marking and resetting the stream, which
            // needs mark support; BufferedInputStream provides it for the decompressing streams
            // and the raw repo stream alike.
            InputStream uncompressedStream = new BufferedInputStream(
                    getCompressorInputStream(in, PathUtils.getExtension(path))
            );
            return new ArchiveStreamFactory().createArchiveInputStream(uncompressedStream);
        } catch (ArchiveException | IOException | RuntimeException e) {
            // No archive stream reaches the caller to close, so the repo stream is closed here.
            IOUtils.closeQuietly(in);
            throw e;
        }
    }

    private InputStream getCompressorInputStream(InputStream in, String extension) throws IOException {
        // Lower-casing lets GZ match gz. Zip, egg, whl and unknown extensions all get the raw
        // stream, leaving format detection to the archive factory.
        switch (extension.toLowerCase()) {
            case "gz":
            case "tgz":
                // The gzip and bzip2 streams read their header when built. A file that is not
                // compressed that way fails here with an IOException, and getArchiveInputStream
                // then closes the repo stream.
                return new GzipCompressorInputStream(in);
            case "bz2":
                return new BZip2CompressorInputStream(in);
            case "zip":
            case "egg":
            case "whl":
                return in;
            default:
                return in;
        }
    }
}
