/*
 * Turns a dpkg package held in a repo into DpkgMetadata. Reading opens the artifact through the
 * repo, wraps it with SmarchiveInputStream.realize, buffers the first readable entry ending in
 * control.tar.gz or control.tar.xz, decompresses it as xz or gzip, untars it and reads the control
 * entry as UTF-8 text. interpret splits that text into fields, keeping the text itself.
 * enrichMetadata, run separately or through getDpkgMetadata, lets the subclass write the path and
 * then forces the digests and size, in both the fields and the kept text, to the artifact's real
 * values.
 */
package org.jalrenor.repomd.dpkg.extractor;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.util.smarchive.SmarchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the 'control' file from control.tar.gz or control.tar.xz inside a dpkg archive and parses its fields.
 * Subclasses decide how the artifact path is written.
 */
public abstract class DpkgMetadataExtractor
        implements PackageMetadataExtractor<WorkContext, DpkgMetadata, Artifact> {

    private static final Logger log = LoggerFactory.getLogger(DpkgMetadataExtractor.class);

    /**
     * Returns null when the package cannot be opened as an archive or has no control archive;
     * errors while decompressing or untarring the control archive come out as a RuntimeException.
     * The result is not enriched here.
     */
    @Override
    public DpkgMetadata extract(Repo repo, Artifact artifact) {
        //Read
        String control = read(repo, artifact);
        return control == null ? null : interpret(control);
    }

    /**
     * For callers that already hold control text: parses and enriches in one step, so the
     * artifact's path, digests and size win over what the text says.
     */
    public DpkgMetadata getDpkgMetadata(Artifact artifact, String control) {
        DpkgMetadata metadata = interpret(control);
        enrichMetadata(metadata, artifact);
        return metadata;
    }

    /**
     * Mutate the input {@link DpkgMetadata metadata} with data which can be taken only from {@link Artifact
     * artifact}.
     *
     * For example, use a local path to the artifact to override the repo's upload path.  Further, metadata such as file
     * size and checksums should be overwritten with actual values.
     */
    public void enrichMetadata(DpkgMetadata metadata, Artifact artifact) {
        //Use the local path (instead of the repo upload path)
        writeArtifactPath(metadata, artifact);

        //Set actual curated artifact SHA1
        if (metadata.sha1Digest != null) {
            // String.replace swaps every occurrence of the old digest in the text, e.g. 'SHA1:
            // abc' with artifact SHA1 def becomes 'SHA1: def'; metadata and its controlFileContent
            // must be non-null.
            metadata.controlFileContent =
                    metadata.controlFileContent.replace(metadata.sha1Digest, artifact.getSha1());
        } else {
            // With no parsed SHA1 field, the trimmed text gains a new last line 'SHA1: <artifact
            // sha1>'; trimming first keeps a trailing newline from leaving a blank line.
            metadata.controlFileContent =
                    metadata.controlFileContent.trim() + "\n" + "SHA1: " + artifact.getSha1();
        }
        // Updated only after the text edit, because the replace above needs the old value to find
        // it; later calls then replace instead of appending a second line.
        metadata.sha1Digest = artifact.getSha1();

        //Set actual curated artifact MD5 and SHA256
        if (metadata.md5Digest != null) {
            // MD5 and SHA256 follow the same replace-or-append rule as SHA1.
            metadata.controlFileContent = metadata.controlFileContent.replace(metadata.md5Digest, artifact.getMd5());
        } else {
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" + "MD5sum: " + artifact.getMd5();
        }
        metadata.md5Digest = artifact.getMd5();
        if (metadata.sha256Digest != null) {
            metadata.controlFileContent = metadata.controlFileContent.replace(metadata.sha256Digest, artifact.getSha256());
        } else {
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" + "SHA256: " + artifact.getSha256();
        }
        metadata.sha256Digest = artifact.getSha256();

        //Set actual curated artifact size
        if (metadata.size != null) {
            // Only the value of the Size field is replaced, not the same digits in other fields.
            metadata.controlFileContent = metadata.controlFileContent.replaceFirst(
                    "(?m)^(Size:[ \\t]*)" + Pattern.quote(metadata.size), "$1" + artifact.getLength());
        } else {
            // With no Size field the line is appended; otherwise the replace above turns e.g.
            // 'Size: 1024' into 'Size: 2048' for a 2048-byte artifact.
            metadata.controlFileContent =
                    metadata.controlFileContent.trim() + "\n" + "Size: " + artifact.getLength();
        }
        // Stored as decimal text, the same form interpret reads from the Size row.
        metadata.size = "" + artifact.getLength();

    }

    /**
     * Called first in enrichMetadata, before any digest or size is rewritten.
     */
    protected abstract void writeArtifactPath(DpkgMetadata metadata, Artifact artifact);

    // --- Static helpers
    public static DpkgMetadata interpret(String control) {
        //Trim leading and trailing line breaks
        control = StringUtils.stripEnd(control, "\n\r");
        control = StringUtils.stripStart(control, "\n\r");
        // The cleaned text is what controlFileContent keeps and enrichMetadata later edits.
        control = control.trim();

        // Continuation lines (starting with whitespace) stay part of their field
        final String[] controlRows = control.split("\\n(?!\\s|\\t)");
        if (log.isTraceEnabled()) {
            log.trace("Interpreting raw dpkg metadata for repository index compatibility:");
            for (final String line : controlRows) {
                log.trace(line);
            }
        }

        final DpkgMetadata dpkgPackagesMetadata = new DpkgMetadata();
        // E.g. 'Description: a\n more\nSize: 3' gives two rows, the first keeping '\n more' as its
        // continuation; a row ending in a carriage return is trimmed later by get.
        final List<String> rows = Lists.newArrayList(controlRows);

        dpkgPackagesMetadata.controlFileContent = control;
        // Each field comes from the first row starting with its name, or is null when no row does.
        dpkgPackagesMetadata.artifactRelativePath = get("Filename", rows);
        dpkgPackagesMetadata.sha1Digest = get("SHA1", rows);
        dpkgPackagesMetadata.packageName = get("Package", rows);
        dpkgPackagesMetadata.version = get("Version", rows);
        dpkgPackagesMetadata.sha256Digest = get("SHA256", rows);
        dpkgPackagesMetadata.md5Digest = get("MD5sum", rows);
        dpkgPackagesMetadata.architecture = get("Architecture", rows);
        dpkgPackagesMetadata.size = get("Size", rows);
        dpkgPackagesMetadata.maintainer = get("Maintainer", rows);
        dpkgPackagesMetadata.section = get("Section", rows);
        dpkgPackagesMetadata.priority = get("Priority", rows);
        dpkgPackagesMetadata.website = get("Website", rows);
        dpkgPackagesMetadata.description = get("Description", rows);

        //Comma-delimited list of dependencies
        final String dependsRow = get("Depends", rows);
        dpkgPackagesMetadata.depends = getDepends(dependsRow);

        //Placeholder license values are dropped
        final String licenseRow = get("License", rows);
        dpkgPackagesMetadata.license = getLicense(licenseRow);

        log.trace("Completed interpretation of raw dpkg metadata for package {}",
                dpkgPackagesMetadata.packageName);

        return dpkgPackagesMetadata;
    }

    /**
     * Blank rows and any row containing 'unknown' or 'no license listed' anywhere, such as 'GPL,
     * unknown', give null; anything else is kept as written.
     */
    private static String getLicense(final String licenseRow) {
        String license;
        if (StringUtils.isNotBlank(licenseRow)) {
            if (licenseRow.contains("unknown") || licenseRow.contains("no license listed")) {
                license = null;
            } else {
                license = licenseRow;
            }
        } else {
            license = null;
        }
        return license;
    }

    /**
     * Splits on commas without trimming, so 'libc6, zlib1g' gives 'libc6' and ' zlib1g' with its
     * leading space; blank input gives null rather than an empty list.
     */
    private static List<String> getDepends(final String dependsRow) {
        List<String> depends = null;
        if (StringUtils.isNotBlank(dependsRow)) {
            depends = Lists.newArrayList(dependsRow.split(","));
        }
        return depends;
    }

    /**
     * Matches rows by prefix in list order; the value is everything after the first colon,
     * trimmed, e.g. 'Version: 1.0-2' gives '1.0-2', and a continued row keeps its inner line
     * breaks.
     */
    private static String get(final String name, List<String> lines) {
        for (final String line : lines) {
            //TODO: Use regex matching for more flexibility
            if (line.startsWith(name)) {
                final String[] split = line.split(":", 2);
                return split[1].trim();
            }
        }
        return null;
    }

    // --- Instance helpers
    private String read(Repo repo, Artifact artifact) {
        final String relativePath = artifact.getPath();

        log.debug("Preparing to read the dpkg control file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                artifact.getPath(), artifact.getLength(), artifact.getSha1());

        final String controlContent;
        try {
            // Checked exceptions are wrapped unchecked to fit extract's signature; the transformer
            // logs their cause.
            controlContent = getControlFileContent(repo, artifact);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        log.debug("Finished reading the artifact '{}' for dpkg metadata", relativePath);
        // Null here means no control archive was found, and extract then returns null.
        return controlContent;
    }

    private String getControlFileContent(final Repo repo, final Artifact artifact) throws Exception {
        // Two stages: pull the still-compressed control archive out of the package, then unpack
        // it.
        final byte[] controlArchiveContent = getControlArchiveContent(repo,
                artifact);
        return controlArchiveContent == null ? null :
                readControlEntry(controlArchiveContent);
    }

    /**
     * Returns null when the stream cannot be read as an archive or when no control archive is
     * present. The stream is always closed.
     */
    private byte[] getControlArchiveContent(final Repo repo, final Artifact artifact) throws Exception {
        log.trace("Extracting the dpkg control file content from artifact '{}'", artifact.getPath());
        InputStream stream = null;
        try {
            // Any failure from here to the return falls into the catch below and yields null.
            stream = repo.read(artifact.getPath());

            final ArchiveInputStream archiveInputStream = SmarchiveInputStream.realize(stream);
            // When an entry is returned, the archive stream is positioned at that entry's data,
            // which is what readEntryBytes reads next.
            final ArchiveEntry controlArchiveEntry = getControlArchiveEntry(archiveInputStream);
            if (controlArchiveEntry == null) {
                log.error(
                        "Unable to find the control archive ('control.tar.gz' or 'control.tar.xz') within the dpkg content");
                return null;
            }
            // The entry's declared size bounds the read; an unknown (negative) size or one too
            // large for an array throws, which the catch turns into null.
            final byte[] controlEntryBytes = readEntryBytes(archiveInputStream,
                    controlArchiveEntry.getSize());
            log.trace("Finished extracting the dpkg control file content from artifact '{}'",
                    artifact.getPath());
            return controlEntryBytes;
        } catch (final Exception e) {
            log.debug("Can't read Artifact at path" + artifact.getPath() + ": {}", e);
            //Ignore exceptions thrown by read operations above.  They indicate that
            //the file isn't a valid package.
            return null;
        } finally {
            // Only the outer stream is closed; the returned byte array no longer depends on it.
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Reads exactly size bytes: limit stops at the entry's end, and a shorter result, e.g. 300
     * bytes of a declared 500, throws instead of returning a truncated array.
     */
    private static byte[] readEntryBytes(final InputStream input, final long size) throws IOException {
        // Negative sizes and sizes above Integer.MAX_VALUE cannot fit in a Java byte array.
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid archive entry size: " + size);
        }
        final byte[] bytes = ByteStreams.toByteArray(ByteStreams.limit(input, size));
        if (bytes.length != size) {
            throw new IOException("Unexpected read size. current: " + bytes.length + ", excepted: " + size);
        }
        return bytes;
    }

    /**
     * Scans forward and returns the first match, leaving the stream at its data; null when the
     * archive ends without one.
     */
    private ArchiveEntry getControlArchiveEntry(final ArchiveInputStream archiveStream)
            throws IOException {

        ArchiveEntry archiveEntry;
        while ((archiveEntry = archiveStream.getNextEntry()) != null) {
            final String entryName = archiveEntry.getName();
            // Suffix match, so a prefixed name still matches. A gzip or xz control archive is
            // found.
            if ((entryName.endsWith("control.tar.gz") || entryName.endsWith("control.tar.xz")) &&
                    archiveStream.canReadEntryData(archiveEntry)) {
                // Returned only when the stream reports its data readable; otherwise scanning
                // continues.
                return archiveEntry;
            }
        }
        return null;
    }

    private String readControlEntry(final byte[] controlArchiveContent) throws IOException {
        log.trace("Un-tarring the dpkg control file contents");
        // The bytes are un-xz'd (when they start with the xz magic) or un-gzipped first and then
        // read as tar.
        final ByteArrayInputStream controlArchiveStream = new ByteArrayInputStream(
                controlArchiveContent);
        // Anything not matching xz is treated as gzip; GZIPInputStream reads its header when
        // constructed and throws an IOException if the bytes are not gzip, before the try block,
        // which read then wraps.
        final InputStream decompressedControlArchive = XZCompressorInputStream.matches(controlArchiveContent,
                controlArchiveContent.length) ? new XZCompressorInputStream(controlArchiveStream)
                : new GZIPInputStream(controlArchiveStream);
        // Closing the tar stream also closes the decompressor and byte stream under it.
        try (final TarArchiveInputStream unTarredControlArchive = new TarArchiveInputStream(
                decompressedControlArchive)) {

            final TarArchiveEntry controlFileEntry = getControlFileEntry(unTarredControlArchive);
            if (controlFileEntry == null) {
                log.error(
                        "Unable to find the control file ('control') within the dpkg control archive");
                // An empty string, not null, so extract still interprets it and gets metadata
                // whose fields are all null.
                return "";
            }
            // The declared tar size bounds the text read to this entry.
            final long entryLength = controlFileEntry.getSize();
            // Control files are UTF-8, whatever the platform default charset.
            return IOUtils
                    .toString(ByteStreams.limit(unTarredControlArchive, entryLength), StandardCharsets.UTF_8);
        }
    }

    /**
     * Accepts only the exact names 'control' or './control', unlike the suffix match for the outer
     * archive; e.g. 'DEBIAN/control' is skipped.
     */
    private TarArchiveEntry getControlFileEntry(final TarArchiveInputStream controlStream)
            throws IOException {
        TarArchiveEntry controlArchiveEntry;
        while ((controlArchiveEntry = controlStream.getNextTarEntry()) != null) {
            final String entryName = controlArchiveEntry.getName();
            if (("control".equals(entryName) || "./control".equals(entryName)) &&
                    controlStream.canReadEntryData(controlArchiveEntry)) {
                return controlArchiveEntry;
            }
        }
        // Null once the tar ends without a readable control entry.
        return null;
    }


}
