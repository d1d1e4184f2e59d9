/*
 * Static helpers for the CocoaPods code. They open a repository artifact as an archive stream,
 * decompressed according to its file extension, and match spec entry names by suffix. They also
 * build the Jackson mapper and split a git source URL into organisation and repository on a
 * PodspecMetadata.
 */
package org.jalrenor.repomd.cocoapods.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cocoapods.CocoaPodsWorkContext;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some utility code
 */
public abstract class CocoaPodsUtils {

    private static final Logger log = LoggerFactory.getLogger(CocoaPodsUtils.class);

    public static void resolveGitSource(PodspecMetadata spec, String row) {
        String url = row.replaceAll(PodspecPatterns.PODSPEC_GIT, "");
        url = url.replaceAll("\"", "");
        url = url.replaceAll("'","");
        url = url.replaceFirst("/$", "");
        if ( url.contains("http://") ||  url.contains("https://")  ||  url.contains("git://")) {
            // For a git source that contains http(s):// or git://, remove the source's prefix and resolve the org and repo
            url = url.replaceFirst(PodspecPatterns.HTTP_PREFIX, "");
            url = url.replaceFirst(PodspecPatterns.GIT_PREFIX, "");
        }
        else if (url.contains("@")) {
            // For a git source of the form user@host:org/repo, remove everything up to the @ and replace the first : with /
            url = url.replaceFirst(PodspecPatterns.GIT_SSH_PREFIX, "");
            url = url.replaceFirst(":", "/");
        }
        else {
            log.debug("Unknown git source url pattern {}", row);
            // Other URL forms leave gitOrg and gitRepo as they were.
            return;
        }

        assignOrgAndRepo(spec, row, url);
    }

    private static void assignOrgAndRepo(PodspecMetadata spec, String row, String url) {
        // Remove .git suffix from the repo, if exists
        url = url.replaceAll(PodspecPatterns.GIT_REPO_SUFFIX, "");
        String[] urlComponents = url.split("/");
        // After removing .git, github.com/acme/Widget gives org acme and repo Widget, and
        // host/Widget gives an empty org. With more than three segments the last two are used, so
        // host/group/sub/Widget gives sub and Widget; fewer than two segments clears both fields.
        if (urlComponents.length == 2) {
            spec.gitOrg = "";
            spec.gitRepo = urlComponents[1];
        }
        else if (urlComponents.length == 3) {
            spec.gitOrg = urlComponents[1];
            spec.gitRepo = urlComponents[2];
        }
        else if (urlComponents.length > 3) {
            spec.gitRepo = urlComponents[urlComponents.length - 1];
            spec.gitOrg = urlComponents[urlComponents.length - 2];
        }
        else {
            spec.gitOrg = "";
            spec.gitRepo = "";
            log.debug("Can't resolve git source: {}", row);
        }
    }

    public static InputStream getCompressorInputStream(InputStream in, String extension) throws IOException {
        // Matched case-insensitively; any other extension, such as tar or zip, returns the stream
        // unchanged for the archive factory to handle.
        switch (extension.toLowerCase()) {
            case "gz":
            case "tgz":
            case "tar.gz":
                return new GzipCompressorInputStream(in);
            case "bz2":
            case "tbz":
            case "tar.bz2":
                return new BZip2CompressorInputStream(in);
            default:
                return in;
        }
    }

    public static ArchiveInputStream getArchiveInputStream(Repo<CocoaPodsWorkContext> repo, String path)
            throws ArchiveException, IOException {
        InputStream in = repo.read(path);
        try {
            // Buffering adds mark/reset support, which ArchiveStreamFactory needs to detect the
            // archive format from the leading bytes.
            InputStream uncompressedStream = new BufferedInputStream(getCompressorInputStream(in, PathUtils.getExtension(path)));
            return new ArchiveStreamFactory().createArchiveInputStream(uncompressedStream);
        } catch (ArchiveException | IOException | RuntimeException e) {
            // No archive stream reaches the caller to close, so the repo stream is closed here.
            IOUtils.closeQuietly(in);
            throw e;
        }
    }

    public static boolean isPodspecType(String entryName, String specType) {
        // Matching is by suffix only, so a spec at any depth inside the archive is accepted.
        return StringUtils.endsWith(entryName, specType) ||
                StringUtils.endsWith(PathUtils.stripFirstPathElement(entryName), specType);
    }

    public static ObjectMapper getObjectMapper() {
        // A new mapper is built per call: unknown JSON properties do not fail binding, and null
        // fields are omitted when writing.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        return mapper;
    }
}
