/*
 * Keeps a Debian Packages index in a repository in step with a list of dpkg metadata.
 * indexPackages deduplicates and sorts the list, then either removes the three index files of the
 * context or rebuilds them. Rebuilding writes every control stanza once to a temp file in the work
 * context's temp directory, then streams that file into the repo three times: as is, through
 * MetadataStreamGz and through MetadataStreamBz2. The temp file is removed afterwards. All target
 * paths come from the context's binary path via pathToPackagesFile.
 */
package org.jalrenor.repomd.debian.packages;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.util.DebianUtils;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;
import org.jalrenor.repomd.dpkg.util.stream.in.MetadataStreamBz2;
import org.jalrenor.repomd.dpkg.util.stream.in.MetadataStreamGz;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexer to maintain debian Packages* metadata up to date
 *
 */
public class DebianPackagesMetadataIndexer {

    private static final Logger log = LoggerFactory.getLogger(DebianPackagesMetadataIndexer.class);

    /**
     * Target store for exists, delete and write calls; it also supplies the temp directory and the
     * forced architectures.
     */
    private final Repo<DebianRepoWorkContext> repo;

    public DebianPackagesMetadataIndexer(Repo<DebianRepoWorkContext> repo) {
        this.repo = repo;
    }

    /**
     * Write Packages* debian repository metadata files under folder defined in packagesContext.binaryPath
     * or properly maintain if nessesary
     *
     * @param mds              original dpkg metadata list of packages to be indexed (will be deduplicated and sorted)
     *                         should not be null, pass emptyList instead if File is deleted
     * @param packagesContext context in which these packages exist
     */
    public void indexPackages(List<DpkgMetadata> mds, DebianPackagesContext packagesContext) {
        // IOException from the write path is rethrown unchecked, so callers of indexPackages never
        // handle checked exceptions.
        try {
            String coordinates = getCoordinatesString(packagesContext);
            List<DpkgMetadata> uniqueMds = DpkgUtils.uniqueSortedMetadataList(mds);
            // An empty list does not by itself mean deletion: for the TRIVIAL context or a forced
            // architecture, write runs and produces empty index files.
            if (shouldDeletePackagesOfContext(uniqueMds, packagesContext)) {
                log.debug("Index for {} is being removed - " +
                        "no Debain packages exist for it and it's not a forced architecture.", coordinates);
                delete(packagesContext);
            } else {
                log.debug("Indexing coordinates: {}", coordinates);
                write(uniqueMds, packagesContext);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Remove debian repository metadata files Packages.bz2 Packages.gz Packages
     *
     * @param packagesContext context in which these packages exist
     */
    public void delete(DebianPackagesContext packagesContext) {
        log.trace("Preparing to delete package index from  Debian repository");
        // Each file is removed only if present, so a context with no index yet passes through
        // without errors.
        deleteIfExists(pathToPackagesFile(packagesContext, "Packages.bz2"));
        deleteIfExists(pathToPackagesFile(packagesContext, "Packages.gz"));
        deleteIfExists(pathToPackagesFile(packagesContext, "Packages"));
        log.trace("Finished to delete Debian package index from Debian repository");
    }

    private void deleteIfExists(String path) {
        if (repo.exists(path)) {
            repo.delete(path);
        }
    }

    public static String pathToPackagesFile(DebianPackagesContext packagesContext, String filename) {
        // Trailing slashes of the binary path are trimmed before joining, so the join never yields
        // a double slash, and leading slashes are trimmed after, giving a repo-relative path.
        return PathUtils.trimLeadingSlashes(PathUtils.trimTrailingSlashes(packagesContext.getBinaryPath()) + "/" + filename);
    }

    private void write(Iterable<DpkgMetadata> metadata, DebianPackagesContext packagesContext) throws IOException {
        log.trace("Preparing to write Debian repository metadata");
        // Stays null if temp creation throws, so the finally block skips the cleanup.
        Path fileSystemPath = null;
        try {
            fileSystemPath = writeMetadataIndexToTemp(metadata);
            // Each variant opens its own stream on the temp file because a stream can be read only
            // once; try-with-resources closes it after repo.write returns.
            try (FileInputStream packagesInput = new FileInputStream(fileSystemPath.toFile())) {
                writePackagesFile(packagesContext, "Packages", packagesInput);
            }
            try (FileInputStream tempIndexInputStream = new FileInputStream(fileSystemPath.toFile())) {
                InputStream gzInput = new MetadataStreamGz(tempIndexInputStream);
                writePackagesFile(packagesContext, "Packages.gz", gzInput);
            }
            try (FileInputStream tempIndexInputStream = new FileInputStream(fileSystemPath.toFile())) {
                InputStream bz2Input = new MetadataStreamBz2(tempIndexInputStream);
                writePackagesFile(packagesContext, "Packages.bz2", bz2Input);
            }
        } finally {
            if (fileSystemPath != null) {
                // A failed delete is only logged and does not throw, so the repo files already
                // written are kept.
                boolean delete = fileSystemPath.toFile().delete();
                if (!delete) {
                    log.warn("Debian package indexer failed to delete (clean) temporary file: '{}' ",
                            fileSystemPath.toFile().getPath());
                }
            }
        }
        log.trace("Finished writing Debian repository metadata");
    }

    private void writePackagesFile(DebianPackagesContext packagesContext, String packagesFileName, InputStream input) {
        String packagesPath = pathToPackagesFile(packagesContext, packagesFileName);
        log.debug("Writing {} to path {} with attributes {}:{}:{}",
                packagesFileName, packagesPath,
                packagesContext.getDistribution(), packagesContext.getComponent(), packagesContext.getArchitecture());
        repo.write(packagesPath, input);
    }

    private Path writeMetadataIndexToTemp(Iterable<DpkgMetadata> metadata) throws IOException {
        Path tempDir = repo.getWorkContext().getTempDirectory();
        // Created inside the repo's temp directory with prefix "deb" and suffix "metadata".
        Path tempPackagesFile = Files.createTempFile(tempDir, "deb", "metadata");
        try (Writer writer = new BufferedWriter(new FileWriter(tempPackagesFile.toFile(), StandardCharsets.UTF_8), 8192)) {
            for (DpkgMetadata entry : metadata) {
                // A null entry contributes only the blank line below, so it leaves an empty line
                // in place of a stanza.
                if (entry != null) {
                    writeMetadataEntry(writer, entry);
                }
                // Separates stanzas with a blank line: each entry ends up as its stanza, then
                // "\n", then this "\n".
                writer.write("\n");
            }
            writer.flush();
        }
        return tempPackagesFile;
    }

    private void writeMetadataEntry(Writer writer, DpkgMetadata metadata) throws IOException {
        log.trace("Write Debian repository metadata for artifact '{}'", metadata.artifactRelativePath);
        // Trimming drops surrounding whitespace, so each stanza ends with exactly one newline
        // regardless of how the control content was stored.
        writer.write(metadata.controlFileContent.trim() + "\n");
        writer.flush();
    }

    private boolean shouldDeletePackagesOfContext(List<DpkgMetadata> mds, DebianPackagesContext packagesContext) {
        // True only when all three hold: the context is not TRIVIAL, the deduplicated list is
        // empty, and the architecture is not forced for this repo.
        return !packagesContext.equals(DebianPackagesContext.TRIVIAL) && mds.isEmpty() &&
                !DebianUtils.getForcedArchitectures(repo).contains(packagesContext.getArchitecture());
    }

    // helper for printing
    private String getCoordinatesString(DebianPackagesContext packagesContext) {
        String dist = packagesContext.getDistribution();
        String comp = packagesContext.getComponent();
        String arch = packagesContext.getArchitecture();
        // For example "stable", "main" and "amd64" give "stable/main/amd64"; if any part is null
        // the label is "[root]".
        return dist != null && comp != null && arch != null ? dist + "/" + comp + "/" + arch : "[root]";
    }

}
