/*
 * Extracts a Debian binary package's control stanza and turns it into a DebianPackageMetadata.
 * extract reads the artifact through the repo as an ar archive and copies the control.tar.gz or
 * control.tar.xz member into memory. It then decompresses and untars that member to get the
 * control file text, and interpret splits the text into fields. enrichMetadata is a separate step:
 * it rewrites the Filename, SHA1 and Size values in both the stored text and the parsed fields so
 * they match the physical artifact. The class keeps no state besides its logger.
 */
package org.jalrenor.repomd.debian.packages;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.debian.packages.model.DebianPackageMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and interprets the control file of Debian binary packages.
 */
public class DebianPackageMetadataExtractor implements PackageMetadataExtractor<WorkContext, DebianPackageMetadata, Artifact> {

    private static final Logger log = LoggerFactory.getLogger(DebianPackageMetadataExtractor.class);

    /**
     * Returns the fields exactly as the package declares them. Unlike getDebianPackageMetadata it
     * does not enrich them, so Filename, SHA1 and Size may be absent or may differ from the
     * artifact. An I/O failure reaches the caller as a RuntimeException thrown by read.
     */
    @Override
    public DebianPackageMetadata extract(Repo repo, Artifact artifact) {
        String control = read(repo, artifact);
        return interpret(control);
    }

    /**
     * Parse the pristine control file metadata and enrich them with facts from the {@param artifact}
     */
    public DebianPackageMetadata getDebianPackageMetadata(Artifact artifact, String control) {
        // Parsing must come first, because enrichMetadata uses the old Filename, SHA1 and Size
        // values found by interpret to know which text to replace.
        DebianPackageMetadata metadata = interpret(control);
        enrichMetadata(metadata, artifact);
        return metadata;
    }

    /**
     * Enrich interpreted Debian package metadata with facts from the physical artifact.
     */
    public static void enrichMetadata(DebianPackageMetadata metadata, Artifact artifact) {
        // Update the Filename (path)
        if (metadata.artifactRelativePath != null) {
            // Replaces every occurrence of the old path text anywhere in the content, not only in
            // the Filename line. For example, Filename: old/a.deb with artifact path pool/a.deb
            // becomes Filename: pool/a.deb.
            metadata.controlFileContent = metadata.controlFileContent.replace(metadata.artifactRelativePath,
                    artifact.getPath());
        } else {
            // With no Filename field, the content is trimmed and a new line is appended, so it
            // ends with that field and has no trailing newline.
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" +
                    "Filename: " + artifact.getPath();
        }
        // Because the stored field now equals the text in the content, a later enrichment replaces
        // exactly this value.
        metadata.artifactRelativePath = artifact.getPath(); // IMPORTANT: Update the in-memory object, as well


        // Update the SHA1 digest
        if (metadata.sha1Digest != null) {
            // Like the path, the digest is replaced as plain text at every place it occurs.
            metadata.controlFileContent = metadata.controlFileContent.replace(metadata.sha1Digest, artifact.getSha1());
        } else {
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" +
                    "SHA1: " + artifact.getSha1();
        }
        metadata.sha1Digest = artifact.getSha1(); // IMPORTANT: Update the in-memory object, as well


        // Update the size
        if (metadata.size != null) {
            // Only the value of the Size field is replaced. For example, a length of 1024 is
            // written as "1024".
            metadata.controlFileContent = metadata.controlFileContent.replaceFirst(
                    "(?m)^(Size:[ \\t]*)" + Pattern.quote(metadata.size), "$1" + artifact.getLength());
        } else {
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" +
                    "Size: " + artifact.getLength();
        }
        // When Size was present, group 1 of the regex keeps the key and its spacing. So "Size:
        // 1000" with a length of 2048 becomes "Size:   2048", and the (?m)^ anchor with
        // replaceFirst changes only the first line that starts with Size:.
        metadata.size = "" + artifact.getLength(); // IMPORTANT: Update the in-memory object, as well
    }

    /**
     * Stores the whole cleaned text as controlFileContent and pulls eight known fields from it. A
     * field that is absent stays null, and enrichMetadata uses that null to choose between
     * replacing a value and appending a line.
     */
    public static DebianPackageMetadata interpret(String control) {
        // Remove leading and trailing new-lines
        control = StringUtils.stripEnd(control, "\n\r");
        control = StringUtils.stripStart(control, "\n\r");
        // trim also drops spaces and tabs at either end, so the stored content starts and ends
        // with a non-blank character.
        control = control.trim();

        // Split on new-lines that don't start a continuation line
        String[] controlRows = control.split("\\n(?!\\s|\\t)");

        if (log.isTraceEnabled()) {
            log.trace("Interpreting raw Debian metadata for repository index compatibility:");
            for (String line : controlRows) {
                log.trace(line);
            }
        }

        DebianPackageMetadata debianPackagesMetadata = new DebianPackageMetadata();

        // For example, "Package: foo\nDescription: bar\n more text" gives two rows, the second
        // still holding its indented continuation, so a multi-line field is found as one row.
        ArrayList<String> rows = Lists.newArrayList(controlRows);

        // Keep the pristine content of the "control" file, including any custom fields
        debianPackagesMetadata.controlFileContent = control;
        // Each lookup takes the first row whose text begins with the field name, and the match is
        // case-sensitive.
        debianPackagesMetadata.artifactRelativePath = get("Filename", rows);
        debianPackagesMetadata.sha1Digest = get("SHA1", rows);
        debianPackagesMetadata.packageName = get("Package", rows);
        debianPackagesMetadata.version = get("Version", rows);
        debianPackagesMetadata.sha256Digest = get("SHA256", rows);
        debianPackagesMetadata.md5Digest = get("MD5sum", rows);
        debianPackagesMetadata.architecture = get("Architecture", rows);
        debianPackagesMetadata.size = get("Size", rows);
        log.trace("Completed interpretation of raw Debian metadata for repository index compatibility");
        return debianPackagesMetadata;
    }

