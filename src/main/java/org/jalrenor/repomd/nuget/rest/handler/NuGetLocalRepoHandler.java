/*
 * Serves NuGet requests against a local repository: it publishes a .nupkg, downloads or deletes
 * one by id and version, and answers OData feed, entry and count queries. Each query method asks
 * the repository's work context for an ODataProducer built around a filter. It then passes that
 * producer, with the query parameters parsed once in the constructor, to a feed, entry or count
 * builder and sends the result with a DataServiceVersion header. Download and delete share
 * packagePath, which tries the conventional file name before searching artifact properties. Each
 * instance keeps the UriInfo and headers it was constructed with.
 */
package org.jalrenor.repomd.nuget.rest.handler;

import com.google.common.collect.Maps;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.nuget.NuGetWorkContext;
import org.jalrenor.repomd.nuget.helper.NuGetSpecReader;
import org.jalrenor.repomd.nuget.model.spec.NuSpecMetadata;
import org.jalrenor.repomd.nuget.odata.feed.Entry;
import org.jalrenor.repomd.nuget.odata.feed.Feed;
import org.jalrenor.repomd.nuget.odata.filter.NuGetAcceptsAllFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdAndVersionFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdsFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetSearchFilter;
import org.jalrenor.repomd.nuget.odata.response.CountResponseBuilder;
import org.jalrenor.repomd.nuget.odata.response.PackageEntryResponseBuilder;
import org.jalrenor.repomd.nuget.odata.response.PackagesResponseBuilder;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.jalrenor.repomd.util.PathUtils;
import org.odata4j.core.ODataVersion;
import org.odata4j.producer.ODataProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NuGetLocalRepoHandler implements NuGetRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(NuGetLocalRepoHandler.class);

    private Repo<NuGetWorkContext> repo;
    private UriInfo uriInfo;
    private HttpHeaders httpHeaders;
    /**
     * Parsed from the query string once at construction; the same object is shared by every filter
     * and builder call below.
     */
    private NuGetSearchParameters nuGetSearchParameters;

    public NuGetLocalRepoHandler(Repo<NuGetWorkContext> repo, UriInfo uriInfo, HttpHeaders httpHeaders) {
        this.repo = repo;
        this.uriInfo = uriInfo;
        this.httpHeaders = httpHeaders;
        nuGetSearchParameters = new NuGetSearchParameters(uriInfo.getQueryParameters());
    }

    @Override
    public Response publish(String path, FormDataMultiPart content) {
        // The package must arrive in a multipart field named package; without it the request is
        // rejected with 400 before anything is read.
        FormDataBodyPart packagesBodyPart = content.getField("package");
        if (packagesBodyPart == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Unable to find 'package' field in request form data.").build();
        }
        // The whole package is buffered as bytes because it is read twice: once to parse its spec
        // and again as the upload content.
        byte[] nupkgBytes = packagesBodyPart.getValueAs(byte[].class);

        NuSpecMetadata nuSpecMetadata = NuGetSpecReader.read(new ByteArrayInputStream(nupkgBytes));
        // The name is id.version.nupkg; for example, id Foo and version 1.2.0 give
        // Foo.1.2.0.nupkg, the same default name packagePath checks first.
        String filename = nuSpecMetadata.getId() + "." + nuSpecMetadata.getVersion() + ".nupkg";
        String deployPath = filename;
        // A blank path deploys to the repository root; otherwise the file name is appended to the
        // path after PathUtils.addTrailingSlash.
        if (StringUtils.isNotBlank(path)) {
            deployPath = PathUtils.addTrailingSlash(path) + filename;
        }

        Response response = repo.upload(new UploadContext(deployPath).content(new ByteArrayInputStream(nupkgBytes)));
        // A 200 or 201 from the upload becomes a 201 naming the deploy path; any other status and
        // its body are passed through unchanged.
        if (uploadSuccessful(response)) {
            return Response.status(Response.Status.CREATED).entity("Successfully published NuPkg to: " + deployPath).build();
        }

        return Response.status(response.getStatus()).entity(response.getEntity()).build();
    }

    @Override
    public Response search() {
        NuGetWorkContext workContext = repo.getWorkContext();
        // Search and searchCount build the same filter from the same parameters, so the feed and
        // its count apply the same selection.
        ODataProducer producer = workContext.getODataProducer(new NuGetSearchFilter(nuGetSearchParameters));
        Feed feed = new PackagesResponseBuilder(producer, nuGetSearchParameters).createResponse("Search", uriInfo, workContext.getBaseUrl(), false);
        // The builder returning null is reported as 404 with no body.
        return feed != null ?
                Response.ok(feed, "application/atom+xml;charset=utf-8").header("DataServiceVersion", ODataVersion.V2.asString).build() :
                Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response searchCount() {
        NuGetWorkContext workContext = repo.getWorkContext();
        ODataProducer producer = workContext.getODataProducer(new NuGetSearchFilter(nuGetSearchParameters));
        long count = new CountResponseBuilder(producer, nuGetSearchParameters).createResponse();
        return Response.ok(Long.toString(count), "text/plain;charset=utf-8").header("DataServiceVersion", ODataVersion.V2.asString).build();
    }

    @Override
    public Response download(String id, String version) {
        String downloadPath = packagePath(id, version);
        // packagePath returns null when neither the default name nor the property search finds the
        // package, and isBlank treats that null as not found.
        if (StringUtils.isBlank(downloadPath)) {
            return Response.status(Response.Status.NOT_FOUND).entity("Unable to find NuPkg '" + id + "-" + version + "' in '" + repo.getId() + "'").build();
        }
        return repo.download(new DownloadContext(downloadPath, httpHeaders));
    }

    @Override
    public Response delete(String id, String version) {
        String packagePath = packagePath(id, version);
        if (StringUtils.isBlank(packagePath)) {
            return Response.status(Response.Status.NOT_FOUND).entity("Unable to find NuPkg '" + id + "-" + version + "' in '" + repo.getId() + "'").build();
        }

        // A false result from the repository is logged and reported as 403, not 404, because the
        // package was already located.
        if (repo.delete(packagePath)) {
            return Response.ok().entity("Successfully removed '" + packagePath + "'").build();
        }

        String msg = "Unable to delete NuGet package '" + packagePath + "'";
        log.warn(msg);
        return Response.status(Response.Status.FORBIDDEN).entity(msg).build();
    }

    @Override
    public Response findPackagesById() {
        NuGetWorkContext workContext = repo.getWorkContext();
        // Only the id query parameter reaches this filter; the other parameters are seen by the
        // builder alone.
        ODataProducer producer = workContext.getODataProducer(new NuGetByIdFilter(nuGetSearchParameters.getId()));
        Feed feed = new PackagesResponseBuilder(producer, nuGetSearchParameters).createResponse("FindPackagesById", uriInfo, workContext.getBaseUrl(), false);
        return feed != null ?
                Response.ok(feed, "application/atom+xml;charset=utf-8").header("DataServiceVersion", ODataVersion.V2.asString).build() :
                Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response findPackagesByIdCount() {
        NuGetWorkContext workContext = repo.getWorkContext();
        ODataProducer producer = workContext.getODataProducer(new NuGetByIdFilter(nuGetSearchParameters.getId()));
        long count = new CountResponseBuilder(producer, nuGetSearchParameters).createResponse();
        return Response.ok(Long.toString(count), "text/plain;charset=utf-8").header("DataServiceVersion", ODataVersion.V2.asString).build();
    }

    @Override
    public Response packageEntry(String key) {
        // the entry key carries the package id and version as Id='...' and Version='...'
        String packageId = StringUtils.substringBetween(key, "Id='", "'");
        // substringBetween returns null when a marker is missing; for example,
        // Id='Foo',Version='1.0' yields Foo and 1.0, while a key without Version=' passes a null
        // version to the filter.
        String packageVersion = StringUtils.substringBetween(key, "Version='", "'");
        NuGetWorkContext workContext = repo.getWorkContext();
        ODataProducer producer = workContext.getODataProducer(new NuGetByIdAndVersionFilter(packageId, packageVersion));
        // The raw key, not the parsed id and version, is handed to the entry builder.
        Entry entry = new PackageEntryResponseBuilder(producer, nuGetSearchParameters).createResponse(key, workContext.getBaseUrl());
        return entry != null ?
                Response.ok(entry, "application/atom+xml;charset=utf-8").header("DataServiceVersion", ODataVersion.V2.asString).build() :
                Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response packages() {
        NuGetWorkContext workContext = repo.getWorkContext();
        // Unlike the other feeds, no id or search value is passed to the filter here.
        ODataProducer producer = workContext.getODataProducer(new NuGetAcceptsAllFilter());
        Feed feed = new PackagesResponseBuilder(producer, nuGetSearchParameters).createResponse("Packages", uriInfo, workContext.getBaseUrl(), false);
        return feed != null ?
                Response.ok(feed, "application/atom+xml;charset=utf-8").header("DataServiceVersion", ODataVersion.V2.asString).build() :
                Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response packagesCount() {
        NuGetWorkContext workContext = repo.getWorkContext();
        ODataProducer producer = workContext.getODataProducer(new NuGetAcceptsAllFilter());
        long count = new CountResponseBuilder(producer, nuGetSearchParameters).createResponse();
        return Response.ok(Long.toString(count), "text/plain;charset=utf-8").header("DataServiceVersion", ODataVersion.V2.asString).build();
    }

    @Override
    public Response updates() {
        NuGetWorkContext workContext = repo.getWorkContext();
        // GetUpdates passes the whole parameter set to the filter, the same way updatesCount does,
        // so both select the same packages.
        ODataProducer producer = workContext.getODataProducer(new NuGetByIdsFilter(nuGetSearchParameters));
        Feed feed = new PackagesResponseBuilder(producer, nuGetSearchParameters).createResponse("GetUpdates", uriInfo, workContext.getBaseUrl(), false);
        return feed != null ?
                Response.ok(feed, "application/atom+xml;charset=utf-8").header("DataServiceVersion", ODataVersion.V2.asString).build() :
                Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response updatesCount() {
        NuGetWorkContext workContext = repo.getWorkContext();
        ODataProducer producer = workContext.getODataProducer(new NuGetByIdsFilter(nuGetSearchParameters));
        long count = new CountResponseBuilder(producer, nuGetSearchParameters).createResponse();
        return Response.ok(Long.toString(count), "text/plain;charset=utf-8").header("DataServiceVersion", ODataVersion.V2.asString).build();
    }

    /**
     * Resolves a package's stored path. It first tries the root-level id.version.nupkg, the name
     * publish uses when the path is blank. It then looks for artifacts whose nuget.id and
     * nuget.version properties match, returning the first artifact's path or null.
     */
    private String packagePath(String id, String version) {
        String defaultPath = id + "." + version + ".nupkg";
        if (repo.exists(defaultPath)) {
            return defaultPath;
        }
        //find artifact by id and version
        Map<String, String> searchProperties = Maps.newHashMap();
        searchProperties.put("nuget.id", id);
        searchProperties.put("nuget.version", version);
        Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
        // iterator() is called twice, so this relies on the Iterable handing out a fresh iterator
        // that again starts at the first artifact.
        return artifacts != null && artifacts.iterator().hasNext() ? artifacts.iterator().next().getPath() : null;
    }

    /**
     * Only 200 and 201 count as success; any other code, including other 2xx codes, makes publish
     * echo the repository's response.
     */
    private boolean uploadSuccessful(Response response) {
        int status = response.getStatus();
        return status == Response.Status.OK.getStatusCode() || status == Response.Status.CREATED.getStatusCode();
    }
}
