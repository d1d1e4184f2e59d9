/*
 * Defines the operations a Conan v2 REST handler offers for one repository: file listing,
 * download, existence checks and upload for recipes and packages, deletion, search, and revision
 * lookup. ConanV2LocalRepoHandler implements it against a local repository, with every method
 * keyed by a ConanPackageModel except search.
 */
package org.jalrenor.repomd.conan.v2.rest.handler;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.jalrenor.repomd.conan.rest.conans.SearchResultsPackageMetadata;
import org.jalrenor.repomd.conan.v2.model.ConanFileList;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoWorkContext;

public interface ConanV2RepoHandler {
    /**
     * Implementations may return null when the package folder holds no files.
     */
    @Nullable
    ConanFileList getPackageFileList(ConanPackageModel packageModel);

    Response getPackageFile(ConanPackageModel packageModel);

    Response uploadPackageFile(ConanPackageModel packageModel, InputStream stream);

    @Nullable
    ConanFileList getRecipeFileList(ConanPackageModel packageModel);

    Response getRecipeFile(ConanPackageModel packageModel);

    /**
     * isRecipe chooses whether the recipe file or the package file is checked.
     */
    Response isFileExists(ConanPackageModel packageModel, boolean isRecipe);

    Response uploadRecipeFile(ConanPackageModel packageModel, InputStream stream);

    Response removeRecipe(ConanPackageModel packageModel);

    Response removePackage(ConanPackageModel packageModel);

    Response removeAllPackages(ConanPackageModel packageModel);

    Map<String, Set<String>> search(String query);

    Map<String, SearchResultsPackageMetadata> searchPackages(ConanPackageModel packageModel, String query);

    ConanRevisionsList getRevisions(ConanPackageModel packageModel);

    ConanRevisionsList getPackageRevisions(ConanPackageModel packageModel);

    /**
     * Null when there are no revisions; the package variant below behaves the same way.
     */
    @Nullable ConanRevision getRecipeLatestRevision(ConanPackageModel packageModel);

    @Nullable ConanRevision getPackageLatestRevision(ConanPackageModel packageModel);

    @NonNull RepoWorkContext getContext();
}
