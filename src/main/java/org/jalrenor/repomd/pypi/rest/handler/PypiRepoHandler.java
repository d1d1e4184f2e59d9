/*
 * Declares what a PyPI repository handler answers: simple-index pages for a distribution or
 * release, package download, the repository listing, register, upload and search. Every method
 * receives the target Repo and the request context and returns a JAX-RS Response.
 */
package org.jalrenor.repomd.pypi.rest.handler;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.rest.PypiFormRequest;
import org.jalrenor.repomd.pypi.rest.PypiRequestContext;

public interface PypiRepoHandler {

    Response getDistribution(Repo repo, String name, PypiRequestContext context);

    Response getRelease(Repo repo, String name, String version, PypiRequestContext context);

    Response downloadPackage(Repo repo, String path, PypiRequestContext context);

    Response getRepoList(Repo repo, PypiRequestContext context);

    Response register(Repo repo, PypiFormRequest pypiFormRequest, PypiRequestContext context);

    Response upload(Repo repo, PypiFormRequest request, PypiRequestContext context);

    Response search(Repo repo, InputStream stream, PypiRequestContext context);
}
