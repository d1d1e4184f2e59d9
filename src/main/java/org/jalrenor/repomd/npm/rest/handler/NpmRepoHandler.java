/*
 * Declares the npm registry operations that one repository answers, each given the repository and
 * its work context through Repo and the servlet objects through NpmRequestContext.
 */
package org.jalrenor.repomd.npm.rest.handler;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;

/**
 * npm registry operations against one repository; each answers with a complete JAX-RS Response.
 */
public interface NpmRepoHandler {
    Response getPackageMetadata(Repo<NpmWorkContext> repo, String name, NpmRequestContext context);

    Response getVersionMetadata(Repo<NpmWorkContext> repo, String name, String version, NpmRequestContext context);

    /**
     * The file is named in full, not as a package name plus a version.
     */
    Response download(Repo<NpmWorkContext> repo, String fullFileName, NpmRequestContext context);

    Response search(Repo<NpmWorkContext> repo, long startKey, NpmRequestContext context);

    Response putOrUpdatePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext context);

    Response getTags(Repo<NpmWorkContext> repo, String name, NpmRequestContext context);

    /**
     * The tag comes last, after the context; attachTag and detachTag share this order.
     */
    Response attachTag(Repo<NpmWorkContext> repo, String name, NpmRequestContext context, String tag);

    Response detachTag(Repo<NpmWorkContext> repo, String name, NpmRequestContext context, String tag);

    /**
     * Unlike getVersionMetadata, the version is chosen by file name.
     */
    Response deleteVersion(Repo<NpmWorkContext> repo, String name, String filename, NpmRequestContext context);

    Response deletePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext context);
}
