/*
 * Serves Puppet module metadata, release lists and file downloads from a local repository.
 * getModules and getReleases read a per-module release index from the repo, page its contents, and
 * return JSON. Both switch the repo's shared work context into system mode around the reads and
 * switch it back on every exit path. getModules also starts an asynchronous reindex when the
 * stored index is older than the reindex period. Downloads first look the file up, then pick the
 * first match the caller can read, and hand it to the repo together with the request headers.
 */
package org.jalrenor.repomd.puppet.rest.handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.puppet.PuppetWorkContext;
import org.jalrenor.repomd.puppet.model.IndexedRelease;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.ReleaseIndex;
import org.jalrenor.repomd.puppet.model.Releases;
import org.jalrenor.repomd.puppet.model.ReleasesToModules;
import org.jalrenor.repomd.puppet.rest.ErrorResponseModel;
import org.jalrenor.repomd.puppet.rest.PuppetRequestContext;
import org.jalrenor.repomd.puppet.util.PaginationUtils;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PuppetLocalRepoHandler extends AbstractPuppetRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(PuppetLocalRepoHandler.class);

    private final Repo<PuppetWorkContext> repo;
    private final PuppetRequestContext requestContext;

    /**
     * Constructor.
     *
     * @param repo           The local repository. Must not be NULL.
     * @param requestContext additional request context
     */
    public PuppetLocalRepoHandler(@Nonnull Repo<PuppetWorkContext> repo, @Nonnull PuppetRequestContext requestContext) {
        this.repo = Objects.requireNonNull(repo, "repo is required");
        this.requestContext = requestContext;
    }

    /**
     * A missing index gives an empty, paged Modules result with status 200. An unparsable index
     * also gives an empty result, because the inner catch falls through to pagination. Any other
     * exception gives a 500 with a JSON message.
     */
    @Override
    public Response getModules(String name, String moduleGroups, int limit, int offset) {
        log.debug("Handling package metadata request for package '{}' " +
                "(module_groups={}, limit={}, offset={})", name, moduleGroups, limit, offset);
        // switch the work context to system mode
        repo.getWorkContext().setSystem();
        String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);

        InputStream stream = null;
        try {
            Artifact artifact = repo.artifact(releasesIndexPath);
            // Returning here still runs the finally block, which undoes setSystem.
            if (artifact == null) {
                Modules modulesResult = PaginationUtils.generateModulesResult(new Modules(), name, moduleGroups, limit, offset);
                return Response.ok(modulesResult, MediaType.APPLICATION_JSON_TYPE).build();
            }

            // A null reindex period on the work context falls back to
            // PuppetUtils.DEFAULT_REINDEX_TIME.
            long reindexPeriod = Optional.ofNullable(repo.getWorkContext().getReindexPeriod())
                    .orElse(PuppetUtils.DEFAULT_REINDEX_TIME);

            // Both sides are in epoch milliseconds. For example, with a period of 3,600,000 and an
            // index last modified two hours ago, lastModified is below now minus one hour, so a
            // reindex starts. This request is still answered from the current, stale index.
            if (artifact.getLastModified() < (System.currentTimeMillis() - reindexPeriod)) {
                // Re-Index in async mode
                log.debug("Triggering reindex for module '{}'", name);
                repo.getWorkContext().triggerAsyncIndexCalc(repo.getId(), name);
            }

            stream = repo.read(releasesIndexPath);
            Modules modules = new Modules();
            try {
                ReleasesToModules releasesToModules = new ReleasesToModules();
                ReleaseIndex releaseIndex = getObjectMapper().readValue(stream, ReleaseIndex.class);
                modules = releasesToModules.convert(releaseIndex);
            } catch (IOException e) {
                log.error("Unable to get puppet metadata for module '{}': {}", name, e.getMessage());
                log.debug("Unable to get puppet metadata for module '{}'", name, e);
            }
            modules = PaginationUtils.generateModulesResult(modules, name, moduleGroups, limit, offset);
            return Response.ok(modules, MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            String msg = "No results found for '" + name + "'.";
            log.error(msg, e);
            ErrorResponseModel errorModel = new ErrorResponseModel(msg);
            return Response.serverError()
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(errorModel)
                    .build();
        } finally {
            // closeQuietly tolerates the null stream left when the method returns before read, and
            // it suppresses close errors so that unsetSystem always runs.
            IOUtils.closeQuietly(stream);
            repo.getWorkContext().unsetSystem();
        }
    }

    /**
     * Pages the index by itself instead of leaving it to PaginationUtils. A missing index gives an
     * empty result with status 200, and a failed read gives an empty page with total 0.
     */
    @Override
    public Response getReleases(String name, String moduleGroups, int limit, int offset) {
        log.debug("Handling package metadata request for package '{}' " +
                "(module_groups={}, limit={}, offset={})", name, moduleGroups, limit, offset);
        // switch the work context to system mode
        repo.getWorkContext().setSystem();
        String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);
        if (!repo.exists(releasesIndexPath)) {
            // The early return happens before the try/finally below, so system mode has to be
            // undone here by hand.
            repo.getWorkContext().unsetSystem();
            Releases releases = PaginationUtils.generateReleasesResult(new Releases(), name, moduleGroups, limit, offset);
            return Response.ok(releases, MediaType.APPLICATION_JSON_TYPE).build();
        }

        Releases releasesResult = new Releases();
        int total = 0;
        try (InputStream stream = repo.read(releasesIndexPath)) {
            ReleaseIndex releaseIndex = getObjectMapper().readValue(stream, ReleaseIndex.class);
            List<Release> releases = releaseIndex.getReleases().stream()
                    .map(IndexedRelease::toRelease)
                    .collect(Collectors.toList());
            // The limit is only adjusted after the index has been parsed. If the read fails, the
            // caller's unadjusted limit is what reaches generateReleasesResult.
            limit = getAdjustedLimit(limit);
            total = releases.size();
            // Min keeps the slice within the list. For example, with 25 releases, offset 20 and
            // limit 10, num is 25 and items 20 to 24 are returned. If the offset is 30, the loop
            // does not run and the page is empty.
            int num = Math.min(offset + limit, releases.size());
            for (int i = offset; i < num; i++) {
                releasesResult.getResults().add(releases.get(i));
            }
        } catch (IOException e) {
            log.error("Unable to get puppet releases metadata for module '{}': {}", name, e.getMessage());
            log.debug("Unable to get puppet releases metadata for module '{}'", name, e);
        } finally {
            repo.getWorkContext().unsetSystem();
        }

        Releases releases = PaginationUtils.generateReleasesResult(releasesResult, name, moduleGroups, limit, offset);
        // The page holds at most limit releases; the total counts the whole index, so next reaches the rest.
        releases.getPagination().setTotal(total);
        return Response.ok(releases, MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Clamps a limit above MAX_PAGINATION_LIMIT down to that maximum and replaces 0 with
     * DEFAULT_PAGINATION_LIMIT. Other values, including the 1 that the resource produces for
     * negatives, pass through unchanged.
     */
    private int getAdjustedLimit(int limit) {
        if (limit > PuppetUtils.MAX_PAGINATION_LIMIT) {
            limit = PuppetUtils.MAX_PAGINATION_LIMIT;
        } else if (limit == 0) {
            limit = PuppetUtils.DEFAULT_PAGINATION_LIMIT;
        }
        return limit;
    }

    @Override
    public Response download(String filename) {
        log.debug("Handling download tarball request for '{}' ", filename);
        try {
            Artifact artifact = findPuppetFile(filename);
            return download(artifact);
        } catch (PuppetNotFoundException e) {
            return e.getResponse();
        } catch (PuppetForbiddenException e) {
            return e.getResponse();
        }
    }

    public Response download(@Nonnull Artifact artifact) {
        // Sends the caller's HTTP headers along with the artifact path so the repo can take the
        // request headers into account when it serves the file.
        return repo.download(new DownloadContext(artifact.getPath(), requestContext.getHttpHeaders()));
    }

    @Nonnull
    public Artifact findPuppetFile(String filename) throws PuppetNotFoundException, PuppetForbiddenException {
        log.debug("Searching for local puppet file '{}' ", filename);

        Iterable<Artifact> artifacts = repo.findArtifacts("", filename);
        if (artifacts == null || !artifacts.iterator().hasNext()) {
            throw new PuppetNotFoundException(filename);
        }
        return StreamSupport.stream(artifacts.spliterator(), false)
                .filter(artifact -> repo.canRead(artifact.getPath()))
                .findFirst()
                .orElseThrow(() -> new PuppetForbiddenException(filename));
    }
}
