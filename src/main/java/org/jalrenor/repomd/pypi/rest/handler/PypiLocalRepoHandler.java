/*
 * Serves a locally stored PyPI-style repository over JAX-RS: index pages, package downloads, the
 * repository listing, uploads and search. Index lookups create a new PypiLocalIndexProvider on
 * each call, and a null index becomes a 404. Read paths are checked with repo.canRead, and a
 * refusal returns 403 with a fixed JSON error body. Uploads store the file at
 * name/version/filename and, on success, tag it with the pypi.* attributes that
 * PypiLocalSearchHelper later reads and matches.
 */
package org.jalrenor.repomd.pypi.rest.handler;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.pypi.PypiAuthorizationException;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.jalrenor.repomd.pypi.indexer.local.PypiLocalIndexProvider;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.jalrenor.repomd.pypi.rest.PypiFormRequest;
import org.jalrenor.repomd.pypi.rest.PypiRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiLocalRepoHandler implements PypiRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(PypiLocalRepoHandler.class);

    @Override
    public Response getDistribution(Repo repo, String name, PypiRequestContext context) {
        // A null index means the distribution is unknown here, so the result is a bare 404. A
        // found index is sent as HTML through its toString rendering.
        final PypiSimpleIndex index = new PypiLocalIndexProvider().getDistribution(repo, name);
        if (index == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok().entity(index.toString()).type(MediaType.TEXT_HTML_TYPE).build();
    }

    @Override
    public Response getRelease(Repo repo, String name, String version, PypiRequestContext context) {
        // Same pattern as getDistribution, narrowed to one version: null gives 404, otherwise the
        // index is rendered as HTML.
        final PypiSimpleIndex index = new PypiLocalIndexProvider().getRelease(repo, name, version);
        if (index == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok().entity(index.toString()).type(MediaType.TEXT_HTML_TYPE).build();
    }

    @Override
    public Response downloadPackage(Repo repo, String path, PypiRequestContext context) {
        // Permission is checked on the exact requested path. The repo then builds the download
        // response itself from the path and the forwarded request headers.
        if (!repo.canRead(path)) {
            return Response.status(HttpURLConnection.HTTP_FORBIDDEN).entity("{\"error\":\"unauthorized\",\"reason\":\"Name or password is incorrect.\"}").build();
        }
        return repo.download(new DownloadContext(path, context.httpHeaders));
    }

    @Override
    public Response getRepoList(Repo repo, PypiRequestContext context) {
        // The listing is guarded by the fixed path .pypi/simple.html. The provider can still
        // refuse with PypiAuthorizationException, and both refusals produce the same 403 body.
        if (!repo.canRead(".pypi/simple.html")) {
            return Response.status(HttpURLConnection.HTTP_FORBIDDEN).entity("{\"error\":\"unauthorized\",\"reason\":\"Name or password is incorrect.\"}").build();
        }
        PypiLocalIndexProvider pypiLocalIndexProvider = new PypiLocalIndexProvider();
        final InputStream stream;
        try {
            stream = pypiLocalIndexProvider.getRepoIndexStream(repo);
        } catch (PypiAuthorizationException e) {
            return Response.status(HttpURLConnection.HTTP_FORBIDDEN).entity("{\"error\":\"unauthorized\",\"reason\":\"Name or password is incorrect.\"}").build();
        }
        // The stream is opened before the response exists and is copied only when JAX-RS writes
        // the body. The finally block closes it even when the copy throws.
        final StreamingOutput streamingOutput = new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws IOException {
                try {
                    IOUtils.copy(stream, outputStream);
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }
        };
        return Response.ok(streamingOutput).build();
    }


    @Override
    public Response register(Repo repo, PypiFormRequest pypiFormRequest, PypiRequestContext context) {
        return null;
    }

    @Override
    public Response upload(Repo repo, PypiFormRequest request, PypiRequestContext context) {

        // Each of name, version and filename becomes one level of the storage path, so each is
        // validated before joining. For example, "foo", "1.0" and "foo-1.0.tar.gz" pass. A name of
        // ".." or "a/b", or a null version, gives 400 before anything is stored.
        final PypiMetadata metadata = request.getMetadata();
        if (!isPathSegment(metadata.name) || !isPathSegment(metadata.version)
                || !isPathSegment(request.getFilename())) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // With the example values above, the path is "foo/1.0/foo-1.0.tar.gz".
        final String path = Joiner.on("/").join(metadata.name, metadata.version, request.getFilename());

        log.info("Deploying pypi package '{}' into repo '{}'", path, repo.getId());

        // The client-supplied MD5 digest travels with the content so the repo can handle it during
        // the upload.
        Response response = repo.upload(new UploadContext(path).
                content(request.getFileContent()).md5(request.getMd5Digest()));

        int status = response.getStatus();
        // Only 200 or 201 leads to attribute tagging. Any other status from the repo is returned
        // unchanged, with no attributes written.
        if (status == Response.Status.OK.getStatusCode() ||
                status == Response.Status.CREATED.getStatusCode()) {

            //if the status was 201,it will be replaced by 200 instead
            repo.setAttribute(path, "pypi.name", metadata.name);
            // The normalized name is stored next to the raw name under PypiNaming's property key,
            // so lookups by normalized name can find the file.
            repo.setAttribute(path, PypiNaming.PROP_NORMALIZED_NAME, PypiNaming.normalizeName(metadata.name));
            repo.setAttribute(path, "pypi.version", metadata.version);
            // The summary may be null. The search helper substitutes "UNKNOWN" when it reads a
            // missing summary back.
            repo.setAttribute(path, "pypi.summary", metadata.summary);
            // The repo's response is rebuilt with status 200, so a 201 from the repo is reported
            // as 200.
            response = Response.fromResponse(response).status(Response.Status.OK).build();
        }
        return response;
    }

    /**
     * Null is no valid segment. Any other value must not be "." or ".." and must hold
     * no '/' or '\', so it stays exactly one path level.
     */
    private static boolean isPathSegment(String value) {
        if (value == null) {
            return false;
        }
        return !".".equals(value) && !"..".equals(value)
                && value.indexOf('/') < 0 && value.indexOf('\\') < 0;
    }

    @Override
    public Response search(Repo repo, InputStream stream, PypiRequestContext context) {
        // A new helper is created per request, and it parses the XML search body from the stream.
        PypiLocalSearchHelper searchHelper = new PypiLocalSearchHelper();
        return searchHelper.search(repo, stream);
    }
}
