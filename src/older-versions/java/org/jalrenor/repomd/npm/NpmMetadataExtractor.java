/*
 * Produces the npm version metadata for one tarball artifact, reading the repo while the work
 * context is in system mode. A cached JSON file, found through the artifact's npm.name and
 * npm.version attributes, is used when present. Otherwise package.json is parsed out of the
 * gzipped tar and given the artifact's SHA-1, timestamp and a tarball URL. A parsed result with a
 * name and version is written back as the cached file and tagged on the artifact, so the next call
 * can take the cached path.
 */
package org.jalrenor.repomd.npm;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts npm metadata for a single package version.
 */
public class NpmMetadataExtractor implements PackageMetadataExtractor<NpmWorkContext, NpmMetadata,Artifact> {
    private static final Logger log = LoggerFactory.getLogger(NpmMetadataExtractor.class);

    @Override
    public NpmMetadata extract(Repo<NpmWorkContext> repo, Artifact artifact) {
        // System mode is set before any repo access and cleared in finally, so it is undone even
        // if extraction throws.
        repo.getWorkContext().setSystem();
        try {
            return extractAsSystem(repo, artifact);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    /**
     * Tries the cache first. The tarball is parsed, and a result with a name and version cached,
     * only when the artifact lacks npm.name or npm.version, or the cached version file is missing
     * or unreadable.
     */
    private NpmMetadata extractAsSystem(Repo<NpmWorkContext> repo, Artifact artifact) {
        NpmMetadata cachedMetadata = readFromCache(repo, artifact);
        if (cachedMetadata != null) {
            log.debug("Returning the cached npm version metadata for artifact '{}'", artifact.getPath());
            return cachedMetadata;
        }
        NpmMetadata npmMetadata = read(repo, artifact);
        // A blank name or version is not cached, because the cache path and the attributes are
        // built from both.
        if (StringUtils.isNotBlank(npmMetadata.name) && StringUtils.isNotBlank(npmMetadata.version)) {
            writeToCache(npmMetadata, repo, artifact.getPath());
        }
        return npmMetadata;
    }

    /**
     * Returns null, which sends the caller to the tarball, when either attribute is blank, the
     * cached file is absent, it parses to null, or reading it fails with an IOException, which is
     * logged rather than thrown.
     */
    private NpmMetadata readFromCache(Repo<NpmWorkContext> repo, Artifact artifact) {
        String packageName = (String) repo.getAttribute(artifact.getPath(), "npm.name");
        String packageVersion = (String) repo.getAttribute(artifact.getPath(), "npm.version");
        if (StringUtils.isBlank(packageName) || StringUtils.isBlank(packageVersion)) {
            log.debug("Unable to find npm.name and npm.version properties on '{}'", artifact.getPath());
            return null;
        }

        String versionMetadataPath = NpmUtils.getVersionMetadataPath(packageName, packageVersion);
        if (repo.exists(versionMetadataPath)) {
            InputStream stream = repo.read(versionMetadataPath);
            try {
                NpmMetadata npmMetadata = getObjectMapper().readValue(stream, NpmMetadata.class);
                if (npmMetadata == null) {
                    return null;
                }
                // The cached file's timestamp is replaced by the artifact's current one.
                npmMetadata.lastModified = artifact.getLastModified();
                return npmMetadata;
            } catch (IOException e) {
                log.error("Unable to read cached version metadata from path '{}': ", versionMetadataPath, e.getMessage(), e);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }

        return null;
    }

    private NpmMetadata read(Repo<NpmWorkContext> repo, Artifact artifact) {
        log.debug("Preparing to read the npm package.json file content from artifact '{}' with size '{}' and SHA-1 '{}'", artifact.getPath(), artifact.getLength(), artifact.getSha1());

        InputStream stream = null;
        try {
            stream = repo.read(artifact.getPath());
            TarArchiveInputStream packageArchiveStream = new TarArchiveInputStream(new GzipCompressorInputStream(stream));
            ArchiveEntry packageArchiveEntry;
            // Entries are scanned in order and the method returns at the first readable
            // package.json that parses to a non-null object; later entries are not read.
            while ((packageArchiveEntry = packageArchiveStream.getNextEntry()) != null) {
                String entryName = packageArchiveEntry.getName();
                // Names are compared with their first path element stripped, so the archive's
                // top-level directory name does not affect the match.
                entryName = PathUtils.stripFirstPathElement(entryName);

                if (StringUtils.equals(entryName, "package.json")) {
                    if (packageArchiveStream.canReadEntryData(packageArchiveEntry)) {
                        NpmMetadata npmMetadata = getObjectMapper().readValue(packageArchiveStream, NpmMetadata.class);
                        if (npmMetadata != null) {
                            if (npmMetadata.dist == null) {
                                npmMetadata.dist = new NpmMetadata.Dist();
                            }
                            // shasum comes from the stored artifact, not from package.json. The
                            // tarball URL is the base URL with a trailing slash, then the repo id,
                            // a slash and the artifact path; for example, base B, repo r and path
                            // a/a-1.0.0.tgz give B/r/a/a-1.0.0.tgz.
                            npmMetadata.dist.shasum = artifact.getSha1();
                            npmMetadata.lastModified = artifact.getLastModified();

                            // TODO: Is it OK to calculate the tarball URL like this?
                            npmMetadata.dist.tarball = PathUtils.addTrailingSlash(repo.getWorkContext().getBaseUrl()) + repo.getId() + "/" + artifact.getPath();
                            return npmMetadata;
                        }
                    }
                }
            }
            // Reached when no entry matched or none could be read; an empty object is returned
            // instead of null, and extractAsSystem caches it only if a name and version are set.
            return new NpmMetadata();
        } catch (IOException e) {
            log.error("Unable to find the package archive ('package.json') within the tarball content: {}", e.getMessage(), e);
            // IO failures surface as RuntimeException, which NpmPackageMetadataIndexer catches
            // separately for each artifact.
            throw new RuntimeException(e);
        } finally {
            log.debug("Finished reading the artifact '{}' for npm version metadata", artifact.getPath());
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Unknown properties are ignored because package.json and cached files can hold fields that
     * NpmMetadata does not model.
     */
    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * The attributes go on the tarball path, not on the cached file, so readFromCache and the
     * indexer's npm.name lookup can find this artifact later.
     */
    private void writeToCache(NpmMetadata npmMetadata, Repo<NpmWorkContext> repo, String path) {
        String cachedMetadataPath = NpmUtils.getVersionMetadataPath(npmMetadata.name, npmMetadata.version);
        repo.write(cachedMetadataPath, new NpmMetadataStream(repo.getWorkContext().getExecutorService(), npmMetadata));
        repo.setAttribute(path, "npm.name", npmMetadata.name);
        repo.setAttribute(path, "npm.version", npmMetadata.version);
    }
}
