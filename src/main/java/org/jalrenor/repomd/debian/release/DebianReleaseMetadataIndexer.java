/*
 * Rebuilds the Release file of one distribution, or of the repository root, from the Packages,
 * Packages.gz and Packages.bz2 artifacts stored beneath it, then signs it. indexRelease resolves
 * the name to a DebianReleaseContext, collects one checksummed entry per file through getEntries,
 * and renders them with releaseContent. It writes Release first and reads it back from the repo
 * for GpgSigner, so the signature covers the stored bytes. A non-root distribution left with no
 * Packages files loses both Release and Release.gpg, and Release.gpg is also removed whenever
 * signing is skipped or fails.
 */
package org.jalrenor.repomd.debian.release;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.release.model.DebianReleaseMetadataEntry;
import org.jalrenor.repomd.debian.util.DebianConstants;
import org.jalrenor.repomd.util.GpgSigner;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the Release file over the stored Packages indexes of one distribution (or of the root for
 * the trivial layout), and its detached signature Release.gpg when a signing key is set.
 */
public class DebianReleaseMetadataIndexer {

    private static final Logger log = LoggerFactory.getLogger(DebianReleaseMetadataIndexer.class);
    /**
     * The three names are scanned in this order, but getEntries sorts the entries by path
     * afterwards, so this order never reaches the output.
     */
    private static final String[] PACKAGES_FILES = {DebianConstants.PACKAGES_FILENAME,
            DebianConstants.PACKAGES_GZ_FILENAME, DebianConstants.PACKAGES_BZ2_FILENAME};
    /**
     * Locale.ENGLISH keeps day and month abbreviations English whatever the JVM locale. The quoted
     * 'UTC' is only correct because the time formatted is taken in ZoneOffset.UTC.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'UTC'", Locale.ENGLISH);

    private final Repo<DebianRepoWorkContext> repo;

    public DebianReleaseMetadataIndexer(Repo<DebianRepoWorkContext> repo) {
        this.repo = repo;
    }

    public void indexRelease(String distribution) {
        DebianReleaseContext releaseContext = DebianReleaseContext.forDistribution(distribution);
        List<DebianReleaseMetadataEntry> entries = getEntries(releaseContext);
        // Only a named distribution is removed when empty; the root keeps a Release whose checksum
        // sections list no files.
        if (entries.isEmpty() && !releaseContext.isTrivial()) {
            log.debug("No Packages left under distribution {}, removing its Release", distribution);
            delete(releaseContext);
            return;
        }
        String releasePath = pathOf(releaseContext, DebianConstants.RELEASE_FILENAME);
        log.debug("Writing {} over {} Packages files", releasePath, entries.size());
        // Release must be stored before signing, because the signer reads its content back from
        // the repo rather than from this string.
        repo.write(releasePath, new StringInputStream(releaseContent(releaseContext, entries)));

        DebianRepoWorkContext context = repo.getWorkContext();
        String gpgPath = pathOf(releaseContext, DebianConstants.RELEASE_GPG_FILENAME);
        // Signing needs both the key and the password. Without them, any earlier Release.gpg is
        // deleted, since it would no longer match the Release just written.
        if (context.getSigningPrivateKey() == null || context.getSigningPassword() == null) {
            log.debug("Skipping the signing process: missing private signing key or password");
            deleteIfExists(gpgPath);
            return;
        }
        try {
            String signature = GpgSigner.signFile(context.getSigningPrivateKey(), context.getSigningPassword(),
                    repo.read(releasePath));
            repo.write(gpgPath, new StringInputStream(signature));
        } catch (Exception e) {
            // Removes a partial or stale signature, then rethrows wrapped so the caller sees the
            // failure. The new unsigned Release stays in place.
            deleteIfExists(gpgPath);
            throw new RuntimeException("Failed signing " + releasePath + ": " + e.getMessage(), e);
        }
    }

    public void delete(DebianReleaseContext releaseContext) {
        // The signature is removed before the file it signs.
        deleteIfExists(pathOf(releaseContext, DebianConstants.RELEASE_GPG_FILENAME));
        deleteIfExists(pathOf(releaseContext, DebianConstants.RELEASE_FILENAME));
    }

    private List<DebianReleaseMetadataEntry> getEntries(DebianReleaseContext releaseContext) {
        String folder = releaseContext.getReleasePath();
        // The prefix is stripped so entry paths are relative to the Release folder. For the root
        // the folder is "" and paths stay whole.
        String prefix = folder.isEmpty() ? "" : folder + "/";
        List<DebianReleaseMetadataEntry> entries = new ArrayList<>();
        for (String packagesFile : PACKAGES_FILES) {
            for (Artifact artifact : repo.findArtifacts(folder, packagesFile)) {
                // With the folder dists/stable, "/dists/stable/main/binary-amd64/Packages.gz"
                // becomes "main/binary-amd64/Packages.gz". That gives three elements with
                // "binary-amd64" second, so it is in place.
                String path = StringUtils.removeStart(PathUtils.trimLeadingSlashes(artifact.getPath()), prefix);
                String[] elements = PathUtils.getPathElements(path);
                // root level only for the trivial layout, <component>/binary-<arch>/ otherwise
                boolean inPlace = releaseContext.isTrivial() ? elements.length == 1
                        : elements.length == 3 && elements[1].startsWith("binary-");
                // The last element must equal the exact name being scanned, so a file is listed
                // only under its own name.
                if (inPlace && packagesFile.equals(elements[elements.length - 1])) {
                    DebianReleaseMetadataEntry entry = new DebianReleaseMetadataEntry();
                    entry.path = path;
                    entry.size = artifact.getLength();
                    // MD5 comes from the work context's attributes provider, while SHA1 and SHA256
                    // are read from the artifact itself.
                    entry.md5sum = repo.getWorkContext().getArtifactAttributesProvider().getMd5(artifact);
                    entry.sha1 = artifact.getSha1();
                    entry.sha256 = artifact.getSha256();
                    entries.add(entry);
                }
            }
        }
        // Sorting by relative path makes the three checksum sections list files in the same,
        // repeatable order.
        entries.sort(Comparator.comparing(entry -> entry.path));
        return entries;
    }

    private String releaseContent(DebianReleaseContext releaseContext, List<DebianReleaseMetadataEntry> entries) {
        DebianRepoWorkContext context = repo.getWorkContext();
        StringBuilder release = new StringBuilder();
        // Origin and Label lines are left out entirely when blank.
        if (StringUtils.isNotBlank(context.getOrigin())) {
            release.append("Origin: ").append(context.getOrigin()).append('\n');
        }
        if (StringUtils.isNotBlank(context.getLabel())) {
            release.append("Label: ").append(context.getLabel()).append('\n');
        }
        if (!releaseContext.isTrivial()) {
            release.append("Suite: ").append(releaseContext.getDistribution()).append('\n');
            release.append("Codename: ").append(releaseContext.getDistribution()).append('\n');
        }
        // The current UTC time is written on every run, so a rewrite changes Release, and its
        // signature, even when no entry changed.
        release.append("Date: ").append(DATE_FORMAT.format(ZonedDateTime.now(ZoneOffset.UTC))).append('\n');
        if (!releaseContext.isTrivial()) {
            Set<String> architectures = new TreeSet<>();
            Set<String> components = new TreeSet<>();
            for (DebianReleaseMetadataEntry entry : entries) {
                String[] elements = PathUtils.getPathElements(entry.path);
                components.add(elements[0]);
                architectures.add(StringUtils.removeStart(elements[1], "binary-"));
            }
            release.append("Architectures: ").append(StringUtils.join(architectures, ' ')).append('\n');
            release.append("Components: ").append(StringUtils.join(components, ' ')).append('\n');
        }
        release.append("MD5Sum:\n");
        for (DebianReleaseMetadataEntry entry : entries) {
            // Each line is " <hash> <size> <path>", e.g. " <md5> 1024 main/binary-amd64/Packages".
            release.append(' ').append(entry.md5sum).append(' ').append(entry.size).append(' ').append(entry.path).append('\n');
        }
        release.append("SHA1:\n");
        for (DebianReleaseMetadataEntry entry : entries) {
            release.append(' ').append(entry.sha1).append(' ').append(entry.size).append(' ').append(entry.path).append('\n');
        }
        release.append("SHA256:\n");
        for (DebianReleaseMetadataEntry entry : entries) {
            release.append(' ').append(entry.sha256).append(' ').append(entry.size).append(' ').append(entry.path).append('\n');
        }
        return release.toString();
    }

    private static String pathOf(DebianReleaseContext releaseContext, String fileName) {
        String folder = releaseContext.getReleasePath();
        // The root gives the bare name, e.g. "Release"; a distribution gives its folder plus
        // "/Release".
        return folder.isEmpty() ? fileName : folder + "/" + fileName;
    }

    private void deleteIfExists(String path) {
        if (repo.exists(path)) {
            repo.delete(path);
        }
    }
}
