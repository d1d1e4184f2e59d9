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
 * Extracts npm version metadata for a tarball artifact. It serves the metadata from the
 * per-version cache when the tarball carries npm.name and npm.version attributes. Otherwise it
 * parses package.json from the tarball and caches the result.
 */
public class NpmMetadataExtractor implements PackageMetadataExtractor<NpmWorkContext, NpmMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(NpmMetadataExtractor.class);

    /**
     * The system flag is cleared in finally, so an exception during extraction does not leave the
     * work context elevated.
     */
    @Override
    public NpmMetadata extract(Repo<NpmWorkContext> repo, Artifact artifact) {
        // Must be called as a system user since we write to the cache
        repo.getWorkContext().setSystem();
        try {
            return extractAsSystem(repo, artifact);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private NpmMetadata extractAsSystem(Repo<NpmWorkContext> repo, Artifact artifact) {
        // A cache hit skips both the tarball read and the rewrite of the cache file and tarball
        // attributes.
        NpmMetadata cachedMetadata = readFromCache(repo, artifact);
        if (cachedMetadata != null) {
            log.debug("Returning the cached npm version metadata for artifact '{}'", artifact.getPath());
            return cachedMetadata;
        }

        // read returns an empty NpmMetadata, not null, when the tarball has no readable top-level
        // package.json; only metadata with a name and version is cached.
        NpmMetadata npmMetadata = read(repo, artifact);
        //Writing the extracted metadata to cache
        if (StringUtils.isNotBlank(npmMetadata.name) && StringUtils.isNotBlank(npmMetadata.version)) {
            writeToCache(npmMetadata, repo, artifact.getPath());
        }
        return npmMetadata;
    }

    private NpmMetadata readFromCache(Repo<NpmWorkContext> repo, Artifact artifact) {
        // These attributes are set by writeToCache, so a tarball that was never extracted has
        // neither and falls through to a full read.
        String packageName = (String) repo.getAttribute(artifact.getPath(), "npm.name");
        String packageVersion = (String) repo.getAttribute(artifact.getPath(), "npm.version");

        // Both attributes must be non-blank; only one of them counts as a cache miss.
        if (!StringUtils.isBlank(packageName) && !StringUtils.isBlank(packageVersion)) {
            // Trying to find a cached version of that metadata, based on the npm name and version attributes
            String versionMetadataPath = NpmUtils.getVersionMetadataPath(packageName, packageVersion);
            if (repo.exists(versionMetadataPath)) {
                InputStream stream = repo.read(versionMetadataPath);
                try {
                    NpmMetadata npmMetadata = getObjectMapper().readValue(stream, NpmMetadata.class);
                    if (npmMetadata == null) {
                        return null;
                    }
                    // lastModified is not part of the cached metadata, so setting it manually
                    npmMetadata.lastModified = artifact.getLastModified();
                    return npmMetadata;
                } catch (IOException e) {
                    // A read or parse failure is logged and treated as a cache miss, so the caller
                    // falls back to reading the tarball.
                    log.error("Unable to read cached version metadata from path '{}': ", versionMetadataPath, e.getMessage(), e);
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }
        } else {
            log.debug("Unable to find npm.name and npm.version properties on '{}'", artifact.getPath());
        }
        return null;
    }

    private NpmMetadata read(Repo<NpmWorkContext> repo, Artifact artifact) {
        log.debug("Preparing to read the npm package.json file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                artifact.getPath(), artifact.getLength(), artifact.getSha1());
        // Getting the package.json from the tarball (.tgz)
        InputStream stream = null;
        try {
            stream = repo.read(artifact.getPath());
            // Un-compressing the tarball in order to get the "package/package.json" file content
            TarArchiveInputStream packageArchiveStream = new TarArchiveInputStream(new GzipCompressorInputStream(stream));
            ArchiveEntry packageArchiveEntry;
            while ((packageArchiveEntry = packageArchiveStream.getNextEntry()) != null) {
                // The first path element (e.g. "package") is removed so only the relative path of the file remains
                String entryName = packageArchiveEntry.getName();
                // For example, "package/package.json" becomes "package.json", while
                // "package/lib/package.json" becomes "lib/package.json" and is skipped. Any
                // top-level directory name is accepted.
                entryName = PathUtils.stripFirstPathElement(entryName);

                if (!StringUtils.equals(entryName, "package.json")) {
                    //Skip the entry if it is not "package.json"
                    continue;
                }

                if (!packageArchiveStream.canReadEntryData(packageArchiveEntry)) {
                    //Skip if not able to read the entry data
                    continue;
                }

                // The tar stream yields only the current entry's bytes, so the parse cannot run
                // into the next entry.
                NpmMetadata npmMetadata = getObjectMapper().readValue(packageArchiveStream, NpmMetadata.class);
                if (npmMetadata == null) {
                    continue;
                }
                if (npmMetadata.dist == null) {
                    npmMetadata.dist = new NpmMetadata.Dist();
                }
                log.debug("Found version '{}' for package '{}'", npmMetadata.version, npmMetadata.name);
                // shasum and tarball always come from the stored artifact, never from
                // package.json. The tarball URL is "<baseUrl>/<repoId>/<artifactPath>", with one
                // slash after the base URL whether or not it already ended in one.
                npmMetadata.dist.shasum = artifact.getSha1();
                npmMetadata.lastModified = artifact.getLastModified();
                npmMetadata.dist.tarball = PathUtils.addTrailingSlash(repo.getWorkContext().getBaseUrl()) + repo.getId() + "/" + artifact.getPath();
                return npmMetadata;
            }
        } catch (IOException e) {
            log.error("Unable to find or parse correctly the package archive ('package.json') within the tarball content: {}", e.getMessage(), e);
            // Rethrown unchecked; NpmPackageMetadataIndexer catches it and skips only this
            // artifact.
            throw new RuntimeException(e);
        } finally {
            log.debug("Finished reading the artifact '{}' for npm version metadata", artifact.getPath());
            IOUtils.closeQuietly(stream);
        }

        // Reached when no entry is a readable top-level package.json; all fields stay at their
        // defaults.
        return new NpmMetadata();
    }

    /**
     * A new mapper on each call. Unknown package.json fields are ignored instead of failing the
     * parse.
     */
    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    private void writeToCache(NpmMetadata npmMetadata, Repo<NpmWorkContext> repo, String path) {
        // Writing the metadata to the disk cache for later fetches, pointing to the tarball we just read the content of.
        String cachedMetadataPath = NpmUtils.getVersionMetadataPath(npmMetadata.name, npmMetadata.version);
        // The cache key comes from the parsed name and version, not from the tarball path.
        repo.write(cachedMetadataPath, new NpmMetadataStream(repo.getWorkContext().getExecutorService(), npmMetadata));

        // These attributes are what readFromCache looks up on the next extraction of this tarball.
        if (repo.exists(path)) {
            // Placing the package name and version as properties on the tarball
            repo.setAttribute(path, "npm.name", npmMetadata.name);
            repo.setAttribute(path, "npm.version", npmMetadata.version);
            //Adding license to file's attribute
            if (npmMetadata.license != null) {
                String licenseAttributeKey = repo.getWorkContext().licenseAttributeKey();
                // The license is stored as its text form under the key chosen by the work context.
                repo.setAttribute(path, licenseAttributeKey, npmMetadata.license.asText());
            }
        }
    }

}
