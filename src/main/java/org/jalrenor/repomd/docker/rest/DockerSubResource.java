/*
 * Serves the Docker registry HTTP API for one repository. It reads and writes image layers, image
 * JSON, ancestry and checksums, repository image indexes and tags, and it handles deletes and
 * search, all through the injected Repo at paths built by DockerUtils. Each handler checks read or
 * write permission on its target path, or DockerDeleteHelper.canDelete for deletes, before it
 * touches storage, and answers a JSON error otherwise. Every endpoint without a namespace hands
 * off to its namespaced twin using "library". Pushing image JSON stores a size attribute and
 * builds ancestry from the parent's ancestry file, so a parent's JSON must be pushed before its
 * children. Pushing the layer afterwards hashes the stored JSON and layer into the checksum file
 * that the checksum PUT compares against.
 */
package org.jalrenor.repomd.docker.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerJsonStream;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.model.Image;
import org.jalrenor.repomd.docker.rest.search.DockerSearchResults;
import org.jalrenor.repomd.docker.util.DockerDeleteHelper;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one Repo and the request headers and answers registry calls against them; the handlers
 * keep no state of their own between calls.
 */
public class DockerSubResource {

    private static final Logger log = LoggerFactory.getLogger(DockerSubResource.class);

    // source of randomness for write token signatures
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    /**
     * Every permission check, read, write, attribute and search goes through this repo, and its
     * work context receives tag-push notifications.
     */
    private Repo<DockerWorkContext> repo;
    /**
     * Read for the Host, User-Agent and X-Docker-Checksum-Payload headers and passed into each
     * DownloadContext when content is streamed back.
     */
    private HttpHeaders httpHeaders;

    public DockerSubResource(Repo<DockerWorkContext> repo, HttpHeaders httpHeaders) {
        this.repo = repo;
        this.httpHeaders = httpHeaders;
    }

    // registry ping
    @GET
    @Path("_ping")
    @Produces({MediaType.APPLICATION_JSON})
    public Response ping(@PathParam("repoKey") String repoKey) {
        // Replies with the literal body true and the standalone header, whatever repoKey is, and
        // checks no permission.
        return Response.ok("true").header("X-Docker-Registry-Standalone", "True").build();
    }

    // returns layer binary file
    @GET
    @Path("images/{imageId}/layer")
    public Response getLayer(@PathParam("imageId") String imageId) {
        // The permission check comes before the existence check, so a caller without read access
        // gets 403 even for a missing layer and cannot tell whether it exists.
        String path = DockerUtils.imageBinaryPath(imageId);
        if (!repo.canRead(path)) {
            // no permissions to read docker image data
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized getting this image")).build();
        }
        if (repo.exists(path)) {
            // docker image layer found
            return repo.download(new DownloadContext(path, httpHeaders));
        }
        // The type is set explicitly here because this method declares no @Produces.
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity(
                String.format("{\"error\": \"%s\"}", "image not found")).build();
    }

