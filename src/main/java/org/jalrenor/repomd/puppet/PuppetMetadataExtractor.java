/*
 * Reads a gzip-compressed tar stream from the repo, finds the metadata.json entry and parses it
 * into ModuleMetadata with Jackson, then copies selected fields onto the artifact as puppet.*
 * attributes. extract puts the work context into system mode and unsets it in a finally block, so
 * the mode is restored even when reading fails. read opens and closes the repo stream,
 * readModuleMetadata scans the archive entries, and setMetadataAttributes writes the attributes
 * only when the artifact has none yet.
 */
package org.jalrenor.repomd.puppet;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.puppet.model.ModuleMetadata;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts Puppet forge metadata from 'metadata.json' inside a tarball
 *
 */
public class PuppetMetadataExtractor implements PackageMetadataExtractor<PuppetWorkContext, ModuleMetadata, Artifact> {

    private static final Logger log = LoggerFactory.getLogger(PuppetMetadataExtractor.class);


    @Override
    public ModuleMetadata extract(Repo<PuppetWorkContext> repo, Artifact artifact) {
        // The whole extraction runs in system mode, including the attribute writes in
        // setMetadataAttributes.
        repo.getWorkContext().setSystem();
        try {
            return extractAsSystem(repo, artifact);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private ModuleMetadata extractAsSystem(Repo<PuppetWorkContext> repo, Artifact artifact) {
        ModuleMetadata puppetMetadata = read(repo, artifact);
        setMetadataAttributes(repo, artifact.getPath(), puppetMetadata);
        return puppetMetadata;
    }

    private ModuleMetadata read(Repo<PuppetWorkContext> repo, Artifact artifact) {
        log.debug("Reading puppet metadata.json file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                artifact.getPath(), artifact.getLength(), artifact.getSha1());
        // try-with-resources closes the repo stream on every path; an IOException is logged and
        // rethrown unchecked, so callers get a RuntimeException.
        try (InputStream stream = repo.read(artifact.getPath())) {
            return readModuleMetadata(stream, artifact.getPath());
        } catch (IOException e) {
            log.error("Unable to find the package metadata ('metadata.json') within the tarball content: {}",
                    e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The stream must hold gzip-compressed tar data. The gzip and tar wrappers are not closed
     * here, so the caller owns and closes the stream. artifactPath is used only in the log and
     * exception messages.
     */
    public ModuleMetadata readModuleMetadata(@Nonnull InputStream stream, @Nullable String artifactPath)
            throws IOException {
        TarArchiveInputStream packageArchiveStream = new TarArchiveInputStream(
                new GzipCompressorInputStream(stream));

        ObjectMapper objectMapper = getObjectMapper();

        ArchiveEntry packageArchiveEntry;
        while ((packageArchiveEntry = packageArchiveStream.getNextEntry()) != null) {
            String entryName = packageArchiveEntry.getName();
            // Entry names are compared after PathUtils.stripFirstPathElement has removed their
            // leading path element.
            entryName = PathUtils.stripFirstPathElement(entryName);
            // Entries whose data the tar stream cannot read are skipped rather than parsed. The
            // first readable match that parses to a non-null value is returned, and later entries
            // are never read.
            if (StringUtils.equals(entryName, "metadata.json") &&
                    packageArchiveStream.canReadEntryData(packageArchiveEntry)) {
                // Jackson reads from the tar stream, which at this point yields only the current
                // entry's bytes.
                ModuleMetadata puppetMetadata = objectMapper.readValue(
                        packageArchiveStream,
                        ModuleMetadata.class);

                // A null parse result does not end the search; the loop continues to later
                // entries.
                if (puppetMetadata != null) {
                    log.debug("Found version '{}' for package '{}'",
                            puppetMetadata.getVersion(), puppetMetadata.getName());
                    return puppetMetadata;
                }
            }
        }
        // Reached only when no entry matched or parsed. A null path is replaced so the message
        // still names something.
        artifactPath = (artifactPath == null) ? "<unspecified>" : artifactPath;
        log.debug("Finished reading the artifact '{}' for puppet version metadata, no metadata.json found.",
                artifactPath);
        throw new RuntimeException("metadata.json file not found in puppet package archive: "
                + artifactPath);
    }

    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so metadata.json fields that ModuleMetadata lacks
        // do not make parsing fail.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * The guard makes this a one-time write per artifact. Once puppet.name exists, later
     * extractions leave every puppet.* attribute alone, including values changed afterwards such
     * as endorsement or supported.
     */
    private void setMetadataAttributes(Repo<PuppetWorkContext> repo, String path, ModuleMetadata puppetMetadata) {
        // If the artifact exists, and doesn't already have a name attribute, set attributes
        if (repo.exists(path) && repo.getAttribute(path, "puppet.name") == null) {
            repo.setAttribute(path, "puppet.name", puppetMetadata.getName());
            repo.setAttribute(path, "puppet.version", puppetMetadata.getVersion());
            repo.setAttribute(path, "puppet.author", puppetMetadata.getAuthor());
            repo.setAttribute(path, "puppet.description", puppetMetadata.getDescription());
            // New artifacts get the "base" module group and the PuppetUtils default endorsement
            // and supported values; the indexer later checks these attributes against its allowed
            // sets.
            repo.setAttribute(path, "puppet.module_groups", "base");
            repo.setAttribute(path, "puppet.endorsement", PuppetUtils.DEFAULT_ENDORSEMENT);
            repo.setAttribute(path, "puppet.supported", PuppetUtils.DEFAULT_SUPPORTED);
            repo.setAttributes(path, "puppet.dependencies", puppetMetadata.getDependenciesAsList().toArray());
            repo.setAttribute(path, "puppet.license", puppetMetadata.getLicense());
            // Without tags in metadata.json, the module name becomes the only tag.
            if (puppetMetadata.getTags() == null) {
                repo.setAttributes(path, "puppet.tags", new Object[]{puppetMetadata.getName()});
            } else {
                repo.setAttributes(path, "puppet.tags", puppetMetadata.getTags().toArray());
            }
        }
    }

}
