/*
 * Resolves and removes Conan revisions in one repository through the context and repo service it
 * was created with. Revision lists come from the index.json file under a recipe or package folder,
 * and an unreadable index yields an empty list that carries only the reference. The first entry of
 * an index is taken as the latest revision, and this drives filling in missing recipe and package
 * revisions on a request model. Package removal either deletes every package folder for a package
 * id across recipe revisions, or deletes the packages folder of each indexed recipe revision. It
 * answers 404 when nothing is found and 403 when a delete fails.
 */
package org.jalrenor.repomd.conan.common;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.repomd.conan.v2.index.ConanIndexReader;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class LocalRepoHandlerCommon {

    RepoWorkContext context;
    RepoService repoService;

    private LocalRepoHandlerCommon(@NonNull RepoWorkContext context, @NonNull RepoService repoService) {
        this.context = context;
        this.repoService = repoService;
    }

    /**
     * This is the only way to construct an instance; Lombok null-checks both arguments and throws
     * NullPointerException on null.
     */
    public static LocalRepoHandlerCommon localRepoHandlerCommonFactory(@NonNull RepoWorkContext context, @NonNull RepoService repoService) {
        return new LocalRepoHandlerCommon(context, repoService);
    }

    @NonNull
    public ConanRevisionsList getRevisionsByRecipe(ConanPackageModel packageModel) {
        return getRevisionsFromIndexInPath(ConanPaths.getRecipePath(packageModel), true, packageModel);
    }

    private ConanRevisionsList getRevisionsFromIndexInPath(String indexFolderPath, boolean recipe, ConanPackageModel packageModel) {
        ArgUtils.requireNonBlank(indexFolderPath, "Index folder path cannot be blank.");
        // The index file always sits directly inside the given folder under the name index.json.
        String fullIndexPath = String.join("/", indexFolderPath, "index.json");
        ConanRevisionsList conanRevisionsList = new ConanIndexReader(context, repoService).readFromIndexJson(fullIndexPath);
        // A null result covers a missing, empty or unreadable index; it is replaced by an empty
        // list, so callers never receive null.
        if (conanRevisionsList != null) {
            log.debug("Revisions list was successfully read from index file");
            log.trace("Revisions list contains {} revisions", conanRevisionsList.getRevisions().size());
            return conanRevisionsList;
        }
        if (log.isDebugEnabled()) {
            log.debug("Couldn't find revisions for '{}', index is either missing, empty or failed to read.", packageModel.toRecipeCoordinatesString());
        }
        return ConanUtils.createEmptyRevisionsList(packageModel, recipe);
    }

    public void findLatestRecipeRevision(ConanPackageModel packageModel) {
        // Index order decides: the first listed revision is taken as the latest, and an empty
        // index sets rRev to null, overwriting any value already in the model.
        String latestRevision = getRevisionsByRecipe(packageModel)
                .getRevisions().stream()
                .map(ConanRevision::getRevision)
                .peek(revision -> log.debug("Found latest revision of '{}': '{}'", packageModel.toRecipeCoordinatesString(), revision))
                .findFirst()
                .orElse(null);
        packageModel.setRRev(latestRevision);
    }

    public void fillMissingRevisionIfNeeded(ConanPackageModel packageModel) {
        String pRev = packageModel.getPRev();
        String rRev = packageModel.getRRev();
        // Both revisions empty: pick the newest recipe revision that has this package id, then its
        // newest package revision. Only pRev empty: take the newest package revision of the given
        // rRev. Otherwise the model is left unchanged.
        if (StringUtils.isEmpty(rRev) && StringUtils.isEmpty(pRev)) {
            ConanRevision latestRecipeRevisionWithPackageId = getLatestRecipeRevisionPerPackageId(packageModel);
            // No indexed recipe revision contains the package id, so both revisions stay empty.
            if (latestRecipeRevisionWithPackageId == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Request sent without Recipe revision and Package revision. " +
                            "Couldn't find latest recipe revision for {} with package id {}", packageModel.toRecipeCoordinatesString(), packageModel.getPackageId());
                }
                return;
            }
            // rRev must be set first because findLatestPackageRevision requires it and builds the
            // package index path from it.
            packageModel.setRRev(latestRecipeRevisionWithPackageId.getRevision());
            findLatestPackageRevision(packageModel);
        } else if (StringUtils.isEmpty(pRev)) {
            if (log.isDebugEnabled()) {
                log.debug("Resolves the latest Package revision for the given Recipe coordinates {} with revision: '{}'.", packageModel.toRecipeCoordinatesString(), rRev);
            }
            findLatestPackageRevision(packageModel);
        }
    }

    private void findLatestPackageRevision(ConanPackageModel packageModel) {
        // Both values are checked first because the package index path is built from the package
        // id and the recipe revision.
        ArgUtils.requireNonBlank(packageModel.getPackageId(), "package id is required");
        ArgUtils.requireNonBlank(packageModel.getRRev(), "recipe revision is required");

        String latestRevision = getRevisionsByPackage(packageModel)
                .getRevisions().stream()
                .map(ConanRevision::getRevision)
                .peek(revision -> log.debug("Found latest revision of '{}' with package id '{}': '{}'",
                        packageModel.toRecipeCoordinatesString(), packageModel.getPackageId(), revision))
                .findFirst()
                .orElse(null);
        // An empty package index sets pRev to null.
        packageModel.setPRev(latestRevision);
    }

    @NonNull
    public ConanRevisionsList getRevisionsByPackage(ConanPackageModel packageModel) {
        return getRevisionsFromIndexInPath(ConanPaths.getPackagePathByRecipeRevision(packageModel), false, packageModel);
    }

    /**
     * Goes through the Recipe revisions in the order of the index and returns the first one which has a Package
     * matching the requested package id.
     *
     * @param packageModel Full coordinates of the package with required package id
     * @return The latest Recipe revision which has a Package matching the requested package id, null if it was not found
     */
    @Nullable
    public ConanRevision getLatestRecipeRevisionPerPackageId(ConanPackageModel packageModel) {
        // Name, version, user, channel and package id must be present; the model's own rRev is
        // replaced by each candidate in a copy.
        ConanUtils.assertRecipeBasicArguments(packageModel);
        ArgUtils.requireNonBlank(packageModel.getPackageId(), "package id is required");

        ConanRevisionsList revisionsByRecipe = getRevisionsByRecipe(packageModel);
        log.debug("Retrieved {} possible revisions for finding latest of '{}'",
                revisionsByRecipe.getRevisions().size(),
                revisionsByRecipe.getReference());

        // Revisions are checked lazily in index order, and the stream stops at the first one whose
        // package folder exists: index [r3, r2, r1] with the package only under r2 checks r3, then
        // r2, and returns r2.
        return revisionsByRecipe.getRevisions()
                .stream()
                .peek(revision -> log.trace("Checking revision {} for existence with package id {}", revision.getRevision(), packageModel.getPackageId()))
                .filter(revision -> repoService.exists(context.getRepoKey(),
                        ConanPaths.getPackagePathByRecipeRevision(
                                packageModel.toBuilder().rRev(revision.getRevision()).build()
                        ))
                )
                .peek(revision -> log.debug("Found latest revision {} with package id {}",
                        revision.getRevision(), packageModel.getPackageId()))
                .findFirst()
                .orElse(null);
    }

    public Response removeAllPackagesByPackageId(ConanPackageModel packageModel) {
        if (log.isDebugEnabled()) {
            log.debug("Looking for delete candidates for '{}' with packageId: '{}'",
                    packageModel.toRecipeCoordinatesString(),
                    packageModel.getPackageId());
        }

        // This mutates the caller's model so the package path is built with '*' in place of the
        // recipe revision, and that path is handed to the finder; the model keeps "*" afterwards.
        packageModel.setRRev("*");
        String packageRootWithAnyRRevPath = ConanPaths.getPackagePathByRecipeRevision(packageModel);
        List<String> packageRemovalPathCandidates = repoService.finder()
                .findChildFoldersNames(context.getRepoKey(), packageRootWithAnyRRevPath);

        // When no folder is found the method returns a 404 response instead of throwing.
        if (packageRemovalPathCandidates.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("Couldn't find any packages to delete for '{}' with packageId '{}'",
                        packageModel.toRecipeCoordinatesString(),
                        packageModel.getPackageId());
            }
            return Response.status(Response.Status.NOT_FOUND).entity("Couldn't find packages for deletion").build();
        }
        // Each delete runs inside the filter in list order, and findAny stops the stream at the
        // first path whose delete returns false, so later candidates are not attempted.
        Optional<String> anyFailedDeletion = packageRemovalPathCandidates.stream()
                .filter(path -> !repoService.delete(context.getRepoKey(), path))
                .peek(path -> log.warn("Couldn't delete package id at {}", path))
                .findAny();

        // A failed delete is reported by throwing 403, while full success returns 200 with no
        // body.
        if (anyFailedDeletion.isPresent()) {
            log.warn("Failed to delete one or more of the packages.");
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return Response.ok().build();
    }

    public Response removeAllPackagesByRecipeRevisions(ConanPackageModel packageModel) {
        if (log.isDebugEnabled()) {
            log.debug("Looking for delete candidates for {}",
                    packageModel.toRecipeCoordinatesString());
        }

        // Candidates are the packages folder of each revision in the recipe index, kept only if it
        // exists; each revision uses a toBuilder copy, so the caller's model is not changed.
        List<String> packageRemovalPathCandidates = getRevisionsByRecipe(packageModel)
                .getRevisions().stream()
                .map(revision -> packageModel.toBuilder()
                        .rRev(revision.getRevision())
                        .build())
                .map(ConanPaths::getPackagesPathByRecipeRevision)
                .filter(path -> repoService.exists(context.getRepoKey(), path))
                .peek(path -> log.trace("Path to be deleted {}", path))
                .collect(Collectors.toList());

        // An empty recipe index, or no existing packages folder, gives a 404 response.
        if (packageRemovalPathCandidates.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("Couldn't find any packages to delete for '{}'",
                        packageModel.toRecipeCoordinatesString());
            }
            return Response.status(Response.Status.NOT_FOUND).entity("Couldn't find packages for deletion").build();
        }
        // The same short-circuit applies here: deletion stops at the first failed path, and that
        // failure becomes a 403.
        Optional<String> anyFailedDeletion = packageRemovalPathCandidates.stream()
                .filter(path -> !repoService.delete(context.getRepoKey(), path))
                .peek(path -> log.warn("Couldn't delete package at {}", path))
                .findAny();

        if (anyFailedDeletion.isPresent()) {
            log.warn("Failed to delete one or more of the packages.");
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return Response.ok().build();
    }
}
