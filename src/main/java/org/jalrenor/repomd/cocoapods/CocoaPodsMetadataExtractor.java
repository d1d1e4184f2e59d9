/*
 * Opens a pod archive from the repository, walks its entries in order and parses the first one
 * whose name ends in .podspec or .podspec.json into a PodspecMetadata. Ruby-style specs are split
 * into rows and read field by field through PodspecUtils. JSON specs are bound by a Jackson mapper
 * and then filled in from the raw text and unmapped properties. A read or parse failure and an
 * archive with no spec both return an empty PodspecMetadata instead of throwing.
 */
package org.jalrenor.repomd.cocoapods;

import static org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants.JSON_SPEC_SUFFIX;
import static org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants.SPEC_SUFFIX;

import java.io.IOException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;
import org.jalrenor.repomd.cocoapods.util.CocoaPodsUtils;
import org.jalrenor.repomd.cocoapods.util.PodspecJsonUtils;
import org.jalrenor.repomd.cocoapods.util.PodspecUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracting meta-data from a package.
 */
public class CocoaPodsMetadataExtractor implements PackageMetadataExtractor<CocoaPodsWorkContext, PodspecMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsMetadataExtractor.class);

    @Override
    public PodspecMetadata extract(Repo<CocoaPodsWorkContext> repo, Artifact artifact) {

        String path = artifact.getPath();
        log.debug("Reading contents of pod '{}' with size '{}' and SHA-1 '{}'",
                new Object[]{path, artifact.getLength(), artifact.getSha1()});
        try {
            // The try-with-resources closes the archive stream, and with it the repository stream
            // it wraps, also when a spec is returned from inside the loop.
            try (ArchiveInputStream archiveStream = CocoaPodsUtils.getArchiveInputStream(repo, path)) {
                ArchiveEntry entry;
                String entryName;
                while ((entry = archiveStream.getNextEntry()) != null) {
                    // An entry whose data the stream cannot read is skipped, so one bad entry does
                    // not abort the scan.
                    if (!archiveStream.canReadEntryData(entry)) {
                        log.warn("Encountered unreadable archive entry '{}' inside archive {}",
                                entry.getName(), artifact.getPath());
                        continue;
                    }
                    entryName = entry.getName();
                    // The first matching entry wins and the rest of the archive is not read; a
                    // name ending in .podspec.json does not end in .podspec, so this test never
                    // takes a JSON spec.
                    if (CocoaPodsUtils.isPodspecType(entryName, SPEC_SUFFIX)) {
                        log.debug("Found .podspec file: {}", entryName);
                        // The archive stream yields only the current entry's bytes, so this reads
                        // just the spec file, decoded with the platform default charset.
                        String podspec = IOUtils.toString(archiveStream);
                        return readFromPodspec(podspec);
                    }
                    if (CocoaPodsUtils.isPodspecType(entryName, JSON_SPEC_SUFFIX)) {
                        log.debug("Found .podspec.json file: {}", entryName);
                        String podspecJson = IOUtils.toString(archiveStream);
                        return readFromJson(podspecJson);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the IOException for an unparsable spec, is logged by message
            // only at error level; the stack trace goes to debug.
            log.error("Error while extracting metadata from pod: {}", e.getMessage());
            log.debug("Error while extracting metadata from pod:" + e.getMessage(), e);
            return new PodspecMetadata();
        }

        log.error("Could not locate .podpec or .podspec.json files within the content of the pod archive '{}'",
                artifact.getPath());
        return new PodspecMetadata();
    }

    /**
     * Keeps the raw text for writing later, takes name and version from the rows and resolves the
     * source, then throws if name or version is blank; license rows are read only once that check
     * passes.
     */
    public static PodspecMetadata readFromPodspec(String podspec) throws IOException {
        PodspecMetadata metadata = new PodspecMetadata();
        metadata.podspecContent = podspec;
        String[] rows = PodspecUtils.getPodSpecRows(podspec);
        metadata.name = PodspecUtils.getNameRow(rows);
        metadata.version = PodspecUtils.getVersionRow(rows);
        PodspecUtils.resolvePodspecSource(metadata, false);
        if (StringUtils.isBlank(metadata.name) || StringUtils.isBlank(metadata.version)) {
            throw new IOException("Unable to parse spec");
        }
        PodspecUtils.resolveSpecLicense(metadata, rows);
        return metadata;
    }

    public static PodspecMetadata readFromJson(String podspec) throws IOException {
        // Unknown JSON properties do not make binding fail with this mapper; unlike the Ruby path,
        // there is no blank name or version check here.
        PodspecMetadata meta = CocoaPodsUtils.getObjectMapper().readValue(podspec, PodspecMetadata.class);
        // The source block is read from the raw JSON text, not from the bound object.
        PodspecJsonUtils.resolveJsonSourceContent(meta, podspec);
        PodspecJsonUtils.resolveJsonAuthors(meta);
        PodspecJsonUtils.resolveJsonLicense(meta);
        return meta;
    }
}
