/*
 * Declares the operations a NuGet repository handler offers: publishing, downloading and deleting
 * packages, plus feed, entry and count queries that take no arguments, so their inputs come from
 * the implementing instance.
 */
package org.jalrenor.repomd.nuget.rest.handler;

import com.sun.jersey.multipart.FormDataMultiPart;

import javax.ws.rs.core.Response;

public interface NuGetRepoHandler {
    Response publish(String path, FormDataMultiPart content);

    Response search();

    Response searchCount();

    Response download(String id, String version);

    Response delete(String id, String version);

    Response findPackagesById();

    Response findPackagesByIdCount();

    Response packageEntry(String key);

    Response packages();

    Response packagesCount();

    Response updates();

    Response updatesCount();
}
