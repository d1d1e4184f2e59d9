/*
 * Implements the npm dist-tag operations of NpmRepoHandler on top of getPackageMetadata, which a
 * subclass supplies. Each tag request loads the package metadata through that method and checks
 * that the response carries an NpmPackageMetadata. It then edits the distTags in memory and writes
 * the whole document back to the repository as a stream. Every write goes through one helper,
 * which checks write permission and keeps the work context in system mode only while writing.
 * Subclasses also get helpers for setting an ETag header and for building a lenient JSON mapper.
 */
package org.jalrenor.repomd.npm.rest.handler;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmPackageMetadataStream;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic class for implementing Npm repository concrete handlers
 */
public abstract class AbstractNpmRepoHandler implements NpmRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(AbstractNpmRepoHandler.class);

    @Override
    public Response getTags(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        log.debug("Handling get tags request for package '{}'.", name);
        Response res = getPackageMetadata(repo, name, context);
        if (isMetadataAvailable(res)) {
            NpmPackageMetadata meta = (NpmPackageMetadata) res.getEntity();
            return Response.ok(meta.distTags).build();
        }
        // On failure, the lookup's status and entity are copied into a new response, so a 404 from
        // the lookup stays a 404 for the client.
        return Response.status(res.getStatus()).entity(res.getEntity()).build();
    }

    @Override
    public Response attachTag(Repo<NpmWorkContext> repo, String name, NpmRequestContext context, String tag) {
        log.debug("Attaching tag {} to package '{}'.", tag, name);
        try {
            // The body is a JSON string literal, so the quoted text "1.2.0" parses to the version
            // 1.2.0. A body that is not a JSON string throws an IOException, which the catch below
            // turns into a 500.
            String version = getObjectMapper().readValue(context.httpRequest.getInputStream(), String.class);
            NpmPackageMetadata npmPackageMetadata = null;
            Response res = getPackageMetadata(repo, name, context);
            if (isMetadataAvailable(res)) {
                npmPackageMetadata = (NpmPackageMetadata) res.getEntity();
                registerTag(npmPackageMetadata, version, tag);
                return handleNpmPackageMetadataUpdate(repo, npmPackageMetadata, PackageUpdateContext.ATTACH);
            } else {
                // Any failed lookup is reported as 404 here, whatever its original status was.
                return Response.status(Response.Status.NOT_FOUND).entity("NpmPackageMetadata retrieval has failed.").build();
            }

        } catch (IOException e) {
            log.error("Error while applying tag to package: " + e.getMessage(), e);
            return Response.serverError().build();
        }
    }

    @Override
    public Response detachTag(Repo<NpmWorkContext> repo, String name, NpmRequestContext context, String tag) {
        log.debug("Detaching tag {} from package '{}'.", tag, name);
        try {
            NpmPackageMetadata npmPackageMetadata = null;
            Response res = getPackageMetadata(repo, name, context);
            if (!isMetadataAvailable(res)) {
                // Unlike attachTag, a failed lookup becomes an IOException, so it reaches the
                // catch below and the client gets 500 rather than 404.
                throw new IOException("NpmPackageMetadata retrieval has failed.");
            }
            npmPackageMetadata = (NpmPackageMetadata) res.getEntity();
            unregisterTag(npmPackageMetadata, tag);
            return handleNpmPackageMetadataUpdate(repo, npmPackageMetadata, PackageUpdateContext.DETACH);
        } catch (IOException e) {
            log.error("Error while detaching tag from package: " + e.getMessage(), e);
            return Response.serverError().build();
        }
    }

    private void registerTag(NpmPackageMetadata npmPackageMetadata, String version,
                             String tag) {
        // A null or empty tag falls back to "latest".
        npmPackageMetadata.distTags.add(Strings.isNullOrEmpty(tag) ? "latest" : tag, version);
    }

    private void unregisterTag(NpmPackageMetadata npmPackageMetadata, String tag) {
        npmPackageMetadata.distTags.getMap().remove(tag);
    }

    private boolean isMetadataAvailable(Response res) {
        // Needs a status below 400 and an NpmPackageMetadata entity. A 304 with no entity, or a
        // 200 carrying another type, both count as unavailable.
        return res.getStatus() < 400 && res.getEntity() != null && res.getEntity() instanceof NpmPackageMetadata;
    }

    private Response handleNpmPackageMetadataUpdate(Repo<NpmWorkContext> repo
            , NpmPackageMetadata packageMetadata, PackageUpdateContext context) {
        NpmWorkContext workContext = repo.getWorkContext();
        String packageMetadataPath = NpmUtils.getPackageMetadataPath(packageMetadata.name);
        // The permission check runs before the work context is switched to system mode. A denied
        // write returns 401 with an npm-style JSON error and leaves the repository unchanged.
        if (!repo.canWrite(packageMetadataPath)) {
            return Response.status(Response.Status.UNAUTHORIZED).type((MediaType.APPLICATION_JSON_TYPE))
                    .entity("{\"error\":\"unauthorized\",\"reason\":\"Name or password is incorrect.\"}")
                    .build();
        }
        log.info("Updating npm package metadata '{}' into repo '{}'", packageMetadataPath, repo.getId());
        workContext.setSystem();
        try {
            repo.write(packageMetadataPath
                    , new NpmPackageMetadataStream(workContext.getExecutorService(), packageMetadata, workContext.sortByPublishDate()));
        } finally {
            // Cleared in finally, so the work context leaves system mode even when the write
            // throws.
            workContext.unsetSystem();
        }
        // Attaching answers 201 with a JSON body; any other update kind answers 200 with no body.
        return (context == PackageUpdateContext.ATTACH
                ? Response.status(Response.Status.CREATED).entity("{\"ok\": \"created new tag\"}").type((MediaType.APPLICATION_JSON_TYPE)).build()
                : Response.status(Response.Status.OK).build());
    }

    /**
     * Sets the ETag to the raw SHA-1 (unquoted), as the If-None-Match check compares it verbatim.
     */
    protected void updateResponseHeaders(String sha1, Response.ResponseBuilder response) {
        // A null or blank hash adds no header.
        if (StringUtils.isNotBlank(sha1)) {
            response.header(HttpHeaders.ETAG, sha1);
        }
    }

    protected ObjectMapper getObjectMapper() {
        // Builds a new mapper on each call, and unknown JSON properties are ignored instead of
        // failing the read.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Selects which success response is built after a metadata write.
     */
    private enum PackageUpdateContext {
        ATTACH, UPDATE, DETACH;
    }

}
