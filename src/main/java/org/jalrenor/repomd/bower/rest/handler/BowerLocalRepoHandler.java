/*
 * Serves Bower client requests from a local repository. It finds artifacts whose "bower.name"
 * property matches the requested package and keys each one by its "bower.version" attribute. The
 * git-style endpoints (fetch, refs, tag and branch download) all build that map through
 * getVersionToArtifactMap and publish its keys as tags. They then either stream the chosen
 * artifact with repo.download or return a 404 built by BowerUtils. packageInfo and search answer
 * with JSON package descriptors, while download finds a tarball by file name alone. The handler
 * keeps no state between calls apart from its logger.
 */
package org.jalrenor.repomd.bower.rest.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.model.GitRefs;
import org.jalrenor.repomd.bower.rest.BowerPackageInfo;
import org.jalrenor.repomd.bower.rest.BowerRequestContext;
import org.jalrenor.repomd.bower.util.BowerUtils;
import org.jalrenor.repomd.bower.util.SemVer;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BowerLocalRepoHandler implements BowerRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(BowerLocalRepoHandler.class);

    @Override
    public Response gitFetchPackage(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo, String version,
                                    BowerRequestContext context) {
        GitRefs gitRefs = new GitRefs();
        // The map holds one artifact per version string. It is empty when no artifact has this
        // name together with a nonblank version, so the package counts as unknown.
        Map<String, Artifact> versionToPkgMap = getVersionToArtifactMap(repo, gitRepo);
        if (versionToPkgMap.isEmpty()) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        // Every version key is added as a tag, so the version-not-found response can list what the
        // client could ask for instead.
        gitRefs.addTags(versionToPkgMap.keySet());
        // maxSatisfying returns the key exactly as stored, prefix included, so the map lookup that
        // follows finds the artifact; e.g. keys "v1.2.0" and "1.3.0" with range ">=1.0.0" yield
        // "1.3.0".
        String foundVersion = SemVer.maxSatisfying(Lists.newArrayList(versionToPkgMap.keySet()), version);
        // A blank result covers both a range that nothing satisfies and a range that fails to
        // parse, since maxSatisfying returns null in both cases.
        if (StringUtils.isBlank(foundVersion)) {
            return BowerUtils.constructVerNotFoundResponse(version, gitRefs.tagsRefsStrings(),
                    gitRefs.branchesRefsStrings());
        }
        String path = versionToPkgMap.get(foundVersion).getPath();
        log.debug("Found bower package for version '{}' from path '{}'", foundVersion, path);
        // The client's If-None-Match value is read from the raw request and set as its own header
        // on the download context.
        String requestIfNoneMatch = context.httpRequest.getHeader(HttpHeaders.IF_NONE_MATCH);
        return repo.download(new DownloadContext(path, context.httpHeaders).header(
                HttpHeaders.IF_NONE_MATCH, requestIfNoneMatch));
    }

    @Override
    public Response gitRefs(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo) {
        Map<String, Artifact> versionToPkgMap = getVersionToArtifactMap(repo, gitRepo);
        GitRefs gitRefs = new GitRefs();
        gitRefs.addTags(versionToPkgMap.keySet());
        // Only tags were added, so this branch is taken when no versioned artifact matched the
        // name.
        if (gitRefs.isEmpty()) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        return Response.ok().entity(gitRefs.constructOriginalRefsStream()).build();
    }

    @Override
    public Response downloadTag(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                                String tagName) {
        Map<String, Artifact> versionToPkgMap = getVersionToArtifactMap(repo, gitRepo);
        // Tag names are looked up as exact version keys, with no prefix stripping or range
        // matching, so "v1.0.0" and "1.0.0" are different tags.
        Artifact artifact = versionToPkgMap.get(tagName);
        if (artifact == null) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        String path = artifact.getPath();
        log.debug("Found bower tag for '{}' from path '{}'", tagName, path);
        return repo.download(new DownloadContext(path, httpHeaders));
    }

    @Override
    public Response downloadBranch(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                                   String branchName) {
        Map<String, Artifact> versionToPkgMap = getVersionToArtifactMap(repo, gitRepo);
        // Branches resolve against the same version map as tags; there is no separate branch
        // index.
        Artifact artifact = versionToPkgMap.get(branchName);
        if (artifact == null) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        String path = artifact.getPath();
        log.debug("Found bower branch for '{}' from path '{}'", branchName, path);
        return repo.download(new DownloadContext(path, httpHeaders));
    }

    @Override
    public Response packageInfo(Repo<BowerWorkContext> repo, String packageName) {
        Map<String, String> searchProperties = Maps.newHashMap();
        searchProperties.put("bower.name", packageName);
        // This is only an existence check: the artifacts themselves are never read, only whether
        // any has this exact bower.name.
        Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
        if ((artifacts == null) || !artifacts.iterator().hasNext()) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        BowerPackageInfo info = new BowerPackageInfo();
        info.name = packageName;
        info.url = BowerUtils.INFO_PREFIX + packageName + "/" + packageName;
        return Response.ok(info).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Searches by exact bower.name and keys each hit by the bower.version attribute read at its
     * path. Artifacts with a blank or missing version are skipped. When two share a version, the
     * later one in iteration order replaces the earlier. A null or empty search result gives an
     * empty map, never null.
     */
    private Map<String, Artifact> getVersionToArtifactMap(Repo<BowerWorkContext> repo, String gitRepo) {
        Map<String, Artifact> versionToPkgMap = Maps.newHashMap();
        Map<String, String> searchProperties = Maps.newHashMap();
        searchProperties.put("bower.name", gitRepo);
        Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
        if ((artifacts == null) || !artifacts.iterator().hasNext()) {
            return versionToPkgMap;
        }
        for (Artifact artifact : artifacts) {
            String artifactVersion = (String) repo.getAttribute(artifact.getPath(), "bower.version");
            if (StringUtils.isNotBlank(artifactVersion)) {
                versionToPkgMap.put(artifactVersion, artifact);
            }
        }
        return versionToPkgMap;
    }

    @Override
    public Response search(Repo<BowerWorkContext> repo, String searchString) {
        Map<String, String> searchProperties = Maps.newHashMap();
        // The term is wrapped in "*" on both sides, e.g. "query" becomes "*query*", rather than
        // being matched exactly as in the other lookups.
        searchProperties.put("bower.name", "*" + searchString + "*");
        Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
        if ((artifacts == null) || !artifacts.iterator().hasNext()) {
            // No hits still returns status 200 with an empty JSON array literal, not a 404, so
            // clients see an empty result list.
            return Response.ok().entity("[]").build();
        }
        Set<BowerPackageInfo> foundPackages = Sets.newHashSet();
        for (Artifact artifact : artifacts) {
            String path = artifact.getPath();
            // The name is read back from each artifact's attribute, so the entries carry real
            // package names rather than the search pattern.
            String name = (String) repo.getAttribute(path, "bower.name");
            if (StringUtils.isNotBlank(name)) {
                BowerPackageInfo info = new BowerPackageInfo();
                info.name = name;
                info.url = BowerUtils.INFO_PREFIX + name + "/" + name;
                foundPackages.add(info);
            }
        }
        return Response.ok(foundPackages).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response download(Repo<BowerWorkContext> repo, String filePath, BowerRequestContext context) {
        log.debug("Handling download tarball request for '{}' ", filePath);
        String fileName = PathUtils.getFileName(filePath);
        // Only the last path segment is searched, with an empty first argument. If several files
        // share that name, the first one returned is served.
        Iterable<Artifact> artifacts = repo.findArtifacts("", fileName);
        if ((artifacts == null) || !artifacts.iterator().hasNext()) {
            // Unlike the other endpoints, this 404 has no body.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String foundFilePath = artifacts.iterator().next().getPath();
        log.debug("Returning the found file path '{}'", foundFilePath);
        return repo.download(new DownloadContext(foundFilePath, context.httpHeaders));
    }
}
