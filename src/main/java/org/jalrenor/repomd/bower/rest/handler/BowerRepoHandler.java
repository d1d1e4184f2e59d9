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
    Response gitFetchPackage(Repo<BowerWorkContext> wc, String gitOrg, String gitRepo, String version,
                             BowerRequestContext context);

    Response gitRefs(Repo<BowerWorkContext> wc, String gitOrg, String gitRepo);

    Response downloadTag(Repo<BowerWorkContext> wc, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                         String tagName);

    Response downloadBranch(Repo<BowerWorkContext> wc, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                            String branchName);

    Response packageInfo(Repo<BowerWorkContext> wc, String packageName);

    Response search(Repo<BowerWorkContext> wc, String searchString);

    Response download(Repo<BowerWorkContext> wc, String filePath, BowerRequestContext context);
}
