/*
 * Writes or removes the Debian Packages index for one context of distribution, component and
 * architecture. indexPackages removes duplicates from the metadata list and sorts it in place,
 * then either deletes the Packages, Packages.gz and Packages.bz2 files or writes all three.
 * Writing first puts every entry's control text into a temporary file in the work context's temp
 * directory. That file is then read three times, once plain and once through each compressing
 * stream, and deleted at the end.
 */
package org.jalrenor.repomd.debian.packages;

import com.google.common.collect.Sets;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.packages.model.DebianPackageMetadata;
import org.jalrenor.repomd.debian.util.DebianUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebianPackagesMetadataIndexer {
    private static final Logger log = LoggerFactory.getLogger(DebianPackagesMetadataIndexer.class);

    private final Repo<DebianRepoWorkContext> repo;

    public DebianPackagesMetadataIndexer(Repo<DebianRepoWorkContext> repo) {
        this.repo = repo;
    }

    /**
     * The caller's list is changed: duplicates are removed and the rest is sorted by the natural
     * order of DebianPackageMetadata. An IOException from writing is rethrown unchecked.
     */
    public void indexPackages(List<DebianPackageMetadata> mds, DebianPackagesContext packagesContext) {
        try {
            removeDuplicates(mds);
            Collections.sort(mds);
            if (shouldDeletePackagesOfContext(mds, packagesContext)) {
                delete(packagesContext);
            } else {
                write(mds, packagesContext);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void removeDuplicates(List<DebianPackageMetadata> mds) {
        // A LinkedHashSet keeps the first of each group of equal entries, by the metadata's equals
        // and hashCode, in its original order. Sorting happens afterwards.
        Set<DebianPackageMetadata> uniqueMds = Sets.newLinkedHashSet(mds);
        mds.clear();
        mds.addAll(uniqueMds);
    }

    /**
     * Deletes each of the three index files only if it exists, so a context that has just some of
     * them is still handled.
     */
    public void delete(DebianPackagesContext packagesContext) {
        log.trace("Preparing to delete package index from  Debian repository");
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

    /**
     * Builds the repository path of an index file by joining the context's binary path and the
     * file name with a slash, passed through the PathUtils trimming helpers.
     */
    public static String pathToPackagesFile(DebianPackagesContext packagesContext, String filename) {
        return PathUtils.trimLeadingSlashes(PathUtils.trimTrailingSlashes(packagesContext.getBinaryPath()) + "/" + filename);
    }

    private void write(Iterable<DebianPackageMetadata> metadata, DebianPackagesContext packagesContext) throws IOException {
        Path fileSystemPath = null;

        log.trace("Preparing to write Debian repository metadata");
        try {
            // The temp file is opened again for each output, because every pass reads its stream
            // to the end.
            fileSystemPath = writeMetadataIndexToTemp(metadata);

            try (FileInputStream tempIndexInputStream = new FileInputStream(fileSystemPath.toFile())) {
                InputStream packagesIndexInput = tempIndexInputStream;
                writePackagesFile(packagesContext, "Packages", packagesIndexInput);
            }

            try (FileInputStream tempIndexInputStream = new FileInputStream(fileSystemPath.toFile())) {
                // The gzip and bzip2 streams compress the temp file's bytes, so the repo receives
                // compressed content under the .gz and .bz2 names.
                InputStream packagesIndexInput = new MetadataStreamGz(tempIndexInputStream);
                writePackagesFile(packagesContext, "Packages.gz", packagesIndexInput);
            }
            try (FileInputStream tempIndexInputStream = new FileInputStream(fileSystemPath.toFile())) {
                InputStream packagesIndexInput = new MetadataStreamBz2(tempIndexInputStream);
                writePackagesFile(packagesContext, "Packages.bz2", packagesIndexInput);
            }
        } finally {
            // Runs even when a write fails. A failed delete is only logged, so no second exception
            // is thrown.
            if (fileSystemPath != null) {
                boolean delete = fileSystemPath.toFile().delete();
                if (!delete) {
                    log.warn("Debian package indexer filed to delete (clean) temporary file: '{}' ",
                            fileSystemPath.toFile().getPath());
                }
            }
        }
        log.trace("Finished writing Debian repository metadata");
    }

    private void writePackagesFile(DebianPackagesContext packagesContext, String PackagesFileName, InputStream input) {
        String packagesPath = pathToPackagesFile(packagesContext, PackagesFileName);
        log.debug("Writing {} to path {} with attributes {}:{}:{}",
                PackagesFileName,
                packagesPath,
                packagesContext.getDistribution(),
                packagesContext.getComponent(),
                packagesContext.getArchitecture());
        repo.write(packagesPath, input);
    }

    private Path writeMetadataIndexToTemp(Iterable<DebianPackageMetadata> metadata) throws IOException {
        // The cast requires the repo's work context to be a DebianRepoWorkContext, otherwise a
        // ClassCastException is thrown.
        Path tempDir = ((DebianRepoWorkContext) repo.getWorkContext()).getTempDirectory();
        Path tempPackagesFile = Files.createTempFile(tempDir, "deb", "metadata");

        try (FileWriter fileWriter = new FileWriter(tempPackagesFile.toFile())) {
            Iterator<DebianPackageMetadata> iterator = metadata.iterator();
            while (iterator.hasNext()) {
                DebianPackageMetadata entry = iterator.next();
                if (entry != null) {
                    writeMetadataEntry(fileWriter, entry);
                }
                // Each entry ends with one newline and another newline is written between entries,
                // so stanzas are separated by a blank line. Two entries A and B give "A\n\nB\n". A
                // null entry is skipped, but a separator is still written if more entries follow.
                if (iterator.hasNext()) {
                    fileWriter.write("\n");
                }
            }
        }
        return tempPackagesFile;
    }

    private static class MetadataStreamGz extends OutputToInputStream {
        private InputStream clearTextContentInput;

        MetadataStreamGz(InputStream clearTextContentInput) {
            this.clearTextContentInput = clearTextContentInput;
        }

        @Override
        protected void write(OutputStream sink) throws IOException {
            GZIPOutputStream gZippedOut = new GZIPOutputStream(sink);
            IOUtils.copyLarge(clearTextContentInput, gZippedOut);
            // finish writes the gzip trailer without closing the sink.
            gZippedOut.finish();
        }
    }

    private static class MetadataStreamBz2 extends OutputToInputStream {
        private InputStream clearTextContentInput;

        MetadataStreamBz2(InputStream clearTextContentInput) {
            this.clearTextContentInput = clearTextContentInput;
        }

        @Override
        protected void write(OutputStream sink) throws IOException {
            try {
                // The commons-compress factory creates the compressor by its bzip2 name. Closing
                // it writes the end-of-stream marker.
                CompressorOutputStream gZippedOut = new CompressorStreamFactory()
                        .createCompressorOutputStream("bzip2", sink);
                IOUtils.copyLarge(clearTextContentInput, gZippedOut);
                gZippedOut.close();
            }catch (CompressorException e){
                throw new IOException("Failed to compress Package to GZ2" , e);
            }
        }
    }

    private void writeMetadataEntry(OutputStreamWriter writer, DebianPackageMetadata metadata) throws IOException {
        log.trace("Write Debian repository metadata for artifact '{}'", metadata.artifactRelativePath);

        // Trimming and then adding one newline gives each stanza exactly one trailing newline,
        // whatever the stored content ends with.
        writer.write(metadata.controlFileContent.trim() + "\n");
        writer.flush();
    }

    private boolean shouldDeletePackagesOfContext(List<DebianPackageMetadata> mds, DebianPackagesContext packagesContext) {
        // True only for a context other than TRIVIAL with an empty list whose architecture is not
        // among the repo's forced architectures. In every other empty case, empty index files are
        // written instead.
        return !packagesContext.equals(DebianPackagesContext.TRIVIAL) && mds.isEmpty() &&
                !DebianUtils.getForcedArchitectures(repo).contains(packagesContext.getArchitecture());
    }
}
