/*
 * Answers Conan REST calls against one local repository. It resolves the latest recipe revision,
 * or the latest recipe and package revisions, through LocalRepoHandlerCommon, and builds
 * repository paths with ConanPaths. It checks permissions through repoService and replies with
 * JSON maps of file names to download or upload URLs, or to MD5 checksums. When a revision lookup
 * throws ConanNotFoundException, read operations catch it and return the standard not-found
 * response. Permission, path and existence failures are thrown as WebApplicationException carrying
 * a status. Uploads and file removals use default-revision paths, while downloads and snapshots
 * use the resolved latest revision.
 */
package org.jalrenor.repomd.conan.rest.conans;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.common.LocalRepoHandlerCommon;
import org.jalrenor.repomd.conan.exceptions.ConanNotFoundException;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;

@Slf4j
public class LocalConanHandler implements ConanHandler {
    /**
     * Log template shared by the three package-id lookups; the package id fills the placeholder
     * when revision resolution fails.
     */
    private static final String PACKAGE_ID_REVISIONS_NOT_FOUND = "Couldn't find all revisions for package id {}";
    /**
     * Read once in the constructor from the context parameter, so every URL this instance builds
     * uses the base URL present at construction.
     */
    private final String baseUrl;
    private final RepoWorkContext context;
    private final RepoService repoService;
    /**
     * Helper from the factory that looks up revisions and does bulk package removal; every
     * revision lookup and package removal here delegates to it.
     */
    private final LocalRepoHandlerCommon localRepoHandlerCommon;


    public LocalConanHandler(@NonNull RepoWorkContext context, @NonNull RepoService repoService) {
        this.context = context;
        // toString() is called on the parameter value directly, so the constructor relies on
        // BASE_URL_PARAM being set in the context.
        this.baseUrl = context.getParam("BASE_URL_PARAM").toString();
        this.repoService = repoService;
        localRepoHandlerCommon = LocalRepoHandlerCommon.localRepoHandlerCommonFactory(context, repoService);
        log.trace("Repo '{}'", context.getRepoKey());
    }

    @Override
    @NonNull
    public Response getRecipeManifest(@NonNull String packageName, @NonNull String version,
            @NonNull String user, @NonNull String channel) {
        log.trace("getRecipeManifest called");
        try {
            // A missing recipe revision surfaces as ConanNotFoundException and is turned into the
            // not-found response below; failures inside checkPath propagate as
            // WebApplicationException instead.
            String latestRRev = getLatestRecipeRevision(packageName, version, user, channel);
            String path = ConanPaths.getRecipeManifestPathWithRevision(packageName, version, user, channel, latestRRev);
            return getManifestDownloadUrlResponse(path);
        } catch (ConanNotFoundException e) {
            return ConanUtils.buildNotFoundResponse();
        }
    }

