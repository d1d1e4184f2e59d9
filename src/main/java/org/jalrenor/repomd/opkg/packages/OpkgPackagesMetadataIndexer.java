/*
 * Writes one feed folder's Opkg index files into the repository from a set of packages.
 * indexPackages first writes Packages, Packages.gz and, when signing is configured, their detached
 * signatures, then writes Packages.stamps. Each file is first built in a temp file under the work
 * context's temp directory. That file is read back through a new stream for each output and handed
 * to the repository's write, then deleted. Any failure is logged and rethrown unchecked.
 */
package org.jalrenor.repomd.opkg.packages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithPackageMetadata;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;
import org.jalrenor.repomd.dpkg.util.stream.in.MetadataStreamGz;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.jalrenor.repomd.opkg.util.OpkgUtils;
import org.jalrenor.repomd.util.GpgSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main indexer calculating the native Opkg metadata indices.
 */
public class OpkgPackagesMetadataIndexer {

    private static final Logger log = LoggerFactory.getLogger(OpkgPackagesMetadataIndexer.class);
    /**
     * Repository that supplies the work context (temp directory, signing key and password) and
     * receives every written file.
     */
    private final Repo<OpkgRepoWorkContext> repo;

    public OpkgPackagesMetadataIndexer(Repo<OpkgRepoWorkContext> repo) {
        this.repo = repo;
    }

    /**
     * The packages are iterated twice, once for the metadata list and once for the stamps, so the
     * iterable must allow repeated iteration. An empty indexPath is logged as [root] and writes to
     * '/Packages' and the other names beside it. Any exception is wrapped in a RuntimeException,
     * and if the stamps step fails, the Packages files already written stay in place.
     */
    public void indexPackages(Iterable<ArtifactWithPackageMetadata> ipks, String indexPath) {
        try {
            List<DpkgMetadata> mds = DpkgUtils.uniqueSortedMetadataListFromArtifacts(ipks);
            log.info("Writing index in feed: {}", StringUtils.isEmpty(indexPath) ? "[root]" : indexPath);
            writePackages(mds, indexPath);
            writeStamps(ipks, indexPath);
        } catch (Exception e) {
            log.error("Failed writing Opkg indices: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the Packages, Packages.gz and their signature files (if a signing key and password are set).
     * @param indexPath Folder containing the Opkg native feed layout
     * @throws Exception On errors reading, writing or signing data
     */
    private void writePackages(Iterable<DpkgMetadata> mds, String indexPath) throws Exception {
        log.trace("Preparing to write Opkg repository metadata");

        Path tempDir = repo.getWorkContext().getTempDirectory();
        // The plain Packages text is rendered once into this temp file, and every output below
        // reads it again from the start, so each write and each signature gets its own fresh
        // stream.
        Path tempPackagesFile = Files.createTempFile(tempDir, "opkg", "metadata");
        try {
            DpkgUtils.writeMetadataIndexToTemp(tempPackagesFile, mds);

            // write Packages
            try (FileInputStream input = new FileInputStream(tempPackagesFile.toFile())) {
                writePackagesFile(indexPath, "Packages", input);

                // write Packages.sig
                try (FileInputStream sigInput = new FileInputStream(tempPackagesFile.toFile())) {
                    // A second stream is opened because the first one was handed to repo.write for
                    // the Packages file and may already be consumed.
                    writePackagesFileSig(sigInput, indexPath, "Packages.sig");
                }
            }

            // we now have the plain Packages file in the temp folder. let's compress it and write Packages.gz
            try (FileInputStream tempIndexInputStream = new FileInputStream(tempPackagesFile.toFile())) {
                // Packages.gz is produced by compressing the temp file's plain text while the
                // repository reads the stream.
                InputStream input = new MetadataStreamGz(tempIndexInputStream);
                writePackagesFile(indexPath, "Packages.gz", input);

                // write Packages.gz.sig over the same gz bytes
                try (FileInputStream gzSigInput = new FileInputStream(tempPackagesFile.toFile())) {
                    writePackagesFileSig(new MetadataStreamGz(gzSigInput), indexPath, "Packages.gz.sig");
                }
            }
        } finally {
            // Runs even when writing or signing fails, so the temp file is removed on both paths.
            if (tempPackagesFile != null) {
                deleteTempFile(tempPackagesFile);
            }
        }
        log.trace("Finished writing Opkg Packages metadata");
    }

    private void writePackagesFile(String containingPath, String packagesFileName, InputStream input) {
        // For example, containingPath 'feeds/arm' and 'Packages' give 'feeds/arm/Packages', while
        // an empty containingPath gives '/Packages'.
        String packagesPath = containingPath + "/" + packagesFileName;
        log.debug("Writing {} to path {}", packagesFileName, packagesPath);
        repo.write(packagesPath, input);
    }

    private void writePackagesFileSig(InputStream content, String containingPath, String sigFileName) throws Exception {
        String sigPath = containingPath + "/" + sigFileName;
        String privateKey = repo.getWorkContext().getSigningPrivateKey();
        String password = repo.getWorkContext().getSigningPassword();
        // Signing needs both values, and only null counts as missing. Each signature file is
        // skipped on its own with a debug log, and nothing is written in its place.
        if (privateKey == null || password == null) {
            log.debug("Skipping the signing process: missing private signing key or password");
        } else {
            // The text returned by the signer becomes the .sig file next to the signed file.
            String signingContent = GpgSigner.signFile(privateKey, password, content);
            repo.write(sigPath, new StringInputStream(signingContent));
        }
    }

    /*
        Writes Packages.stamps, built from the stamps content of the given packages, via a temp file.
    */
    private void writeStamps(Iterable<ArtifactWithPackageMetadata> ipks, String containingPath) throws IOException {
        // The stamps text is built in memory from all packages before anything is written.
        String stampsFileContent = OpkgUtils.getStampsFileContent(ipks);
        Path tempDir = repo.getWorkContext().getTempDirectory();
        Path tempStampsFile = Files.createTempFile(tempDir, "opkg", "stamps");
        // The writer must be closed before the file is reread, or buffered text may be missing.
        try (FileWriter writer = new FileWriter(tempStampsFile.toFile(), StandardCharsets.UTF_8)) {
            writer.write(stampsFileContent);
            writer.flush();
        }
        // The stamps temp file is deleted after repo.write, whether or not the write succeeds.
        try {
            try (FileInputStream tempStampsInputStream = new FileInputStream(tempStampsFile.toFile())) {
                String stampsPath = containingPath + "/" + "Packages.stamps";
                log.debug("Writing {} to path {}", "Packages.stamps", stampsPath);
                repo.write(stampsPath, tempStampsInputStream);
            }
        } finally {
            if (tempStampsFile != null) {
                deleteTempFile(tempStampsFile);
            }
        }
        log.trace("Finished writing Opkg Packages.stamps");
    }

    private void deleteTempFile(Path tempFilePath) {
        File tempFile = tempFilePath.toFile();
        // File.delete reports failure by returning false rather than throwing, so a leftover temp
        // file only produces a warning and does not fail the indexing.
        boolean deleted = tempFile.delete();
        if (!deleted) {
            log.warn("Opkg package indexer failed to delete temporary file: '{}' ", tempFile.getPath());
        }
    }
}
