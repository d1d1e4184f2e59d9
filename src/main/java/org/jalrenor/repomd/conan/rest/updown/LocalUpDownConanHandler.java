/*
 * Handles Conan file uploads and downloads against one repository, and hands storage, permission
 * checks and attributes to a repository service. An upload checks the path and write permission.
 * It buffers recipe and conaninfo bodies so their text can be parsed after storing, and attaches
 * the request headers, header-derived properties and matrix-parameter properties. On success it
 * sets properties parsed from the file, creates a timestamp file and answers 201. A download
 * checks the path, read permission and existence before streaming through the service, and maps
 * failures to 403, 401 or 500. Both operations reject any path that contains a space with 400.
 */
package org.jalrenor.repomd.conan.rest.updown;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.util.URIUtils;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class LocalUpDownConanHandler implements ConanUpDownHandler {
    /**
     * Headers whose names start with this prefix, matched without regard to case, become artifact
     * properties named by the rest of the header name.
     */
    private static final String ARTIFACT_PROPERTY_HEADER_PREFIX = "artifact_property_";

    private final RepoWorkContext context;
    private final RepoService repoService;
    private final HttpHeaders requestHeaders;
    private final HttpServletRequest servletRequest;

    /**
     * The servlet request may be null. Upload then skips matrix parameters, and download passes no
     * request method.
     */
    public LocalUpDownConanHandler(@NonNull RepoWorkContext context, @NonNull RepoService repoService, @NonNull HttpHeaders requestHeaders, HttpServletRequest servletRequest) {
        this.context = context;
        this.repoService = repoService;
        this.requestHeaders = requestHeaders;
        this.servletRequest = servletRequest;
    }

    @Override
    @NonNull
    public Response upload(@NonNull String path, @NonNull InputStream content) {
        // Path validation comes before the permission check, so a path with a space gets 400 even
        // when writing is forbidden.
        if (isInvalidPath(path)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Path is invalid: " + path).build();
        }
        log.debug("profiling conan. Uploading {}", path);

        if (!repoService.permissionHandler().canWrite(context.getRepoKey(), path)) {
            return Response.status(Response.Status.FORBIDDEN).entity("Forbidden!").build();
        }
        // Read once up front. It decides below whether stored content is read back and whether a
        // 404 from the service is returned unchanged.
        boolean checksumDeploy = isChecksumDeploy();
        log.debug("profiling conan. Checksum deploy is {} for path {}.", checksumDeploy, path);
        try {
            String fileContents = null; // stays null unless the path is a recipe or conaninfo file
            // Only these two file kinds are read fully into memory. The bytes give the text for
            // property parsing, and a fresh stream replaces the consumed one for the upload.
            if (ConanPaths.isPackageRecipe(path) || ConanPaths.isConanInfoFile(path)) {
                log.debug("profiling conan. Processing recipe or infoFile for path {}.", path);
                byte[] bytes = IOUtils.toByteArray(content);
                fileContents = new String(bytes, StandardCharsets.UTF_8);
                content = new ByteArrayInputStream(bytes);
            }
            MultivaluedMap<String, String> requestHeadersMap = requestHeaders.getRequestHeaders();
            // Only the first value of each header is kept, so a header sent twice contributes just
            // its first value.
            ImmutableMap<String, String> headers = Maps.toMap(requestHeadersMap.keySet(), requestHeadersMap::getFirst);
            UploadContext uploadContext = new UploadContext(context.getRepoKey(), path)
                    .setContent(content);
            uploadContext.addRequestHeaders(headers);
            log.debug("profiling conan. Set headers {} for path {}.", headers, path);
            // A linked set multimap keeps insertion order and drops duplicate name-value pairs, so
            // a property given with the same value by both a header and a matrix parameter appears
            // once.
            SetMultimap<String, String> headerProperties = LinkedHashMultimap.create();
            headerProperties.putAll(getPropertiesFromHeaders());
            if (servletRequest!=null) headerProperties.putAll(URIUtils.getMatrixParamProperties(servletRequest.getRequestURI()));
            uploadContext.setAttributes(headerProperties);
            log.debug("profiling conan. Set header properties {} for path {}.", headerProperties, path);
            Response uploadResponse = repoService.upload(uploadContext);
            // Statuses 200 to 399 count as success, so a redirect status from the service is
            // treated as a stored file.
            if (isSuccessful(uploadResponse.getStatus())) {
                // With checksum deploy, the recipe or conaninfo text is replaced by what the
                // repository now holds at the path. If that read fails, the buffered request text
                // is kept and the error is only logged.
                if (checksumDeploy && fileContents != null) {
                    try (InputStream inputStream = repoService.read(context.getRepoKey(), path)) {
                        fileContents = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        log.error("Error parsing file {}:{} Exception: {}", path, content, e.getMessage());
                        log.debug("Error parsing file {}:{}", path, content, e);
                    }
                }
                // For other file kinds fileContents is null here. The parsed properties are set on
                // the stored file, and then the helper creates a timestamp file if it decides one
                // is needed.
                Map<String, String> props = ConanUtils.getPropertiesFromFile(context.getRepoKey(), path, fileContents, repoService);
                repoService.attributeHandler().setAttributes(context.getRepoKey(), path, props);
                ConanUtils.createTimestampFileIfNeeded(context, repoService, path, true);
                log.debug("profiling conan. Upload SUCCESSFUL for path {}.", path);
                return Response.status(Response.Status.CREATED).build();
            } else if (checksumDeploy && uploadResponse.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                log.debug("Upload request with checksum deploy for {}:{} responded with 404 - Not Found", context.getRepoKey(), path);
                return uploadResponse;
            } else {
                log.debug("Error while uploading {}:{} Response: {}", context.getRepoKey(), path, uploadResponse.getStatus());
                // Other failures keep the service's status and entity but drop its headers.
                return Response.status(uploadResponse.getStatus()).entity(uploadResponse.getEntity()).build();
            }
        } catch (Exception e) {
            log.error("Error while uploading {}:{} Exception: {}", context.getRepoKey(), path, e.getMessage());
            log.debug("Error while uploading {}:{}", context.getRepoKey(), path, e);
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Example: a header artifact_property_os with value Linux;Windows yields property os with the
     * values Linux and Windows. Only the header's first value is split.
     */
    private SetMultimap<String, String> getPropertiesFromHeaders() {
        SetMultimap<String, String> props = LinkedHashMultimap.create();
        MultivaluedMap<String, String> requestHeadersMap = requestHeaders.getRequestHeaders();
        Map<String, String> headers = Maps.toMap(requestHeadersMap.keySet(), requestHeadersMap::getFirst);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (StringUtils.startsWithIgnoreCase(entry.getKey(), ARTIFACT_PROPERTY_HEADER_PREFIX)) {
                String name = entry.getKey().substring(ARTIFACT_PROPERTY_HEADER_PREFIX.length());
                String[] values = entry.getValue().split(";");
                props.putAll(name, Arrays.asList(values));
            }
        }
        return props;
    }

    /**
     * True when any X-Checksum-Deploy value equals true without regard to case. A missing header
     * gives an empty Optional and therefore false.
     */
    private boolean isChecksumDeploy() {
        List<String> values = requestHeaders.getRequestHeader("X-Checksum-Deploy");
        Optional<Stream<String>> stream = Optional.ofNullable(values).map(Collection::stream);
        Optional<String> value = stream.flatMap(st -> st.filter(checksumDeploy -> "true".equalsIgnoreCase(checksumDeploy)).findFirst());
        return value.isPresent();
    }

    @Override
    @NonNull
    public Response download(@NonNull String path) {
            log.trace("Downloading {}", path);
            if (isInvalidPath(path)) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Path is invalid: " + path).build();
            }

            // Read permission is checked before existence, so a caller without read access gets
            // 403 and does not learn whether the path exists.
            if (!repoService.permissionHandler().canRead(context.getRepoKey(), path)) {
                log.debug("Forbidden download {}", path);
                return Response.status(Response.Status.FORBIDDEN).entity("Forbidden!").build();
            }
            if (!repoService.exists(context.getRepoKey(), path)) {
                return Response.status(Response.Status.NOT_FOUND).entity("Path not found: " + path).build();
            }
            try {
                // The incoming request method is passed on (none without a request, which means
                // GET), and redirects are left enabled.
                DownloadContext downloadContext = new DownloadContext(context.getRepoKey(), path, servletRequest == null ? null : servletRequest.getMethod(), null).header("artifactory.disableRedirect", "false");
                Response downloadResponse = repoService.download(downloadContext);
                // A successful response is returned as is. Any other status collapses to 500 and
                // carries the service's entity.
                if (isSuccessful(downloadResponse.getStatus())) {
                    return downloadResponse;
                } else {
                    log.debug("Error while downloading {}:{} Response: {}={}", context.getRepoKey(), path, downloadResponse.getStatus(), downloadResponse.getStatus());
                    return Response.serverError().entity(downloadResponse.getEntity()).build();
                }
            } catch (WebApplicationException wa) {
                if(Response.Status.FORBIDDEN.getStatusCode() == wa.getResponse().getStatus()) {
                    return Response.status(wa.getResponse().getStatus()).entity(Response.Status.FORBIDDEN.getReasonPhrase()).build();
                } else if(Response.Status.UNAUTHORIZED.getStatusCode() == wa.getResponse().getStatus()) {
                    return Response.status(wa.getResponse().getStatus()).entity(Response.Status.UNAUTHORIZED.getReasonPhrase()).build();
                }
                log.debug("Error while downloading {}:{} Exception: {}", context.getRepoKey(), path, wa.getMessage());
                return Response.serverError().entity(wa.getMessage()).build();
            } catch (Exception e) {
                log.debug("Error while downloading {}:{} Exception: {}", context.getRepoKey(), path, e.getMessage());
                return Response.serverError().entity(e.getMessage()).build();
            }
    }

    @Override
    @NonNull
    public RepoWorkContext getContext() {
        return context;
    }

    /**
     * Example: 302 counts as success, while 404 does not.
     */
    private boolean isSuccessful(int status) {
        return 200 <= status && status < 400;
    }

    /**
     * Only the space character rejects a path, so tabs and other whitespace pass.
     */
    private boolean isInvalidPath(String path) {
        return path.contains(" ");
    }
}