    /**
     * Returns the trimmed text after the first colon, or null if no row starts with name. The
     * split limit of 2 keeps colons that appear inside the value, so "Filename: a:b.deb" yields
     * "a:b.deb".
     */
    private static String get(String name, List<String> lines) {
        for (String line : lines) {
            if (line.startsWith(name)) {
                String[] split = line.split(":", 2);
                return split[1].trim();
            }
        }
        return null;
    }

    /**
     * Rethrows any IOException unchecked, so callers of extract see a RuntimeException instead of
     * a checked exception.
     */
    private String read(Repo repo, Artifact artifact) {
        String relativePath = artifact.getPath();
        log.debug("Preparing to read the Debian control file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                artifact.getPath(), artifact.getLength(), artifact.getSha1());
        String controlContent = null;
        try {
            controlContent = getControlFileContent(repo, artifact);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        log.debug("Finished reading the artifact '{}' for Debian metadata", relativePath);
        return controlContent;
    }

    /**
     * Works in two steps: copy the control archive member out of the deb into memory, then
     * decompress and untar it.
     */
    private String getControlFileContent(Repo repo, Artifact artifact) throws IOException {
        byte[] controlArchiveContent = getControlArchiveContent(repo, artifact);
        return readControlEntry(controlArchiveContent);
    }

    private byte[] getControlArchiveContent(Repo repo, Artifact artifact) throws IOException {
        log.trace("Extracting the Debian control file content from artifact '{}'", artifact.getPath());
        InputStream stream = null;
        try {
            // The repo stream is read as an ar archive, which is the container format of a .deb.
            // Its entries are scanned in order until the control archive is found.
            stream = repo.read(artifact.getPath());
            ArArchiveInputStream debArchiveStream = new ArArchiveInputStream(stream);
            ArArchiveEntry controlArchiveEntry = getControlArchiveEntry(debArchiveStream);
            if (controlArchiveEntry == null) {
                log.error("Unable to find the control archive ('control.tar.gz' or 'control.tar.xz') within the deb content");
                // An empty array is returned, not null. readControlEntry then fails while reading
                // a gzip header from it, and read reports that failure as a RuntimeException.
                return new byte[0];
            }
            // The ar stream now sits at the start of the matched entry's data, so exactly its
            // declared size is read. commons-io throws if fewer bytes are available.
            byte[] controlEntryBytes = IOUtils.toByteArray(debArchiveStream, controlArchiveEntry.getSize());
            log.trace("Finished extracting the Debian control file content from artifact '{}'", artifact.getPath());
            return controlEntryBytes;
        } finally {
            // closeQuietly releases the repo stream on both the success path and the error path,
            // without replacing an exception already thrown.
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Advances the ar stream, leaving it positioned at the returned entry's data, which the caller
     * reads next. Returns null once the archive has no more entries.
     */
    private ArArchiveEntry getControlArchiveEntry(ArArchiveInputStream debArchiveStream) throws IOException {
        ArArchiveEntry debArchiveEntry;
        while ((debArchiveEntry = debArchiveStream.getNextArEntry()) != null) {
            String entryName = debArchiveEntry.getName();
            // Only a gzip or xz control archive is recognised. Any other control member name is
            // skipped, and the method returns null.
            if (("control.tar.gz".equals(entryName) || "control.tar.xz".equals(entryName))
                    && debArchiveStream.canReadEntryData(debArchiveEntry)) {
                return debArchiveEntry;
            }
        }
        return null;
    }

    private String readControlEntry(byte[] controlArchiveContent) throws IOException {
        log.trace("Un-tarring the Debian control file contents");
        ByteArrayInputStream controlArchiveStream = new ByteArrayInputStream(controlArchiveContent);
        // An xz control archive is told from a gzip one by its magic bytes.
        InputStream unGZippedControlArchive = XZCompressorInputStream.matches(controlArchiveContent, controlArchiveContent.length)
                ? new XZCompressorInputStream(controlArchiveStream) : new GZIPInputStream(controlArchiveStream);
        // Closing the tar stream also ends the decompressor.
        try (TarArchiveInputStream unTarredControlArchive = new TarArchiveInputStream(unGZippedControlArchive)) {
            TarArchiveEntry controlFileEntry = getControlFileEntry(unTarredControlArchive);
            if (controlFileEntry == null) {
                log.error("Unable to find the control file ('control') within the deb control archive");
                // An empty string parses to metadata whose fields are all null.
                return "";
            }
            long entryLength = controlFileEntry.getSize();
            // Reads at most the declared entry size. Control files are UTF-8, whatever the
            // platform default charset.
            return IOUtils.toString(ByteStreams.limit(unTarredControlArchive, entryLength), StandardCharsets.UTF_8);
        }
    }

    /**
     * Accepts the control member whether it is stored as control or as ./control. Every other
     * member is passed over, and null is returned when none matches.
     */
    private TarArchiveEntry getControlFileEntry(TarArchiveInputStream controlStream) throws IOException {
        TarArchiveEntry controlArchiveEntry;
        while ((controlArchiveEntry = controlStream.getNextTarEntry()) != null) {
            String entryName = controlArchiveEntry.getName();
            if (("control".equals(entryName) || "./control".equals(entryName)) &&
                    controlStream.canReadEntryData(controlArchiveEntry)) {
                return controlArchiveEntry;
            }
        }
        return null;
    }
}
