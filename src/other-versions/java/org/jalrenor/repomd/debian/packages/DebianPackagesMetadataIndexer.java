/*
 * Writes and removes the Packages index files of one Debian packages context in a repository.
 * indexPackages de-duplicates and sorts the metadata, then either deletes the context's files or
 * writes them. Writing first streams every control stanza into one temp file in the work context's
 * temp directory. It then reopens that file three times to store a plain Packages, a gzip-wrapped
 * Packages.gz and a bzip2-wrapped Packages.bz2 under the context's binary path, and finally
 * deletes the temp file. The repo given to the constructor is the only state and is used for every
 * exists, delete and write call.
 */
package org.jalrenor.repomd.debian.packages;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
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

public class DebianPackagesMetadataIndexer {
    private static final Logger log = LoggerFactory.getLogger(DebianPackagesMetadataIndexer.class);

    private final Repo<DebianRepoWorkContext> repo;

    public DebianPackagesMetadataIndexer(Repo<DebianRepoWorkContext> repo) {
        this.repo = repo;
    }

    public void indexPackages(List<DpkgMetadata> mds, DebianPackagesContext packagesContext) {
        try {
            String coordinates = getCoordinatesString(packagesContext);
            // Remove duplicates and sort the metadata
            List<DpkgMetadata> uniqueMds = DpkgUtils.uniqueSortedMetadataList(mds);

            // Deletion only happens when the context is not TRIVIAL, the de-duplicated list is
            // empty, and the architecture is not forced. For example, an empty list for a forced
            // architecture still writes Packages files with no stanzas.
            if (shouldDeletePackagesOfContext(uniqueMds, packagesContext)) {
                log.debug("Index for {} is being removed - no Debain packages exist for it and it's not a forced " +
                        "architecture.", coordinates);
                delete(packagesContext);
            } else {
                log.debug("Indexing coordinates: {}", coordinates);
                write(uniqueMds, packagesContext);
            }
        } catch (IOException e) {
            // IOException from the temp-file work is rethrown unchecked, so callers of
            // indexPackages see a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public void delete(DebianPackagesContext packagesContext) {
        log.trace("Preparing to delete package index from  Debian repository");

        // Each name is checked first, so a context that has only some of the three files is still
        // cleaned without error.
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
        // The binary path loses its trailing slashes before one "/" and the file name are
        // appended. The joined path is then passed through the leading-slash trim, so it is used
        // relative to the repo.
        return PathUtils.trimLeadingSlashes(PathUtils.trimTrailingSlashes(packagesContext.getBinaryPath()) + "/"
                + filename);
    }

    /** 1. Write temp index
     2. Create gz,bzip compressions of temp index
     3. Send index and compression to target */
    private void write(Iterable<DpkgMetadata> metadata, DebianPackagesContext packagesContext) throws IOException {
        log.trace("Preparing to write Debian repository metadata");
        // Stays null if creating the temp file throws, so the finally block only deletes a file
        // that exists.
        Path fileSystemPath = null;
        try {
            // Create temp write of index file
            fileSystemPath = writeMetadataIndexToTemp(metadata);
            // Write Packages file
            try (FileInputStream input = new FileInputStream(fileSystemPath.toFile())) {
                writePackagesFile(packagesContext, "Packages", input);
            }
            // Compress with .gz
            try (FileInputStream tempIndexInputStream = new FileInputStream(fileSystemPath.toFile())) {
                // Only the underlying FileInputStream is in try-with-resources; the
                // MetadataStreamGz wrapper is what repo.write receives.
                InputStream input = new MetadataStreamGz(tempIndexInputStream);
                writePackagesFile(packagesContext, "Packages.gz", input);
            }
            // Compress with bzip .bz2
            try (FileInputStream tempIndexInputStream = new FileInputStream(fileSystemPath.toFile())) {
                InputStream input = new MetadataStreamBz2(tempIndexInputStream);
                writePackagesFile(packagesContext, "Packages.bz2", input);
            }
        } finally {
            if (fileSystemPath != null) {
                // A failed cleanup is only logged, so the Packages files already written are not
                // reported as a failed index.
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
                packagesFileName, packagesPath, packagesContext.getDistribution(), packagesContext.getComponent(),
                packagesContext.getArchitecture());
        repo.write(packagesPath, input);
    }

    private Path writeMetadataIndexToTemp(Iterable<DpkgMetadata> metadata) throws IOException {
        Path tempDir = repo.getWorkContext().getTempDirectory();
        // Placed in the work context's temp directory with a "deb" prefix and "metadata" suffix.
        Path tempPackagesFile = Files.createTempFile(tempDir, "deb", "metadata");

        // Create temp write of index file
        try (Writer writer = new BufferedWriter(new FileWriter(tempPackagesFile.toFile()), 8192)) {
            for (Iterator<DpkgMetadata> iterator = metadata.iterator(); iterator.hasNext(); ) {
                DpkgMetadata entry = iterator.next();
                // Null entries write nothing.
                if (entry != null) {
                    writeMetadataEntry(writer, entry);
                }
                // Write blank line between packages
                if (iterator.hasNext()) {
                    writer.write("\n");
                }
            }
            writer.flush();
        }
        return tempPackagesFile;
    }

    private void writeMetadataEntry(Writer writer, DpkgMetadata metadata) throws IOException {
        log.trace("Write Debian repository metadata for artifact '{}'", metadata.artifactRelativePath);
        // Trimming makes each stanza end in exactly one newline, so together with the separator
        // the stanzas are split by a single blank line.
        writer.write(metadata.controlFileContent.trim() + "\n");
        writer.flush();
    }

    private boolean shouldDeletePackagesOfContext(List<DpkgMetadata> mds, DebianPackagesContext packagesContext) {
        // For example, a non-trivial context with no packages whose architecture is not listed by
        // getForcedArchitectures returns true. If that architecture is forced, the result is
        // false.
        return !packagesContext.equals(DebianPackagesContext.TRIVIAL) && mds.isEmpty() && !DebianUtils.getForcedArchitectures(repo).contains(packagesContext.getArchitecture());
    }

    private String getCoordinatesString(DebianPackagesContext packagesContext) {
        String dist = packagesContext.getDistribution();
        String comp = packagesContext.getComponent();
        String arch = packagesContext.getArchitecture();
        // Falls back to "[root]" for logging when any of distribution, component or architecture
        // is null, e.g. dist "d", comp "main", arch "amd64" gives "d/main/amd64".
        return dist != null && comp != null && arch != null ?
                dist + "/" + comp + "/" + arch : "[root]";
    }

}
