/*
 * Declares the operations a Bower REST endpoint delegates to for one repository: Git-style package
 * fetches and ref listing, tag and branch downloads, package lookup, search and file download,
 * each taking the target repository first.
 */
package org.jalrenor.repomd.bower.rest.handler;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.rest.BowerRequestContext;

/**
 * Bower REST operations against one repository. Every method answers with a complete JAX-RS
 * Response, misses included.
 */
public interface BowerRepoHandler {
    /**
     * Identifies the package by Git organization, repository and version, with the request context
     * passed alongside.
     */
    Response gitFetchPackage(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo, String version,
                             BowerRequestContext context);

    Response gitRefs(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo);

    /**
     * Receives the request headers so an implementation can read them when serving a tag.
     */
    Response downloadTag(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                         String tagName);

    Response downloadBranch(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                            String branchName);

    /**
     * Looks a package up by its Bower name rather than by Git coordinates.
     */
    Response packageInfo(Repo<BowerWorkContext> repo, String packageName);

    Response search(Repo<BowerWorkContext> repo, String searchString);

    Response download(Repo<BowerWorkContext> repo, String filePath, BowerRequestContext context);
}