    // returns ancestry for the specified image
    @GET
    @Path("images/{imageId}/ancestry")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAncestry(@PathParam("imageId") String imageId) {
        // The ancestry file is the JSON id list that generateAncestry wrote when the image JSON
        // was pushed, ordered from this image back to its oldest ancestor.
        String path = DockerUtils.imageAncestryPath(imageId);
        if (!repo.canRead(path)) {
            // no permissions to read docker image data
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized getting this image")).build();
        }
        if (repo.exists(path)) {
            // docker image ancestry found
            return repo.download(new DownloadContext(path, httpHeaders));
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity(
                String.format("{\"error\": \"%s\"}", "image not found")).build();
    }

    // returns json file
    @GET
    @Path("images/{imageId}/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getJson(@PathParam("imageId") String imageId) {
        String path = DockerUtils.imageJsonPath(imageId);
        // The layer path is computed as well because the JSON is served only when both the JSON
        // and the layer exist; an image whose JSON was pushed but whose layer never arrived
        // answers 404.
        String layerPath = DockerUtils.imageBinaryPath(imageId);
        // Only read access to the JSON path is checked, not to the layer path.
        if (!repo.canRead(path)) {
            // no permissions to read docker image data
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized getting this image")).build();
        }
        if (repo.exists(path) && repo.exists(layerPath)) {
            // docker image json and layer binary found
            return repo.download(new DownloadContext(path, httpHeaders));
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity(
                String.format("{\"error\": \"%s\"}", "image not found")).build();
    }

    // deploys layer binary file
    @PUT
    @Path("images/{imageId}/layer")
    @Produces({MediaType.APPLICATION_JSON})
    public Response putLayer(@PathParam("imageId") String imageId, InputStream inputStream) throws IOException {
        String path = DockerUtils.imageBinaryPath(imageId);
        if (!repo.canWrite(path)) {
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized deploying this image")).build();
        }
        log.info("Deploying docker image binary '{}' into repo '{}'", path, repo.getId());
        // The upload is stored first, and the checksum below is computed by reading it back from
        // the repo rather than from the request stream.
        repo.write(path, inputStream);
        // The imageId attribute goes on the image's directory path from DockerUtils.imagePath, not
        // on the binary file itself.
        repo.setAttribute(DockerUtils.imagePath(imageId), "docker.imageId", imageId);
        // Reads the image JSON stored earlier by putJson together with the layer just written;
        // try-with-resources closes both streams.
        try (InputStream jsonIS = repo.read(DockerUtils.imageJsonPath(imageId)); InputStream binaryIS = repo.read(DockerUtils.imageBinaryPath(imageId))) {
            // The digest covers the JSON bytes, then a single newline, then the layer bytes; for
            // JSON {} and layer bytes L it hashes "{}\nL". The header sent to putChecksum must
            // match this result with its sha256: prefix.
            MessageDigest digest = DigestUtils.getSha256Digest();
            DigestUtils.updateDigest(digest, jsonIS);
            DigestUtils.updateDigest(digest, "\n");
            DigestUtils.updateDigest(digest, binaryIS);
            String sha256Hex = Hex.encodeHexString(digest.digest());
            // Replaces any earlier checksum file with a single entry.
            saveImageChecksum(imageId, sha256Hex);
        }
        return Response.ok("true").build();
    }

    // deploys single json file
    @PUT
    @Path("images/{imageId}/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response putJson(@PathParam("imageId") String imageId, InputStream inputStream) throws IOException {
        String path = DockerUtils.imageJsonPath(imageId);
        if (!repo.canWrite(path)) {
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized deploying this image")).build();
        }
        log.info("Deploying docker image json '{}' into repo '{}'", path, repo.getId());
        // The JSON is parsed after it is written, by reading the stored copy back, so size and
        // ancestry come from what was actually stored.
        repo.write(path, inputStream);
        JsonNode jsonNode = getObjectMapper().readTree(repo.read(path));
        // Must run before any later putLayer for this id, which reads this stored JSON back to
        // compute the checksum.
        saveImageSize(jsonNode, imageId);
        // generate ancestry, extending the parent ancestry if a parent is specified
        generateAncestry(jsonNode, imageId);
        return Response.ok("true").build();
    }

    // deploys checksum
    @PUT
    @Path("images/{imageId}/checksum")
    @Produces({MediaType.APPLICATION_JSON})
    public Response putChecksum(@PathParam("imageId") String imageId) throws IOException {
        // if a checksum exists, confirm it matches checksum from X-Docker-Checksum-Payload
        List<String> headers = httpHeaders.getRequestHeader("X-Docker-Checksum-Payload");
        // Without the header, or without a stored checksum file, the request succeeds with no
        // comparison; this handler compares only and writes nothing.
        if ((headers != null) && !headers.isEmpty()) {
            // Only the first header value is compared.
            String header = headers.iterator().next();
            String path = DockerUtils.imageChecksumPath(imageId);
            if (repo.exists(path)) {
                InputStream is = repo.read(path);
                // The stored file is a JSON list of strings, and the header must equal one entry
                // exactly, including the sha256: prefix written by saveImageChecksum.
                List<String> checksums = getObjectMapper()
                        .readValue(is, new TypeReference<List<String>>() {
                        });
                // A mismatch is answered with 400 rather than the 403 or 404 used elsewhere.
                if (!checksums.contains(header)) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(
                            String.format("{\"error\": \"%s\"}", "Checksum mismatch")).build();
                }
            }
        }
        return Response.ok("true").build();
    }

    // returns json image list for repo
    @GET
    @Path("repositories/{repoName}/images")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRepositoryImagesWithoutNamespace(@PathParam("repoKey") String repoKey,
                                                        @PathParam("repoName") String repoName) {
        // A request without a namespace is treated as the library namespace, so
        // repositories/foo/images reads the same index as repositories/library/foo/images.
        return getRepositoryImagesWithNamespace(repoKey, "library", repoName);
    }

    // returns json image list for repo
    @GET
    @Path("repositories/{namespace}/{repoName}/images")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRepositoryImagesWithNamespace(@PathParam("repoKey") String repoKey,
                                                     @PathParam("namespace") String namespace,
                                                     @PathParam("repoName") String repoName) {
        // The index file is the merged, de-duplicated image list that updateIndexImages writes.
        String path = DockerUtils.repoIndexImagesPath(namespace, repoName);
        if (!repo.canRead(path)) {
            // no permissions to read docker image data
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized getting repository images")).build();
        }
        if (repo.exists(path)) {
            // docker image list found
            return repo.download(new DownloadContext(path, httpHeaders));
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity(
                String.format("{\"error\": \"%s\"}", "images not found")).build();
    }

    // PUT repositories
    @PUT
    @Path("repositories/{repoName}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response putRepositoryWithoutNamespace(@PathParam("repoKey") String repoKey,
                                                  @PathParam("repoName") String repoName,
                                                  List<Image> repoImages) throws IOException {
        return putRepositoryWithNamespace(repoKey, "library", repoName, repoImages);
    }

    // PUT repositories
    @PUT
    @Path("repositories/{namespace}/{repoName}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response putRepositoryWithNamespace(@PathParam("repoKey") String repoKey,
                                               @PathParam("namespace") String namespace,
                                               @PathParam("repoName") String repoName,
                                               List<Image> repoImages) throws IOException {
        // The repository PUT and the images PUT differ only in this final flag, which chooses the
        // response shape in putRepository.
        return putRepository(namespace, repoName, repoImages, false);
    }

    // PUT images
    @PUT
    @Path("repositories/{repoName}/images")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response putRepositoryImagesWithoutNamespace(@PathParam("repoKey") String repoKey,
                                                        @PathParam("repoName") String repoName,
                                                        List<Image> repoImages) throws IOException {
        return putRepositoryImagesWithNamespace(repoKey, "library", repoName, repoImages);
    }

    // PUT images
    @PUT
    @Path("repositories/{namespace}/{repoName}/images")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response putRepositoryImagesWithNamespace(@PathParam("repoKey") String repoKey,
                                                     @PathParam("namespace") String namespace,
                                                     @PathParam("repoName") String repoName,
                                                     List<Image> repoImages) throws IOException {
        return putRepository(namespace, repoName, repoImages, true);
    }

    // GET repositories tags
    @GET
    @Path("repositories/{repoName}/tags")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTagsWithoutNamespace(@PathParam("repoKey") String repoKey,
                                            @PathParam("repoName") String repoName) {
        return getTagsWithNamespace("library", repoName);
    }

    // GET repositories tags
    @GET
    @Path("repositories/{namespace}/{repoName}/tags")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTagsWithNamespace(@PathParam("namespace") String namespace,
                                         @PathParam("repoName") String repoName) {
        // Tags are not listed from one file: each tag is a tag.json artifact under the repository
        // path, found by findArtifacts.
        String repositoryPath = DockerUtils.repositoryPath(namespace, repoName);
        if (!repo.canRead(repositoryPath)) {
            // no permissions to read docker image data
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized getting repository tags")).build();
        }
        Iterable<Artifact> tags = repo.findArtifacts(repositoryPath, "tag.json");
        // A null or empty search result counts as no tags and is answered as repository not found.
        if ((tags != null) && tags.iterator().hasNext()) {
            // tag jsons found
            Map<String, String> tagsMap = new HashMap<String, String>();
            for (Artifact tag : tags) {
                // Name and content come from attributes set by putTagWithNamespace, not from the
                // tag file's body.
                String tagName = (String) repo.getAttribute(tag.getPath(), "docker.tag.name");
                String tagContent = (String) repo.getAttribute(tag.getPath(), "docker.tag.content");
                // Two tag files with the same name attribute collapse into one map entry, and the
                // one iterated later wins.
                tagsMap.put(tagName, tagContent);
            }
            // The map is handed to the JAX-RS provider to serialize as a JSON object of tag name
            // to stored content.
            return Response.ok(tagsMap).build();
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity(
                String.format("{\"error\": \"%s\"}", "Repository not found")).build();
    }

    // GET TAG
    @GET
    @Path("repositories/{repoName}/tags/{tagName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTagWithoutNamespace(@PathParam("repoKey") String repoKey,
                                           @PathParam("repoName") String repoName,
                                           @PathParam("tagName") String tagName) {
        return getTagWithNamespace("library", repoName, tagName);
    }

    // GET TAG
    @GET
    @Path("repositories/{namespace}/{repoName}/tags/{tagName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTagWithNamespace(@PathParam("namespace") String namespace,
                                        @PathParam("repoName") String repoName,
                                        @PathParam("tagName") String tagName) {
        String tagPath = DockerUtils.tagJsonPath(namespace, repoName, tagName);
        if (!repo.canRead(tagPath)) {
            // no permissions to read docker image data
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized getting tag")).build();
        }
        if (repo.exists(tagPath)) {
            // tag found
            String tagContent = (String) repo.getAttribute(tagPath, "docker.tag.content");
            // The content is wrapped in double quotes by hand to form a JSON string, so a stored
            // value abc is returned as "abc".
            return Response.ok('"' + tagContent + '"').type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        // Unlike the other 404 replies, this one has no body.
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    // PUT TAG
    @PUT
    @Path("repositories/{repoName}/tags/{tagName}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response putTagWithoutNamespace(@PathParam("repoName") String repoName,
                                           @PathParam("tagName") String tagName,
                                           JsonNode tag) {
        return putTagWithNamespace("library", repoName, tagName, tag);
    }

    // PUT TAG
    @PUT
    @Path("repositories/{namespace}/{repoName}/tags/{tagName}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response putTagWithNamespace(@PathParam("namespace") String namespace,
                                        @PathParam("repoName") String repoName,
                                        @PathParam("tagName") String tagName,
                                        JsonNode tag) {
        String tagJsonPath = DockerUtils.tagJsonPath(namespace, repoName, tagName);
        if (!repo.canWrite(tagJsonPath)) {
            // no permissions to write docker tag json
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized setting tag")).build();
        }
        // The tag file is rewritten first, recording the push time and client details; the name
        // and content attributes are then set on that same path.
        createTagJson(tagJsonPath);
        repo.setAttribute(tagJsonPath, "docker.tag.name", tagName);
        // The body is stored as text; getTagWithNamespace returns this value in quotes, and the
        // tag list puts it in its map.
        repo.setAttribute(tagJsonPath, "docker.tag.content", tag.asText());
        // notify the work context that the tag was pushed
        DockerWorkContext workContext = repo.getWorkContext();
        String repositoryName = DockerUtils.repositoryName(namespace, repoName);
        // The notification is sent only after the file and both attributes are stored; DockerUtils
        // builds the repository name from the namespace and repoName.
        workContext.onTagPushedSuccessfully(repo.getId(), repositoryName, tagName);
        return Response.ok("true").build();
    }

    // GET json file tag representation
    @GET
    @Path("repositories/{repoName}/tags/{tagName}/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTagJsonWithoutNamespace(@PathParam("repoKey") String repoKey,
                                               @PathParam("repoName") String repoName,
                                               @PathParam("tagName") String tagName) {
        return getTagJsonWithNamespace("library", repoName, tagName);
    }

    // GET json file tag representation
    @GET
    @Path("repositories/{namespace}/{repoName}/tags/{tagName}/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTagJsonWithNamespace(@PathParam("namespace") String namespace,
                                            @PathParam("repoName") String repoName,
                                            @PathParam("tagName") String tagName) {
        String path = DockerUtils.tagJsonPath(namespace, repoName, tagName);
        if (!repo.canRead(path)) {
            // no permissions to read docker image data
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized getting tag")).build();
        }
        // When the tag file exists it is streamed as stored, with the fields createTagJson wrote.
        if (repo.exists(path)) {
            // tag json found
            return repo.download(new DownloadContext(path, httpHeaders));
        }

        // With no tag file, a default description is still returned as the body but with status
        // 404: arch and os are fixed and the other keys that createTagJson can fill are null.
        Map<String, Object> tagJson = Maps.newHashMap();
        tagJson.put("arch", "amd64");
        tagJson.put("docker_go_version", null);
        tagJson.put("docker_version", null);
        tagJson.put("kernel", null);
        tagJson.put("last_update", null);
        tagJson.put("os", "linux");
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity(tagJson).build();
    }

    //Delete a tag
    @DELETE
    @Path("repositories/{repoName}/tags/{tagName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteRepositoryTagWithoutNamespace(@PathParam("repoName") String repoName,
                                                        @PathParam("tagName") String tagName) throws IOException {
        return deleteRepositoryTagWithNamespace("library", repoName, tagName);
    }

    //Delete a tag
    @DELETE
    @Path("repositories/{namespace}/{repoName}/tags/{tagName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteRepositoryTagWithNamespace(@PathParam("namespace") String namespace,
                                                     @PathParam("repoName") String repoName,
                                                     @PathParam("tagName") String tagName) throws IOException {
        String path = DockerUtils.tagJsonPath(namespace, repoName, tagName);
        // Existence is checked before permission, unlike the read handlers, so any caller asking
        // for a missing tag gets 404.
        if (!repo.exists(path)) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("").build();
        }
        // DockerDeleteHelper decides delete permission, and a refusal is 401, not the 403 used by
        // the read and write handlers.
        if (!DockerDeleteHelper.canDelete(repo, path)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized deleting tag")).build();
        }
        DockerDeleteHelper deleteHelper = new DockerDeleteHelper(repo);
        // DockerDeleteHelper removes the tag's stored data; this handler only checks and replies
        // with an empty JSON body.
        deleteHelper.deleteRepositoryTag(namespace, repoName, tagName);
        return Response.ok("", MediaType.APPLICATION_JSON_TYPE).build();
    }

    //Delete a repository
    @DELETE
    @Path("repositories/{repoName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteRepositoryWithoutNamespace(@PathParam("repoName") String repoName) throws IOException {
        return deleteRepositoryWithNamespace("library", repoName);
    }

    //Delete a repository
    @DELETE
    @Path("repositories/{namespace}/{repoName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteRepositoryWithNamespace(@PathParam("namespace") String namespace,
                                                  @PathParam("repoName") String repoName) throws IOException {
        String path = DockerUtils.repositoryPath(namespace, repoName);
        String indexImagesPath = DockerUtils.repoIndexImagesPath(namespace, repoName);
        // A repository counts as present if either its index images file or its repository path
        // exists, so one created only by a repository PUT can still be deleted.
        if (!repo.exists(indexImagesPath) && !repo.exists(path)) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("").build();
        }
        // Permission is checked against the repository path even when only the index file exists.
        if (!DockerDeleteHelper.canDelete(repo, path)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(String.format("{\"error\": \"%s\"}","Unauthorized deleting repository")).build();
        }
        DockerDeleteHelper deleteHelper = new DockerDeleteHelper(repo);
        deleteHelper.deleteRepository(namespace, repoName);
        return Response.ok("", MediaType.APPLICATION_JSON_TYPE).build();
    }

    @GET
    @Path("search")
    @Produces({MediaType.APPLICATION_JSON})
    public Response search(@QueryParam("q") String q) {
        //Does not currently support paging/page params
        //Results only carry repository name and description, no stars or official flag
        Map<String, String> searchProperties = Maps.newHashMap();
        // The query is wrapped in percent signs on both sides, so q=web becomes %web%, and the
        // same pattern is applied to both name and description.
        String searchTerm = "%"+ q +"%";
        searchProperties.put("docker.repoName", searchTerm);
        searchProperties.put("docker.description", searchTerm);

        // The hits are gathered from every property before any attribute is read.
        List<Artifact> artifacts = collectSearchResults(repo, searchProperties);

        DockerSearchResults results = new DockerSearchResults();

        for (Artifact artifact : artifacts) {
            // The name and description shown are read back from attributes on each hit;
            // updateIndexImages sets docker.repoName as namespace/repoName.
            String repoName = (String) repo.getAttribute(artifact.getPath(), "docker.repoName");
            String description = (String) repo.getAttribute(artifact.getPath(), "docker.description");
            results.addResult(repoName, description);
        }

        // query echoes the raw q, and numResults counts the collected results.
        results.query = q;
        results.numResults = results.results.size();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(results).build();
    }

    /**
     * Runs one findArtifacts query per property and appends every hit, in map iteration order, so
     * an artifact that matches on both name and description is added once per match.
     */
    private List<Artifact> collectSearchResults(Repo repo, Map<String,String> searchProperties) {
        List<Artifact> artifacts = Lists.newArrayList();
        for (Map.Entry<String, String> entry : searchProperties.entrySet()) {
            Iterables.addAll(artifacts, repo.findArtifacts(ImmutableMap.of(entry.getKey(), entry.getValue())));
        }
        return artifacts;
    }

    // create tag json file with the last update time and the details found in the User-Agent header
    private void createTagJson(String tagJsonPath) {
        Map<String, Object> tagJson = Maps.newHashMap();
        // Seconds since the epoch; 1700000000123 ms becomes 1700000000.
        tagJson.put("last_update", System.currentTimeMillis() / 1000);
        List<String> headers = httpHeaders.getRequestHeader("User-Agent");
        // Without a User-Agent header, only last_update is written.
        if ((headers != null) && !headers.isEmpty()) {
            String header = headers.iterator().next();
            // Each space-free key/value token is a candidate; a User-Agent of docker/1.0 go/go1.2
            // arch/AMD64 gives docker_version 1.0, docker_go_version go1.2 and arch amd64.
            Pattern pattern = Pattern.compile("([^\\s/]+)/([^\\s/]+)");
            Matcher matcher = pattern.matcher(header);
            // Keys other than the five recognized ones are ignored, and a repeated key overwrites
            // the earlier value; arch, kernel and os are lowercased while the two version values
            // are kept as given.
            while (matcher.find()) {
                String left = matcher.group(1);
                String right = matcher.group(2);

                if (StringUtils.equals(left, "docker")) {
                    tagJson.put("docker_version", right);
                }

                if (StringUtils.equals(left, "go")) {
                    tagJson.put("docker_go_version", right);
                }

                if (StringUtils.equals(left, "arch")) {
                    tagJson.put("arch", right.toLowerCase());
                }

                if (StringUtils.equals(left, "kernel")) {
                    tagJson.put("kernel", right.toLowerCase());
                }

                if (StringUtils.equals(left, "os")) {
                    tagJson.put("os", right.toLowerCase());
                }

            }
        }
        // deploy json
        repo.write(tagJsonPath, new DockerJsonStream(tagJson));
    }

    /**
     * Writes the merged index before generating a token, so a refusal produces no token. The
     * images flag chooses 204 with no body over 200 with body ''; both replies carry the token and
     * endpoint headers.
     */
    private Response putRepository(String namespace, String repoName, List<Image> repoImages, boolean images) throws IOException {
        if (!updateIndexImages(namespace, repoName, repoImages)) {
            // no permissions to write docker index image data
            return Response.status(Response.Status.FORBIDDEN).entity(
                    String.format("{\"error\": \"%s\"}", "Unauthorized updating repository images")).build();
        }
        String token = generateWriteToken(namespace, repoName);
        if (images) {
            return Response.noContent().header("X-Docker-Token", token).header("X-Docker-Endpoints",
                    getDockerEndpoint()).build();
        }
        return Response.ok("''").header("X-Docker-Token", token).header("X-Docker-Endpoints",
                getDockerEndpoint()).build();
    }

    /**
     * The endpoint sent to clients is the first Host header value unchanged, such as host:5000;
     * without one, an empty endpoint value is sent and a warning is logged.
     */
    private String getDockerEndpoint() {
        List<String> headers = httpHeaders.getRequestHeader("Host");
        if ((headers != null) && !headers.isEmpty()) {
            return headers.iterator().next();
        }
        log.warn("Docker endpoint URL is blank, make sure the Host request header exists.");
        return "";
    }

    // update docker index images json file
    private boolean updateIndexImages(String namespace, String repoName, List<Image> repoImages) throws IOException {
        String indexImagesPath = DockerUtils.repoIndexImagesPath(namespace, repoName);
        // Returns false instead of throwing, so putRepository can turn a refusal into a 403.
        if (!repo.canWrite(indexImagesPath)) {
            return false;
        }
        if (repo.exists(indexImagesPath)) {
            // take existing repository images and merge them with new ones
            InputStream inputStream = repo.read(indexImagesPath);
            try {
                List<Image> savedImages = getObjectMapper()
                        .readValue(inputStream, new TypeReference<List<Image>>() {
                        });
                // merge and avoid duplicates
                Iterable<Image> concat = Iterables.concat(savedImages, repoImages);
                repo.write(indexImagesPath, new DockerJsonStream(removeDuplicates(Lists.newArrayList(concat))));
            } catch (IOException e) {
                String errorMessage = String.format("Unable to update repository index images in path '%s'", indexImagesPath);
                log.error(errorMessage);
                log.debug(errorMessage, e);
                // The short message is logged at error level and the stack trace only at debug;
                // the exception is rethrown so the request fails and the stored index stays
                // unchanged.
                throw e;
            }
        } else {
            repo.write(indexImagesPath, new DockerJsonStream(removeDuplicates(repoImages)));
        }
        // search matches and reports this attribute, stored as namespace/repoName, for example
        // library/foo.
        repo.setAttribute(indexImagesPath,"docker.repoName", namespace + "/" + repoName);
        return true;
    }

    private ObjectMapper getObjectMapper() {
        // A new mapper is built per call and set to ignore unknown JSON properties, so documents
        // with extra fields still map onto Image and onto string lists.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    private List<Image> removeDuplicates(List<Image> images) {
        // ImmutableSet keeps the first of each group of equal Images, by Image equality, in
        // encounter order, so [a, b, a] becomes [a, b].
        return Lists.newArrayList(ImmutableSet.copyOf(images));
    }

    private void saveImageSize(JsonNode jsonNode, String imageId) {
        JsonNode size = jsonNode.get("Size");
        // A missing Size field becomes 0; otherwise Jackson's asLong conversion of the node is
        // used.
        long layerSize = (size != null) ? size.asLong() : 0;
        String imagePath = DockerUtils.imagePath(imageId);
        // Stored as a decimal string on the image's directory path, not on the JSON file.
        repo.setAttribute(imagePath, "docker.size", String.valueOf(layerSize));
    }

    private void saveImageChecksum(String imageId, String sha256) {
        // The file holds exactly one entry, the hex digest with a sha256: prefix, which
        // putChecksum looks up by exact match.
        List<String> checksums = Lists.newArrayList("sha256:" + sha256);
        String imageChecksumPath = DockerUtils.imageChecksumPath(imageId);
        repo.write(imageChecksumPath, new DockerJsonStream(checksums));
    }

    private void generateAncestry(JsonNode jsonNode, String imageId) throws IOException {
        String ancestryPath = DockerUtils.imageAncestryPath(imageId);
        JsonNode parent = jsonNode.get("parent");
        String parentId = (parent != null) ? parent.asText() : null;
        // A missing, empty or whitespace-only parent means the image has no parent.
        if (StringUtils.isBlank(parentId)) {
            // does not have image parent, just generate single image id ancestry
            generateSingleAncestry(imageId, ancestryPath);
        } else {
            // does have parent - generate merged ancestry
            appendParentAncestry(parentId, imageId, ancestryPath);
        }
    }

    private void generateSingleAncestry(String imageId, String ancestryPath) {
        // A root image's ancestry is just its own id, for example [c].
        List<String> images = Lists.newArrayList(imageId);
        repo.write(ancestryPath, new DockerJsonStream(images));
    }

    private void appendParentAncestry(String parentId, String imageId, String ancestryPath) throws IOException {
        // read parent ancestry and prepend the current image id to it
        String parentAncestryPath = DockerUtils.imageAncestryPath(parentId);
        // Requires the parent's ancestry file, which exists only once the parent's JSON has been
        // pushed; a read failure surfaces through the catch below.
        InputStream inputStream = repo.read(parentAncestryPath);
        try {
            List<String> ancestry = getObjectMapper()
                    .readValue(inputStream, new TypeReference<List<String>>() {
                    });
            // Prepending keeps the list child-first: a parent ancestry of [p, g] for child c
            // becomes [c, p, g].
            ancestry.add(0, imageId);
            repo.write(ancestryPath, new DockerJsonStream(ancestry));
        } catch (IOException e) {
            String errorMessage = String.format("Unable to update parent ancestry in path '%s'", parentAncestryPath);
            log.error(errorMessage);
            log.debug(errorMessage, e);
            // Logged like updateIndexImages failures and rethrown, so no ancestry file is written
            // for the child.
            throw e;
        }
    }

    //TODO: generate write token
    private String generateWriteToken(String namespace, String repoName) {
        // The signature is 15 letters or digits drawn from TOKEN_RANDOM, giving a value like Token
        // signature=...,repository="library/foo",access=write.
        return String.format("Token signature=%s,repository=\"%s/%s\",access=write",
                RandomStringUtils.random(15, 0, 0, true, true, null, TOKEN_RANDOM), namespace, repoName);
    }
}
