/*
 * Declares the operations that a Conan REST endpoint hands off to, and each one returns a finished
 * JAX-RS Response. Recipe-level methods take the name, version, user and channel coordinates, and
 * each binary-level variant adds a packageId. The methods cover manifests, snapshots, download and
 * upload URLs, removal, and search.
 */
package org.jalrenor.repomd.conan.rest.conans;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.jalrenor.repomd.conan.common.ConanContextHandler;

public interface ConanHandler extends ConanContextHandler {

    @Nonnull
    Response getRecipeManifest(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                               @Nonnull String channel);

    @Nonnull
    Response getBinaryManifest(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                               @Nonnull String channel, @Nonnull String packageId);

    @Nonnull
    Response getRecipeSnapshot(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                               @Nonnull String channel);

    @Nonnull
    Response getBinarySnapshot(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                               @Nonnull String channel, @Nonnull String packageId);

    @Nonnull
    Response getRecipeDownloadUrls(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                                   @Nonnull String channel);

    @Nonnull
    Response getBinaryDownloadUrls(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                                   @Nonnull String channel, @Nonnull String packageId);

    @Nonnull
    Response getRecipeUploadUrls(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                                 @Nonnull String channel, Map<String, Long> fileSizes);

    @Nonnull
    Response getBinaryUploadUrls(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                                 @Nonnull String channel, @Nonnull String packageId, Map<String, Long> fileSizes);

    @Nonnull
    Response removeRecipe(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                          @Nonnull String channel);

    @Nonnull
    Response removePackages(Map<String, List<String>> packages, @Nonnull String name, @Nonnull String version,
                            @Nonnull String user, @Nonnull String channel);

    @Nonnull
    Response removeRecipeFiles(Map<String, List<String>> files, @Nonnull String name, @Nonnull String version, @Nonnull String user,
                               @Nonnull String channel);

    @Nonnull
    Response removePackageFiles(Map<String, List<String>> files, @Nonnull String name, @Nonnull String version, @Nonnull String user,
                                @Nonnull String channel, @Nonnull String packageId);

    /**
     * The query of either search method is its only unannotated argument. Implementations can
     * therefore receive null here, for example when no query was given.
     */
    @Nonnull
    Response search(String query);

    @Nonnull
    Response searchPackages(@Nonnull String name, @Nonnull String version, @Nonnull String user,
                            @Nonnull String channel, String query);
}
