/*
 * Serves npm registry requests against a local repository: package and version metadata reads,
 * tarball downloads, search, publish, deprecate and deletes. Stored JSON metadata is read with the
 * repo's work context switched into system mode through setSystem/unsetSystem. Each version's
 * tarball is then found by its npm.name and npm.version attributes in transformMetadata, which
 * also rewrites the tarball URL and deprecation message. canRead on that tarball path then decides
 * whether the caller may see the version. Failures come back as small JSON bodies with error and
 * reason fields.
 */
package org.jalrenor.repomd.npm.rest.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.npm.NpmMetadataStream;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *    NPM handler for a local repository
 */
public class NpmLocalRepoHandler extends AbstractNpmRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(NpmLocalRepoHandler.class);

    /**
     * Returns 404 when no metadata artifact exists and 304 when If-None-Match equals the
     * artifact's SHA-1. Otherwise it deserializes the package document and hands it to
     * filterNpmPackageMetadata for per-version permission filtering.
     */
    @Override
    public Response getPackageMetadata(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        log.debug("Handling package metadata request for package '{}'", name);
        // System mode covers the lookup, the ETag check and the parse, and the finally block
        // clears it on every exit, including the early 404 and 304 returns.
        repo.getWorkContext().setSystem();
        NpmPackageMetadata npmPackageMetadata;
        Artifact packageMetadata;
        try {
            String packageMetadataPath = NpmUtils.getPackageMetadataPath(name);
            packageMetadata = repo.artifact(packageMetadataPath);
            if (packageMetadata == null) {
                return Response.status(Response.Status.NOT_FOUND)
                        .type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}").build();
            }

            // NPM uses handling for ETag / If-None-Match / 304 Not Modified
            if (isNotModified(context.httpRequest, packageMetadata.getSha1())) {
                // A 304 carries no body, so the client reuses its cached document.
                return Response.status(Response.Status.NOT_MODIFIED).build();
            }

            // Attempt to deserialize the json file
            InputStream stream = repo.read(packageMetadataPath);
            npmPackageMetadata = getObjectMapper().readValue(stream, NpmPackageMetadata.class);

        } catch (IOException e) {
            // Any IOException from path resolution, reading or parsing becomes a 400 whose reason
            // names the package.
            String msg = "Unable to get npm metadata for package '" + name + "'";
            log.error(msg, e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"bad request\", \"reason\": \"" + msg + "\"}").build();
        } finally {
            repo.getWorkContext().unsetSystem();
        }

        // Filtering runs after system mode has been cleared, so its canRead checks apply to the
        // caller. packageMetadata is non-null here because the null case already returned.
        return filterNpmPackageMetadata(repo, npmPackageMetadata, packageMetadata.getSha1());
    }


    /**
     * Only the exact, case-sensitive string "latest" is resolved through the package's dist-tags.
     * Any other value is treated as a concrete version string.
     */
    @Override
    public Response getVersionMetadata(Repo<NpmWorkContext> repo, String name, String version, NpmRequestContext context) {
        log.debug("Handling version metadata request for package '{}' and version '{}'", name, version);
        if (StringUtils.equals(version, "latest")) {
            return handleGetLatestVersionMetadata(repo, name);
        }
        return handleGetVersionMetadata(repo, name, version);
    }


    /**
     * Searches for the file-name part of the requested path inside the directory part computed by
     * PathUtils.getFilePath. It streams the first match through repo.download, forwarding the
     * request headers, and answers a bare 404 otherwise.
     */
    @Override
    public Response download(Repo<NpmWorkContext> repo, String fullFileName, NpmRequestContext context) {
        log.debug("Handling download tarball request for '{}' ", fullFileName);
        String fileNameOnly = PathUtils.getFileName(fullFileName);
        log.debug("Searching for local file '{}' ", fileNameOnly);
        String filePath = PathUtils.getFilePath(fullFileName, fileNameOnly);

        Iterable<Artifact> artifacts = repo.findArtifacts(filePath, fileNameOnly);
        if (artifacts != null && artifacts.iterator().hasNext()) {
            // A fresh iterator is taken here, so the artifact served is the first one the Iterable
            // yields.
            String path = artifacts.iterator().next().getPath();
            return repo.download(new DownloadContext(path, context.httpHeaders));
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * A start key of zero streams the whole repository metadata file. Any other value streams only
     * packages whose npm.modified attribute is at least that key.
     */
    @Override
    public Response search(Repo<NpmWorkContext> repo, long startKey, NpmRequestContext context) {
        if (startKey == 0) {
            return handleNpmSearch(repo);
        }
        return handleNpmPartialSearch(repo, startKey);
    }

    /**
     * The body is parsed once, then checked for attachments before deprecation, so a body carrying
     * both a tarball and a deprecated field is handled as an upload.
     */
    @Override
    public Response putOrUpdatePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        try {
            NpmPackageMetadata npmPackageMetadata = getObjectMapper().readValue(context.httpRequest.getInputStream(), NpmPackageMetadata.class);
            if (isUploadRequest(npmPackageMetadata)) {
                return handleNpmUpload(repo, npmPackageMetadata, getPublishedTagsIfExist(npmPackageMetadata));
            } else if (isDeprecateRequest(npmPackageMetadata)) {
                return handleNpmDeprecate(repo, npmPackageMetadata);
            }
            String message = "Unknown npm put/update request, check the debug logs for further information.";
            log.warn(message);
            // The full payload is pretty-printed only into the debug log, not into the response.
            log.debug("Unknown npm put/update request: {}", getObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(npmPackageMetadata));
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"bad request\", \"reason\": \"" + message + "\"}").build();
        } catch (IOException e) {
            log.error("Exception while reading package metadata: {}", e.getMessage(), e);
        }
        // Reached only when reading or parsing the body threw, because every other path has
        // already returned.
        return Response.status(Response.Status.BAD_REQUEST)
                .type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"bad request\", \"reason\": \"Unable to read the package metadata\"}").build();
    }


    /**
     * Deletes every artifact under the package name whose file name matches that of filename, and
     * answers ok even when nothing matched. The rev value is always the fixed "1-0".
     */
    @Override
    public Response deleteVersion(Repo<NpmWorkContext> repo, String name, String filename, NpmRequestContext context) {
        Iterable<Artifact> artifacts = repo.findArtifacts(name, PathUtils.getFileName(filename));
        for (Artifact artifact : artifacts) {
            String path = artifact.getPath();
            repo.delete(path);
        }
        return Response.ok("{\"ok\": true, \"id\": \"" + filename + "\", \"rev\": \"1-0\"}").type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Deletes the package name as a repository path and answers with the same fixed revision as
     * deleteVersion.
     */
    @Override
    public Response deletePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        repo.delete(name);
        return Response.ok("{\"ok\": true, \"id\": \"" + name + "\", \"rev\": \"1-0\"}").type(MediaType.APPLICATION_JSON_TYPE).build();
    }


    /**
     * Only the first dist-tag entry in iteration order is considered. For example, dist-tags
     * {"beta": "2.0.0-b1"} give {"npm.disttag": "beta"}, while {"latest": "1.0.0"} or no tags give
     * an empty map.
     */
    private Map<String, String> getPublishedTagsIfExist(NpmPackageMetadata npmPackageMetadata) {
        Map.Entry<String, String> publishedTag = null;
        Set<Map.Entry<String, String>> distTags = npmPackageMetadata.distTags.getMap().entrySet();
        Iterator<Map.Entry<String, String>> iterator = distTags.iterator();
        if (iterator.hasNext()) {
            publishedTag = iterator.next();
        }

        Map<String, String> tags = new HashMap<>();
        // The comparison ignores case, so a tag named "LATEST" is also left out of the attributes.
        if (publishedTag != null && !"latest".equalsIgnoreCase(publishedTag.getKey())) {
            tags.put("npm.disttag", publishedTag.getKey());
        }
        return tags;
    }

    /**
     * Removes each version whose tarball the caller cannot read, along with any dist-tags and time
     * entries naming it. It answers 403 when nothing is left, regenerates "latest" when it is
     * missing, and sets response headers from the SHA-1. For example, with 1.0.0 and 2.0.0 and
     * latest pointing at 2.0.0, an unreadable 2.0.0 loses its tag, so latest is recomputed from
     * 1.0.0.
     */
    private Response filterNpmPackageMetadata(Repo<NpmWorkContext> repo, NpmPackageMetadata npmPackageMetadata, String sha1) {
        Set<Map.Entry<String, NpmMetadata>> entries = npmPackageMetadata.versions.map.entrySet();
        Iterator<Map.Entry<String, NpmMetadata>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, NpmMetadata> entry = iterator.next();
            String version = entry.getKey();
            NpmMetadata npmMetadata = entry.getValue();
            // transformMetadata also rewrites the tarball URL and deprecation of every kept
            // version, so the returned document points at this repository.
            String tgzPath = transformMetadata(repo, npmMetadata);
            if (!repo.canRead(tgzPath)) {
                log.debug("Filtering version '{}' of package '{}' since user doesn't have read permission on it", version, npmPackageMetadata.name);
                Set<Map.Entry<String, String>> distTags = npmPackageMetadata.distTags.getMap().entrySet();
                Iterator<Map.Entry<String, String>> distIterator = distTags.iterator();
                while (distIterator.hasNext()) {
                    Map.Entry<String, String> distEntry = distIterator.next();
                    // Several tags can point at the same version, so the loop scans all of them
                    // instead of stopping at the first match.
                    if (version.equals(distEntry.getValue())) {
                        distIterator.remove();
                    }
                }
                // The time map is keyed by version string, so the removed version's publish time
                // goes with it.
                npmPackageMetadata.time.getMap().remove(entry.getKey());
                // Removing through the iterator keeps the loop valid while the versions map
                // shrinks.
                iterator.remove();
            }
        }

        if (npmPackageMetadata.versions.map.isEmpty()) {
            log.debug("Filtered all versions from package '{}'", npmPackageMetadata.name);
            return Response.status(Response.Status.FORBIDDEN)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"forbidden\", \"reason\": \"You don't have access to this package\"}").build();
        }

        // No latest? Generate it
        if (!npmPackageMetadata.distTags.getMap().containsKey("latest")) {
            ArrayList<NpmMetadata> metadataList = Lists.newArrayList(npmPackageMetadata.versions.map.values());
            // NpmUtils.getLatest picks among the remaining versions, ordering by publish date or
            // otherwise according to the work context's sortByPublishDate setting.
            NpmMetadata latest = NpmUtils.getLatest(metadataList, repo.getWorkContext().sortByPublishDate());
            npmPackageMetadata.distTags.add("latest", latest.version);
        }
        Response.ResponseBuilder response = Response.ok();
        updateResponseHeaders(sha1, response);
        return response.entity(npmPackageMetadata).build();
    }

    /**
     * Reads the single version document in system mode, then checks canRead on its tarball path as
     * the caller. It returns 404 when the document is absent and 403 when the tarball is not
     * readable.
     */
    private Response handleGetVersionMetadata(Repo<NpmWorkContext> repo, String name, String version) {
        NpmMetadata npmMetadata;
        repo.getWorkContext().setSystem();
        try {
            String versionMetadataPath = NpmUtils.getVersionMetadataPath(name, version);
            if (!repo.exists(versionMetadataPath)) {
                return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}").build();
            }

            // Attempt to read from NPM json file, to avoid read all
            InputStream stream = repo.read(versionMetadataPath);
            npmMetadata = getObjectMapper().readValue(stream, NpmMetadata.class);
        } catch (IOException e) {
            String msg = "Unable to get npm metadata for package '" + name + "' and version '" + version + "'";
            log.error(msg, e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"bad request\", \"reason\": \"" + msg + "\"}").build();
        } finally {
            repo.getWorkContext().unsetSystem();
        }

        // transformMetadata runs before the permission check and fills in id, tarball URL and
        // deprecation on the object that is returned.
        String tgzPath = transformMetadata(repo, npmMetadata);
        if (repo.canRead(tgzPath)) {
            return Response.ok().entity(npmMetadata).build();
        }
        return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"forbidden\", \"reason\": \"You don't have access to this package\"}").build();
    }

    /**
     * Resolves the latest version from the package document's dist-tags in system mode. If no tag
     * exists, it computes the latest from the listed versions, as filterNpmPackageMetadata does,
     * and then delegates to handleGetVersionMetadata. That method toggles system mode again for
     * its own read.
     */
    private Response handleGetLatestVersionMetadata(Repo<NpmWorkContext> repo, String packageName) {
        log.debug("Handling latest version metadata request for package '{}'", packageName);
        NpmPackageMetadata npmPackageMetadata;
        String packageVersion;
        repo.getWorkContext().setSystem();
        try {
            String packageMetadataPath = NpmUtils.getPackageMetadataPath(packageName);
            if (!repo.exists(packageMetadataPath)) {
                return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}").build();
            }

            // Attempt to deserialize the json file
            InputStream stream = repo.read(packageMetadataPath);
            npmPackageMetadata = getObjectMapper().readValue(stream, NpmPackageMetadata.class);

            packageVersion = npmPackageMetadata.distTags.getMap().get("latest");
            // No latest? Take it from the versions, as filterNpmPackageMetadata does
            if (packageVersion == null && !npmPackageMetadata.versions.map.isEmpty()) {
                ArrayList<NpmMetadata> metadataList = Lists.newArrayList(npmPackageMetadata.versions.map.values());
                packageVersion = NpmUtils.getLatest(metadataList, repo.getWorkContext().sortByPublishDate()).version;
            }

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            String msg = "Unable to get npm latest metadata for package '" + packageName + "'";
            log.error(msg, e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"bad request\", \"reason\": \"" + msg + "\"}").build();
        } finally {
            repo.getWorkContext().unsetSystem();
        }

        return handleGetVersionMetadata(repo, packageName, packageVersion);
    }


    /**
     * Uses only the first attachment and the first version in the body. It rejects the upload if
     * the caller cannot write the tarball path or the tarball already exists. It then writes the
     * version metadata JSON and uploads the decoded tarball with the dist-tag attributes.
     */
    private Response handleNpmUpload(Repo<NpmWorkContext> repo, NpmPackageMetadata npmPackageMetadata, Map<String, String> tags) {

        NpmPackageMetadata.Attachments attachments = npmPackageMetadata.attachments;
        if (attachments == null) {
            String message = String.format("Missing attachments with tarball data, aborting upload for: '%s'",
                    npmPackageMetadata.name);
            log.warn(message);
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"bad request\", \"reason\": \"" + message + "\"}").build();
        }
        // The attachments map is non-empty here because putOrUpdatePackage only routes bodies that
        // pass isUploadRequest.
        Map.Entry<String, NpmPackageMetadata.Attachment> attachmentEntry = attachments.getMap().entrySet().iterator().next();

        NpmMetadata npmMetadata = npmPackageMetadata.versions.map.values().iterator().next();
        String filename = attachmentEntry.getKey();

        // For example, package "foo" with attachment "foo-1.0.0.tgz" gives "foo/-/foo-1.0.0.tgz".
        String tarballPath = npmMetadata.name + "/-/" + filename;

        // Handle deploy permission check
        if (!repo.canWrite(tarballPath)) {
            return Response.status(Response.Status.FORBIDDEN)
                    .type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\":\"forbidden\",\"reason\":\"Cannot deploy to '" + tarballPath + "\"}").build();
        }

        // Package with this version already exists?
        if (repo.exists(tarballPath)) {
            // An existing tarball at the same path blocks the upload, so published versions are
            // never overwritten.
            return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).
                    entity("{\"error\": \"forbidden\", \"reason\": \"cannot modify pre-existing version: " + npmMetadata.version + ".\"}").build();
        }

        log.info("Deploying npm package '{}' into repo '{}'", tarballPath, repo.getId());
        NpmWorkContext workContext = repo.getWorkContext();
        try {
            // Write metadata json
            workContext.setSystem();
            String versionMetadataPath = NpmUtils.getVersionMetadataPath(npmMetadata.name, npmMetadata.version);

            // Streaming json writer
            repo.write(versionMetadataPath, new NpmMetadataStream(workContext.getExecutorService(), npmMetadata));
            // .. and the package (tgz)
            workContext.unsetSystem();
            InputStream inputStream = tarballToInputStream(attachmentEntry.getValue().data);
            // Write the .tgz attach
            repo.upload(new UploadContext(tarballPath).content(inputStream).attributes(tags));
        } finally {
            if (workContext != null) {
                workContext.shutdownThreadPool();
            }
        }

        return Response.status(Response.Status.CREATED)
                .entity("{\"ok\": \"created new entity\"}").type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * For each version carrying a "deprecated" property, finds artifacts tagged with its npm.name
     * and npm.version and sets npm.deprecated to that message. A blank message passes null
     * instead. The response is 201 whether or not any artifact matched.
     */
    private Response handleNpmDeprecate(Repo<NpmWorkContext> repo, NpmPackageMetadata npmPackageMetadata) {
        NpmPackageMetadata.Versions versions = npmPackageMetadata.versions;
        for (Map.Entry<String, NpmMetadata> entry : versions.map.entrySet()) {
            NpmMetadata metadata = entry.getValue();
            Map<String, Object> otherMetadata = metadata.any();
            if (otherMetadata.containsKey("deprecated")) {
                // String.valueOf turns any JSON value into text, and an empty string counts as
                // blank, so a deprecation of "" passes null and clears the message.
                String deprecated = String.valueOf(otherMetadata.get("deprecated"));
                Map<String, String> searchProperties = Maps.newHashMap();
                searchProperties.put("npm.name", metadata.name);
                searchProperties.put("npm.version", metadata.version);
                Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
                if (artifacts != null) {
                    for (Artifact artifact : artifacts) {
                        if (StringUtils.isBlank(deprecated)) {
                            repo.setAttribute(artifact.getPath(), "npm.deprecated", null);
                        } else {
                            repo.setAttribute(artifact.getPath(), "npm.deprecated", deprecated);
                        }
                    }
                }
            }
        }
        return Response.status(Response.Status.CREATED)
                .entity("{\"ok\": \"updated package\"}").type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Points the tarball url of the metadata at the artifact found in the repository and
     * adds its deprecation message, if any.
     *
     * @return The path of the tarball, or an empty string if none was found
     */
    private String transformMetadata(Repo<NpmWorkContext> repo, NpmMetadata npmMetadata) {
        // Artifacts are located by the npm.name and npm.version attributes, not by path, so
        // tarballs stored under any path are found.
        Map<String, String> searchProperties = Maps.newHashMap();
        searchProperties.put("npm.name", npmMetadata.name);
        searchProperties.put("npm.version", npmMetadata.version);
        Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
        if ((artifacts != null) && (artifacts.iterator().hasNext())) {
            String path = artifacts.iterator().next().getPath();
            npmMetadata.id = npmMetadata.name + "@" + npmMetadata.version;
            // The URL is built as the base URL with a trailing slash, then repo id, then "/" and
            // the path. A base "B" and repo "r" therefore give "B/r/" followed by the artifact
            // path.
            npmMetadata.dist.tarball = PathUtils.addTrailingSlash(repo.getWorkContext().getBaseUrl()) + repo.getId() + "/" + path;
            String deprecated = (String) repo.getAttribute(path, "npm.deprecated");
            // The npm.deprecated attribute overrides whatever the stored JSON held. A blank or
            // absent attribute removes the field, so undeprecated versions show no message.
            if (StringUtils.isNotBlank(deprecated)) {
                npmMetadata.any().put("deprecated", deprecated);
            } else {
                npmMetadata.any().remove("deprecated");
            }
            return path;
        }
        log.warn("Unable to find npm package by searching for '{}' and '{}'", npmMetadata.name, npmMetadata.version);
        // Callers pass this empty path straight to canRead.
        return "";
    }

    /**
     * Only a non-null, non-empty attachments map counts as an upload.
     */
    private boolean isUploadRequest(NpmPackageMetadata npmPackageMetadata) {
        NpmPackageMetadata.Attachments attachments = npmPackageMetadata.attachments;
        if (attachments == null || attachments.getMap().entrySet().isEmpty()) {
            return false;
        }
        return true;
    }


    /**
     * A body counts as a deprecation only when versions.latest is blank and at least one version
     * carries a "deprecated" property.
     */
    private boolean isDeprecateRequest(NpmPackageMetadata npmPackageMetadata) {
        NpmPackageMetadata.Versions versions = npmPackageMetadata.versions;
        if (StringUtils.isBlank(versions.latest)) {
            for (Map.Entry<String, NpmMetadata> entry : versions.map.entrySet()) {
                NpmMetadata metadata = entry.getValue();
                Map<String, Object> otherMetadata = metadata.any();
                if (otherMetadata.containsKey("deprecated")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Compares the stored SHA-1 against the raw If-None-Match header by exact string equality,
     * without parsing quotes or lists. A blank etag or an absent header never yields 304.
     */
    private boolean isNotModified(HttpServletRequest request, String etag) {
        if (StringUtils.isBlank(etag)) {
            return false;
        }
        String requestIfNoneMatch = request.getHeader("If-None-Match");
        return etag.equals(requestIfNoneMatch);
    }


    /**
     * npm search request returns all packages
     */
    private Response handleNpmSearch(Repo<NpmWorkContext> repo) {
        log.debug("Handling npm search request");
        final String repoMetadataPath = NpmUtils.getRepoMetadataPath();
        if (!repo.exists(repoMetadataPath)) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}").build();
        }
        // The stream is opened now but copied only when the container calls write, and it is
        // closed in that method's finally block after the copy.
        final InputStream stream = repo.read(repoMetadataPath);

        StreamingOutput streamingOutput = new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                try {
                    IOUtils.copy(stream, outputStream);
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }
        };
        return Response.ok(streamingOutput).build();
    }

    /**
     * @param repo     repository
     * @param startkey starting key
     */
    private Response handleNpmPartialSearch(final Repo<NpmWorkContext> repo, final long startkey) {
        log.debug("Handling npm search partial request from startkey of '{}'", startkey);
        // Candidates are every package.json found by findArtifacts under ".npm"; the streaming
        // writer reads them lazily.
        final Iterable<Artifact> mds = repo.findArtifacts(".npm", "package.json");
        if ((mds != null) && (mds.iterator().hasNext())) {

            StreamingOutput streamingOutput = new StreamingOutput() {
                /**
                 * Read the package modification attribute, if the artifact's modification attribute is smaller
                 * than the start key, then there is no need to parse the json metadata.
                 * Otherwise, parse the deserialized NpmPackageMetadata, remove the 'versions' dataset and add the 'latest' only
                 * and write it to the output stream
                 */
                @Override
                public void write(OutputStream sink) throws IOException, WebApplicationException {
                    // The ObjectMapper shares the JsonFactory and is set as the generator's codec,
                    // so writeObjectField can serialize whole metadata objects into the same
                    // stream.
                    JsonFactory jsonFactory = new JsonFactory();
                    JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
                    ObjectMapper mapper = new ObjectMapper(jsonFactory);
                    jsonGenerator.setCodec(mapper);
                    jsonGenerator.writeStartObject();
                    for (Artifact md : mds) {
                        Object attribute = repo.getAttribute(md.getPath(), "npm.modified");
                        // Artifacts whose npm.modified attribute is missing or not a String are
                        // skipped without reading their JSON.
                        if (attribute != null && attribute instanceof String) {
                            long mdModified = Long.valueOf((String) attribute);
                            // For example, with a start key of 1000, an attribute of "1500" is
                            // included and "900" is skipped.
                            if (mdModified >= startkey) {
                                InputStream stream = repo.read(md.getPath());
                                NpmPackageMetadata npmPackageMetadata = mapper.readValue(stream, NpmPackageMetadata.class);
                                ArrayList<NpmMetadata> metadataList = Lists.newArrayList(npmPackageMetadata.versions.map.values());
                                NpmMetadata latest = NpmUtils.getLatest(metadataList, repo.getWorkContext().sortByPublishDate());
                                // The full versions map is replaced by an empty Versions carrying
                                // only the latest version string, keeping each entry of the output
                                // object, keyed by package name, small.
                                npmPackageMetadata.versions = new NpmPackageMetadata.Versions();
                                npmPackageMetadata.versions.latest = latest.version;
                                jsonGenerator.writeObjectField(npmPackageMetadata.name, npmPackageMetadata);
                            }
                        }
                    }
                    jsonGenerator.writeEndObject();
                    // Closing the generator flushes the buffered JSON to the response stream.
                    jsonGenerator.close();
                }
            };
            return Response.ok(streamingOutput).build();
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}").build();
    }


    /**
     * @param data base64 data buffer
     * @return inputStream Of the package (tgz)
     */
    private InputStream tarballToInputStream(String data) {
        // The whole base64 payload is decoded into one byte array, so the tarball is held fully in
        // memory during the upload.
        byte[] tarballBytes = Base64.decodeBase64(data);
        return new ByteArrayInputStream(tarballBytes);
    }
}