    /**
     * Builds a coordinates-only model and relies on findLatestRecipeRevision setting rRev on that
     * same instance, since its return value is not used; a null or empty rRev afterwards counts as
     * not found and is thrown for the caller to map.
     */
    @Nonnull
    private String getLatestRecipeRevision(@Nonnull String packageName, @Nonnull String version,
            @Nonnull String user, @Nonnull String channel) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(user)
                .channel(channel).build();
        localRepoHandlerCommon.findLatestRecipeRevision(packageModel);
        String rRev = packageModel.getRRev();
        if (StringUtils.isEmpty(rRev)) {
            throw new ConanNotFoundException("Couldn't find recipe revision of " + packageModel.toRecipeCoordinatesString());
        }
        return rRev;
    }

    @Override
    @Nonnull
    public Response getBinaryManifest(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
            @Nonnull String channel, @Nonnull String packageId) {
        log.trace("getBinaryManifest called");
        try {
            // Unlike the recipe variant, both the recipe and package revisions must be resolved
            // before the manifest path can be built.
            ConanPackageModel packageModel = findPackageIdLatestRRevAndPRev(packageName, version, user, channel, packageId);
            String path = ConanPaths.getPackageManifestPathWithRevision(packageModel);
            return getManifestDownloadUrlResponse(path);
        } catch (ConanNotFoundException e) {
            log.debug(PACKAGE_ID_REVISIONS_NOT_FOUND, packageId);
            return ConanUtils.buildNotFoundResponse();
        }
    }

    /**
     * Appends the repository path under "/v1/files/" of the base URL; for example base "B" and
     * path "p/q" give "B/v1/files/p/q", with UriBuilder encoding characters not allowed in a path.
     */
    private String updownURL(String path) {
        return UriBuilder.fromUri(baseUrl + "/v1/files/").path(path).build().toString();
    }

    /**
     * The only format rule enforced here is the absence of spaces; any other characters pass.
     */
    private boolean validPath(String path) {
        return !path.contains(" ");
    }

    //Throw exception if needed
    private void checkPath(String path) {
        // Order matters: format first (400), then read permission (403), then existence (404), so
        // a caller without read access gets 403 whether or not the path exists.
        if (!validPath(path)) {
            log.debug("Invalid path '{}'", path);
            throw new WebApplicationException(BAD_REQUEST);
        }
        if (!repoService.permissionHandler().canRead(context.getRepoKey(), path)) {
            log.debug("Forbidden path '{}'", path);
            throw new WebApplicationException(FORBIDDEN);
        }
        if (!repoService.exists(context.getRepoKey(), path)) {
            log.debug("Not found path '{}'", path);
            throw new WebApplicationException(NOT_FOUND);
        }
    }

    /**
     * Produces a single-entry map keyed "conanmanifest.txt" whose value is the download URL of the
     * already checked path.
     */
    private Response getManifestDownloadUrlResponse(String path) {
        checkPath(path);
        String url = updownURL(path);
        if (url == null) {
            return Response.status(BAD_REQUEST).entity("Invalid url!").build();
        }
        Map<String, String> ret = new HashMap<>();
        ret.put("conanmanifest.txt", url);

        return Response.ok().entity(ret).build();
    }

    /**
     * Only the keys of fileSizes are used, and the sizes are ignored; write permission is checked
     * once for the directory, not per file. For example, the key "conanfile.py" under "r/export"
     * maps to updownURL("r/export/conanfile.py"). An empty map yields an empty JSON object with
     * 200.
     */
    private Map<String, String>  uploadFilesToPath(String path, Map<String, Long> fileSizes) {
        if (!repoService.permissionHandler().canWrite(context.getRepoKey(), path)) {
            log.debug("Forbidden path '{}:{}' in uploadFilesToPath", context.getRepoKey(), path);
            throw new WebApplicationException(FORBIDDEN);
        }

        Map<String, String> ret = new HashMap<>();
        for (Map.Entry<String, Long> entry : fileSizes.entrySet()) {
            String filePath = entry.getKey();
            String completePath = String.join("/", path, filePath);
            String url = updownURL(completePath);
            ret.put(filePath, url);
        }
        return ret;
    }

    @Nonnull
    @Override
    public Response getRecipeUploadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull Map<String, Long> fileSizes) {
        // Upload URLs point at the default-revision export path, not at the latest resolved
        // revision.
        String exportPath = ConanPaths.getExportPathDefaultRevision(packageName, version, user, channel);
        Map<String, String> ret = uploadFilesToPath(exportPath, fileSizes);
        return Response.ok().entity(ret).build();
    }

    @Nonnull
    @Override
    public Response getBinaryUploadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId, @Nonnull Map<String, Long> fileSizes) {
        String packagePath = ConanPaths.getPackagePathDefaultRevision(packageName, version, user, channel, packageId);
        Map<String, String> ret = uploadFilesToPath(packagePath, fileSizes);
        return Response.ok().entity(ret).build();
    }

    /**
     * Maps each readable child file, named relative to path, to its MD5, skipping the .timestamp
     * marker. The substring assumes child paths start with path plus "/": path "x/export" and
     * artifact "x/export/conanfile.py" give "conanfile.py". An empty directory still returns 200
     * with an empty map.
     */
    private Response getSnapshot(String path) {
        if (!repoService.permissionHandler().canRead(context.getRepoKey(), path)) {
            log.debug("Forbidden path '{}:{}' in getSnapshot", context.getRepoKey(), path);
            throw new WebApplicationException(FORBIDDEN);
        }
        Iterable<Artifact> children = repoService.finder().findReadableChildrenFiles(context.getRepoKey(), path);
        Map<String, String> result = new HashMap<>();
        for (Artifact artifact : children) {
            String name = artifact.getPath().substring(path.length() + 1);
            // Skip the timestamp marker file
            if (".timestamp".equals(name)) {
                continue;
            }
            result.put(name, artifact.getMd5());
        }
        return Response.ok().entity(result).build();
    }

    @Override
    @NonNull
    public Response getRecipeSnapshot(@NonNull String packageName, @NonNull String version, @NonNull String user,
            @NonNull String channel) {
        log.trace("getRecipeSnapshot called");
        try {
            // Snapshots read the export folder of the latest recipe revision.
            String latestRRev = getLatestRecipeRevision(packageName, version, user, channel);
            String path = ConanPaths.getExportPath(packageName, version, user, channel, latestRRev);
            return getSnapshot(path);
        } catch (ConanNotFoundException e) {
            return ConanUtils.buildNotFoundResponse();
        }
    }

    @Override
    @Nonnull
    public Response getBinarySnapshot(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
            @Nonnull String channel, @Nonnull String packageId) {
        log.trace("getBinarySnapshot called");
        try {
            // Both revisions are resolved first; getPackagePath then uses them to locate the
            // package folder.
            ConanPackageModel packageModel = findPackageIdLatestRRevAndPRev(packageName, version, user, channel, packageId);
            String path = ConanPaths.getPackagePath(packageModel);
            return getSnapshot(path);
        } catch (ConanNotFoundException e) {
            log.debug(PACKAGE_ID_REVISIONS_NOT_FOUND, packageId);
            return ConanUtils.buildNotFoundResponse();
        }
    }

    /**
     * Builds a model with the package id and asks the helper to fill in any missing revisions on
     * it in place. If isCoordinatesMissing with true still reports a gap, it throws
     * ConanNotFoundException. Each public caller catches that and returns the not-found response.
     */
    private ConanPackageModel findPackageIdLatestRRevAndPRev(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
            @Nonnull String channel, @Nonnull String packageId) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(user)
                .channel(channel)
                .packageId(packageId)
                .build();

        localRepoHandlerCommon.fillMissingRevisionIfNeeded(packageModel);
        if (ConanUtils.isCoordinatesMissing(packageModel, true)) {
            throw new ConanNotFoundException("Couldn't find revisions");
        }
        return packageModel;
    }

    /**
     * Like getSnapshot, but it lists artifacts matching "*" and maps names to download URLs rather
     * than checksums. It returns 404 when nothing remains, including when the only file is
     * .timestamp.
     */
    private Response getPathDownloadUrls(String path) {
        if (!repoService.permissionHandler().canRead(context.getRepoKey(), path)) {
            log.debug("Forbidden path '{}:{}' in getPathDownloadUrls", context.getRepoKey(), path);
            throw new WebApplicationException(FORBIDDEN);
        }
        Iterable<Artifact> artifacts = repoService.finder().findArtifacts(context.getRepoKey(), path, "*");
        Map<String, String> result = new HashMap<>();
        for (Artifact item : artifacts) {
            String name = item.getPath().substring(path.length() + 1);
            // Skip the timestamp marker file
            if (".timestamp".equals(name)) {
                continue;
            }
            String completePath = String.join("/", path, name);
            result.put(name, updownURL(completePath));
        }
        if (result.isEmpty()) {
            return Response.status(NOT_FOUND).entity("Request for path: " + path + " Not Found").build();
        }
        return Response.ok().entity(result).build();
    }

    @Nonnull
    @Override
    public Response getRecipeDownloadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
            @Nonnull String channel) {
        log.trace("getRecipeDownloadUrls called");
        try {
            // Downloads use the export folder of the latest recipe revision, while uploads use the
            // default-revision export path.
            String latestRRev = getLatestRecipeRevision(packageName, version, user, channel);
            String path = ConanPaths.getExportPath(packageName, version, user, channel, latestRRev);
            return getPathDownloadUrls(path);
        } catch (ConanNotFoundException e) {
            return ConanUtils.buildNotFoundResponse();
        }
    }

    @Nonnull
    @Override
    public Response getBinaryDownloadUrls(@Nonnull String packageName, @Nonnull String version,
            @Nonnull String user, @Nonnull String channel, @Nonnull String packageId) {
        log.trace("getBinaryDownloadUrls called");
        try {
            // Package downloads need the recipe and package revisions resolved, exactly as for the
            // binary snapshot.
            ConanPackageModel packageModel = findPackageIdLatestRRevAndPRev(packageName, version, user, channel, packageId);
            String path = ConanPaths.getPackagePath(packageModel);
            return getPathDownloadUrls(path);
        } catch (ConanNotFoundException e) {
            log.debug(PACKAGE_ID_REVISIONS_NOT_FOUND, packageId);
            return ConanUtils.buildNotFoundResponse();
        }
    }

    @Nonnull
    @Override
    public Response removeRecipe(@Nonnull String packageName, @Nonnull String version,
            @Nonnull String user, @Nonnull String channel) {
        log.trace("removeRecipe called");
        // Deletes the recipe root path in one call. Only write permission is checked, not
        // existence, and 200 is returned whatever the delete found.
        String path = ConanPaths.getRecipePath(packageName, version, user, channel);
        if (!repoService.permissionHandler().canWrite(context.getRepoKey(), path)) {
            log.debug("Forbidden path '{}:{}' in getExportPathDefaultRevision", context.getRepoKey(), path);
            throw new WebApplicationException(FORBIDDEN);
        }

        repoService.delete(context.getRepoKey(), path);
        return Response.ok().build();
    }

    @Nonnull
    @Override
    public Response removePackages(@Nonnull Map<String, List<String>> packageIdsMap, @Nonnull String packageName,
            @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("removePackages called");
        // Shared coordinates without a package id; each id below gets its own copy via toBuilder.
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(user)
                .channel(channel).build();

        List<String> packageIds = packageIdsMap.get("package_ids");
        // A missing "package_ids" key means removing all packages of the recipe; an empty list
        // instead deletes nothing and returns 200.
        if (packageIds == null) {
            return localRepoHandlerCommon.removeAllPackagesByRecipeRevisions(packageModel);
        }

        for (String packageId : packageIds) {
            ConanPackageModel pkgToDelete = packageModel.toBuilder().packageId(packageId).build();
            // Stops at the first non-200 response and returns it; packages already removed in
            // earlier iterations stay removed.
            Response response = localRepoHandlerCommon.removeAllPackagesByPackageId(pkgToDelete);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                return response;
            }
        }
        return Response.ok().build();
    }

    /**
     * Checks write permission on the directory, requires a "files" key (400 otherwise), and
     * validates every name before deleting any. A single bad name therefore leaves all files in
     * place.
     */
    private Response removeFiles(Map<String, List<String>> files, String path) {
        if (!repoService.permissionHandler().canWrite(context.getRepoKey(), path)) {
            log.debug("Forbidden path '{}:{}' in removeFiles", context.getRepoKey(), path);
            throw new WebApplicationException(FORBIDDEN);
        }

        List<String> fileNames = files.get("files");
        if (fileNames == null) {
            throw new WebApplicationException(BAD_REQUEST);
        }
        for (String fileName : fileNames) {
            if (!isChildName(fileName)) {
                log.debug("Invalid file name '{}' in removeFiles", fileName);
                throw new WebApplicationException(BAD_REQUEST);
            }
        }
        for (String fileName : fileNames) {
            String fullPath = String.join("/", path, fileName);
            repoService.delete(context.getRepoKey(), fullPath);
        }
        return Response.ok().build();
    }

    /**
     * Splits on both "/" and "\" and rejects null or any ".." segment; "a/../b" and "..\x" are
     * rejected, while "..a" and "a/b" pass.
     */
    private boolean isChildName(String name) {
        if (name == null) {
            return false;
        }
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Nonnull
    @Override
    public Response removeRecipeFiles(@Nonnull Map<String, List<String>> files, @Nonnull String packageName,
            @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("removeRecipeFiles called");
        // Removal targets the default-revision export path, matching where getRecipeUploadUrls
        // places uploads.
        String path = ConanPaths.getExportPathDefaultRevision(packageName, version, user, channel);
        return removeFiles(files, path);
    }

    @Nonnull
    @Override
    public Response removePackageFiles(@Nonnull Map<String, List<String>> files, @Nonnull String packageName,
            @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId) {
        log.trace("removePackageFiles called");
        // Removal targets the default-revision package path, matching getBinaryUploadUrls.
        String path = ConanPaths.getPackagePathDefaultRevision(packageName, version, user, channel, packageId);
        return removeFiles(files, path);
    }

    @Nonnull
    @Override
    public Response search(String query) {
        log.trace("Search called");
        // A new ConanSearch is created per call; its result set is wrapped under the "results"
        // key.
        ConanSearch search = new ConanSearch(context, repoService);
        Set<String> result = search.search(query);
        Map<String, Set<String>> resultMap = new HashMap<>();
        resultMap.put("results", result);
        return Response.ok(resultMap).build();
    }

    @Nonnull
    @Override
    public Response searchPackages(@Nonnull String packageName, @Nonnull String version,
            @Nonnull String user, @Nonnull String channel, String query) {
        log.trace("Search packages called");
        ConanSearch search = new ConanSearch(context, repoService);
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(user)
                .channel(channel)
                .build();
        // The map from ConanSearch is returned as the body directly, without the wrapping key used
        // by search.
        Map<String, SearchResultsPackageMetadata> result = search.searchPackages(packageModel, query, true);
        return Response.ok(result).build();
    }

    @Override
    @NonNull
    public RepoWorkContext getContext() {
        return context;
    }
}
