/*
 * Wraps Conan endpoint calls and adds version headers to the outgoing response. Before running the
 * handler, it reads the client's version header and classifies it against fixed server and
 * minimum-client versions. It then adds the server version, a capability list, and the
 * classification when there is one. Error responses from WebApplicationException get the same
 * headers and are rethrown.
 */
package org.jalrenor.repomd.conan.rest;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorate the response with X-Conan-Server-Version and X-Conan-Client-Version-Check headers
 *
 */
public class ConanVersionHeadersResponseDecorator {
    private static final Logger log = LoggerFactory.getLogger(ConanVersionHeadersResponseDecorator.class);
    /**
     * The server version advertised to clients, and the oldest client version that is still
     * compatible.
     */
    private static final Version CONAN_SERVER_VERSION = Version.valueOf("0.20.0");
    private static final Version MIN_CLIENT_COMPATIBLE_VERSION = Version.valueOf("0.16.0");
    private static final String SERVER_CAPABILITIES = "X-Conan-Server-Capabilities";

    private final HttpHeaders requestHeaders;
    private final boolean isV1Supported;

    public ConanVersionHeadersResponseDecorator(@Nonnull HttpHeaders requestHeaders,
                                                boolean isV1Supported) {
        this.requestHeaders = requestHeaders;
        this.isV1Supported = isV1Supported;
    }

    public Response handle(Supplier<Response> handlerMethod) {
        List<String> clientVersions = requestHeaders.getRequestHeader("X-Conan-Client-Version");
        String check = null;
        // Only the first header value is used. A missing header leaves check null, so no check
        // header is sent.
        if (clientVersions != null && clientVersions.size() > 0) {
            try {
                Version clientVersion = Version.valueOf(clientVersions.get(0));
                check = compareVersions(clientVersion);
                log.debug("Version check: Client: {}, Server: {}, Minimum compatible client: {}, comparison result: {}",
                        clientVersion, CONAN_SERVER_VERSION, MIN_CLIENT_COMPATIBLE_VERSION, check);
            } catch (Exception e) {
                log.warn("Client sent invalid version {}", clientVersions.get(0));
            }
        }

        try {
            Response response = handlerMethod.get();
            return decorate(response, check);
        } catch (WebApplicationException e) {
            // WebAppExceptions also include response with status code and message.
            log.debug("WebAppException in ConanVersionHeaderFilter");
            // Rethrows with the error response decorated, so clients see version headers on
            // failures too.
            throw new WebApplicationException(decorate(e.getResponse(), check));
        }
    }

    /**
     * Tests run from oldest to newest: 0.15.0 is "deprecated", 0.18.0 is "outdated", 0.20.0 is
     * "current", and 1.0.0 is "server_outdated".
     */
    private String compareVersions(Version clientVersion) {
        if (clientVersion.lessThan(MIN_CLIENT_COMPATIBLE_VERSION)) {
            return "deprecated";
        }
        if (clientVersion.lessThan(CONAN_SERVER_VERSION)) {
            return "outdated";
        }
        if (clientVersion.equals(CONAN_SERVER_VERSION)) {
            return "current";
        }
        if (clientVersion.greaterThan(CONAN_SERVER_VERSION)) {
            return "server_outdated";
        }
        return null;
    }

    private Response decorate(Response response, String check) {
        // fromResponse copies the status, entity and existing headers, so the decorated response
        // keeps everything the handler set.
        Response.ResponseBuilder builder = Response.fromResponse(response)
                .header("X-Conan-Server-Version", CONAN_SERVER_VERSION.toString())
                .header(SERVER_CAPABILITIES, getCapabilities());

        if (check == null) {
            return builder.build();
        } else {
            return builder
                    .header("X-Conan-Client-Version-Check", check)
                    .build();
        }
    }

    /**
     * Yields "complex_search,checksum_deploy,revisions,matrix_params", with ",only_v2" added when
     * v1 is not supported.
     */
    private String getCapabilities() {
        List<String> capabilities =
                Lists.newArrayList("complex_search", "checksum_deploy", "revisions", "matrix_params");
        if (!isV1Supported) {
            capabilities.add("only_v2");
        }
        return Joiner.on(",").join(capabilities);
    }
}
