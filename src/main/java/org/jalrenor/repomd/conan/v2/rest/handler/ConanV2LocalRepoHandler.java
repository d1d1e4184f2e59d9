/*
 * Serves Conan v2 REST operations against a local repository by turning a ConanPackageModel into a
 * repository path with ConanPaths and acting on that path through RepoService. Downloads and
 * existence checks test existence and read permission first. Uploads are handed to a new
 * LocalUpDownConanHandler, searches to a new ConanSearch, and revision lookups to the
 * LocalRepoHandlerCommon built once in the constructor. Missing paths produce not-found responses,
 * and failed deletes throw FORBIDDEN. All fields are final and set only in the constructor.
 */
package org.jalrenor.repomd.conan.v2.rest.handler;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.common.LocalRepoHandlerCommon;
import org.jalrenor.repomd.conan.rest.conans.ConanSearch;
import org.jalrenor.repomd.conan.rest.conans.SearchResultsPackageMetadata;
import org.jalrenor.repomd.conan.rest.updown.LocalUpDownConanHandler;
import org.jalrenor.repomd.conan.v2.model.ConanFileList;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.util.PathUtils;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanV2LocalRepoHandler implements ConanV2RepoHandler {

    /**
     * Never sent to clients; it stands in the debug log when no latest revision exists.
     */
    private final static String NOT_FOUND = "Not Found";
    private final RepoWorkContext context;
    private final RepoService repoService;
    private final HttpHeaders httpHeaders;
    private final LocalRepoHandlerCommon localRepoHandlerCommon;
    /**
     * May be null; getFile checks for null before reading the HTTP method, and the value is passed
     * as is to LocalUpDownConanHandler.
     */
    private final HttpServletRequest servletRequest;

    /**
     * Leaves servletRequest null. getFile then downloads as GET, even for a HEAD request, and uploads
     * get no matrix-parameter properties, so use the four-argument form wherever files are
     * downloaded or uploaded.
     */
    public ConanV2LocalRepoHandler(@NonNull RepoWorkContext context, @NonNull RepoService repoService, HttpHeaders httpHeaders) {
        this(context, repoService, httpHeaders, null);
    }

    /**
     * Lombok rejects a null context or repoService with a NullPointerException; httpHeaders and
     * servletRequest are stored unchecked. The LocalRepoHandlerCommon is created here once and
     * reused by both revision methods.
     */
    public ConanV2LocalRepoHandler(
            @NonNull RepoWorkContext context,
            @NonNull RepoService repoService,
            HttpHeaders httpHeaders,
            HttpServletRequest servletRequest
    ) {
        this.context = context;
        this.repoService = repoService;
        this.httpHeaders = httpHeaders;
        this.localRepoHandlerCommon = LocalRepoHandlerCommon.localRepoHandlerCommonFactory(context, repoService);
        this.servletRequest = servletRequest;
    }

    /**
     * Returns null, not an empty list, when the package folder has no listable files, so callers
     * must handle null.
     */
    @Nullable
    public ConanFileList getPackageFileList(ConanPackageModel packageModel) {
        String packageFolderPath = ConanPaths.getPackagePath(packageModel);
        ConanFileList packageFileList = new ConanFileList();
        generateFileList(packageFolderPath, packageFileList);

        if (packageFileList.isFileListEmpty()) {
            return null;
        }
        return packageFileList;
    }

    @Override
    public Response isFileExists(ConanPackageModel packageModel, boolean isRecipe) {
        // isRecipe picks the recipe export file path; otherwise the package file path is used.
        String path = isRecipe ? ConanPaths.getExportFullPath(packageModel) : ConanPaths.getPackageFullPath(packageModel);
        Artifact artifact = repoService.artifact(context.getRepoKey(), path);
        // Both the existence check and a non-null artifact are required. Read permission is
        // checked only after that, so an existing but unreadable path throws 403 while a missing
        // one gets not found. Content-Length comes from the artifact length.
        if (repoService.exists(context.getRepoKey(), path) && artifact != null) {
            if (!repoService.permissionHandler().canRead(context.getRepoKey(), path)) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            return Response.ok().header(HttpHeaders.CONTENT_LENGTH, artifact.getLength()).build();
        }
        return ConanUtils.buildNotFoundResponse();
    }

    public Response getPackageFile(ConanPackageModel packageModel) {
        String packagePath = ConanPaths.getPackageFullPath(packageModel);
        return getFile(packagePath);
    }

    private Response getFile(String path) {
        // Unlike isFileExists, an unreadable path here gets the same not-found response as a
        // missing one.
        if (repoService.exists(context.getRepoKey(), path)
                && repoService.permissionHandler().canRead(context.getRepoKey(), path)) {
            // The HTTP method is null when the handler was built without a servlet request.
            return repoService.download(new DownloadContext(
                    context.getRepoKey(),
                    path,
                    servletRequest == null ? null : servletRequest.getMethod(),
                    httpHeaders).header("artifactory.disableRedirect", "false"));
        }
        return ConanUtils.buildNotFoundResponse();
    }

    public Response uploadPackageFile(ConanPackageModel packageModel, InputStream stream) {
        String deploymentPath = ConanPaths.getPackageFullPath(packageModel);
        // A new upload handler is built on each call with this handler's context, headers and
        // request.
        return new LocalUpDownConanHandler(context, repoService, httpHeaders, servletRequest).upload(deploymentPath, stream);
    }

    @Nullable
    public ConanFileList getRecipeFileList(ConanPackageModel packageModel) {
        String recipeFolderPath = ConanPaths.getExportPathWithRevision(packageModel);
        ConanFileList recipeFileList = new ConanFileList();
        generateFileList(recipeFolderPath, recipeFileList);

        if (recipeFileList.isFileListEmpty()) {
            return null;
        }
        return recipeFileList;
    }

    /**
     * Lists every artifact under folderPath using the pattern "*" and drops those named
     * ".timestamp". Each remaining artifact is keyed by its path relative to the folder, with an
     * empty map as value. Collectors.toMap throws IllegalStateException if two artifacts give the
     * same relative path. If nothing is found, fileList is left unchanged. If only .timestamp
     * files are found, an empty map is set.
     */
    private void generateFileList(String folderPath, ConanFileList fileList) {
        Iterable<Artifact> artifacts = repoService.finder().findArtifacts(context.getRepoKey(), folderPath, "*");
        if (artifacts != null && artifacts.iterator().hasNext()) {
            fileList.setFiles(
                    StreamSupport.stream(artifacts.spliterator(), false)
                            .filter(artifact -> !".timestamp".equals(artifact.getName()))
                            .collect(Collectors.toMap(
                                    item -> getPathForFileList(item, folderPath),
                                    item -> Collections.emptyMap())));
        } else {
            log.debug("Couldn't find any files at '{}'", folderPath);
        }
    }

    /**
     * String.replace removes every occurrence of folderPath, not just the prefix. For example,
     * with folder "a/b", the path "a/b/conan/file.tgz" becomes "/conan/file.tgz" before
     * trimSlashes is applied.
     */
    private String getPathForFileList(Artifact item, String folderPath) {
        return PathUtils.trimSlashes(item.getPath().replace(folderPath, ""));
    }

    public Response getRecipeFile(ConanPackageModel packageModel) {
        String recipePath = ConanPaths.getExportFullPath(packageModel);
        return getFile(recipePath);
    }

    public Response uploadRecipeFile(ConanPackageModel packageModel, InputStream stream) {
        String deploymentPath = ConanPaths.getExportFullPath(packageModel);
        return new LocalUpDownConanHandler(context, repoService, httpHeaders, servletRequest).upload(deploymentPath, stream);
    }

    /**
     * A missing path gives 404 with the path in the body. A delete that returns false is logged
     * and turned into a 403.
     */
    public Response removeRecipe(ConanPackageModel packageModel) {
        String recipeFolderPath = getRecipePathForRemove(packageModel);

        if (!repoService.exists(context.getRepoKey(), recipeFolderPath)) {
            log.debug("Couldn't find recipe path '{}'", recipeFolderPath);
            return Response.status(Response.Status.NOT_FOUND).entity("Couldn't find path '" + recipeFolderPath + "'").build();
        }

        if (repoService.delete(context.getRepoKey(), recipeFolderPath)) {
            return Response.ok().build();
        }

        log.warn("Unable to delete recipe '{}'", recipeFolderPath);
        throw new WebApplicationException(Response.Status.FORBIDDEN);
    }

    /**
     * StringUtils.isEmpty is true for both null and "", so either value selects the recipe path
     * without a revision. Any other value selects the path for that recipe revision.
     */
    private String getRecipePathForRemove(ConanPackageModel packageModel) {
        if (StringUtils.isEmpty(packageModel.getRRev())) {
            return ConanPaths.getRecipePath(packageModel);
        }
        return ConanPaths.getRecipePathWithRevision(packageModel);
    }

    public Response removePackage(ConanPackageModel packageModel) {
        String packagePath = ConanPaths.getPackagePath(packageModel);
        return deletePackage(packagePath);
    }

    /**
     * Returns true when the path is missing, which deletePackage turns into a 404.
     */
    private boolean isPathForDeleteNonExistent(String packagePath) {
        log.debug("Path to delete: '{}'", packagePath);
        if (!repoService.exists(context.getRepoKey(), packagePath)) {
            log.debug("Path for deletion '{}' doesn't exist", packagePath);
            return true;
        }
        return false;
    }

    /**
     * Targets the folder holding all packages of the model's recipe revision and reuses the same
     * delete flow as removePackage.
     */
    public Response removeAllPackages(ConanPackageModel packageModel) {
        String packagesPath = ConanPaths.getPackagesPathByRecipeRevision(packageModel);
        return deletePackage(packagesPath);
    }

    /**
     * Shared by removePackage and removeAllPackages: missing gives 404, a successful delete gives
     * 200, and a false delete result is logged and thrown as 403.
     */
    private Response deletePackage(String packagesPath) {
        if (isPathForDeleteNonExistent(packagesPath)) {
            return Response.status(Response.Status.NOT_FOUND).entity("Couldn't find '" + packagesPath + "'").build();
        }

        if (repoService.delete(context.getRepoKey(), packagesPath)) {
            return Response.ok().build();
        }

        log.warn("Unable to delete package '{}'", packagesPath);
        throw new WebApplicationException(Response.Status.FORBIDDEN);
    }

    /**
     * Wraps the search result set in a single-entry map under the key "results".
     */
    public Map<String, Set<String>> search(String query) {
        Set<String> result = new ConanSearch(context, repoService).search(query);

        Map<String, Set<String>> resultMap = new HashMap<>();
        resultMap.put("results", result);
        return resultMap;
    }

    public Map<String, SearchResultsPackageMetadata> searchPackages(ConanPackageModel packageModel, String query) {
        return new ConanSearch(context, repoService).searchPackages(packageModel, query, false);
    }

    public ConanRevisionsList getRevisions(ConanPackageModel packageModel) {
        return localRepoHandlerCommon.getRevisionsByRecipe(packageModel);
    }

    public ConanRevisionsList getPackageRevisions(ConanPackageModel packageModel) {
        return localRepoHandlerCommon.getRevisionsByPackage(packageModel);
    }

    /**
     * Treats the first revision in the list as the latest, so the result depends on the order
     * LocalRepoHandlerCommon returns. An empty list gives null.
     */
    public @Nullable ConanRevision getRecipeLatestRevision(ConanPackageModel packageModel) {
        ConanRevision conanRevision = getRevisions(packageModel)
                .getRevisions()
                .stream()
                .findFirst()
                .orElse(null);
        // The guard skips building the revision string when debug logging is off.
        if (log.isDebugEnabled()) {
            String latestRevision = (conanRevision == null ? NOT_FOUND : conanRevision.toString());
            log.debug("Latest recipe revision for {}: {}", packageModel.toRecipeCoordinatesString(), latestRevision);
        }
        return conanRevision;
    }

    /**
     * Same first-element rule as getRecipeLatestRevision, applied to the revisions of the model's
     * package ID. An empty list gives null.
     */
    public @Nullable ConanRevision getPackageLatestRevision(ConanPackageModel packageModel) {
        ConanRevision conanRevision = getPackageRevisions(packageModel)
                .getRevisions()
                .stream()
                .findFirst()
                .orElse(null);
        if (log.isDebugEnabled()) {
            String latestRevision = (conanRevision == null ? NOT_FOUND : conanRevision.toString());
            log.debug("Latest package revision for {} with PackageId: '{}': {}", packageModel.toRecipeCoordinatesString(), packageModel.getPackageId(), latestRevision);
        }
        return conanRevision;
    }

    public @NonNull RepoWorkContext getContext() {
        return context;
    }
}
