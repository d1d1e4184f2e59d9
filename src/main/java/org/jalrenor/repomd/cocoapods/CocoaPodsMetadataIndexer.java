/*
 * For each add event the pod's metadata is extracted, and a valid result is stored in two places.
 * Name, version and git attributes plus licenses go on the artifact path, and a spec copy goes
 * under the work context's index path. The work context is put into system mode around the whole
 * loop. Failures are caught per artifact, so one bad pod does not stop the others.
 */
package org.jalrenor.repomd.cocoapods;

import static org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants.JSON_SPEC_SUFFIX;
import static org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants.PODS_GIT_ORG_PROP;
import static org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants.PODS_GIT_REPO_PROP;
import static org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants.PODS_GIT_VER_PROP;
import static org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants.PODS_NAME_PROP;
import static org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants.PODS_VERSION_PROP;
import static org.jalrenor.repomd.cocoapods.util.CocoaPodsConstants.SPEC_SUFFIX;

import com.google.common.base.Joiner;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;
import org.jalrenor.repomd.cocoapods.util.CocoaPodsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexing metadata from a package.
 */
public class CocoaPodsMetadataIndexer implements RepoMetadataIndexer<CocoaPodsWorkContext, IndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsMetadataIndexer.class);

    public void index(Repo<CocoaPodsWorkContext> repo, @Nullable IndexEvent[] indexEvents) {
        // A null event array is a no-op and never touches system mode.
        if (indexEvents == null) {
            log.debug("Skipping CocoaPods metadata indexing, events list is null");
            return;
        }

        // One extractor serves every event; it keeps no per-call state.
        CocoaPodsMetadataExtractor extractor = new CocoaPodsMetadataExtractor();
        repo.getWorkContext().setSystem();
        for (IndexEvent indexEvent : indexEvents) {
            if (!(indexEvent instanceof IndexEvent.Add)) {
                continue;
            }
            Artifact artifact = indexEvent.getArtifact();
            String path = artifact.getPath();
            try {
                PodspecMetadata spec = extractor.extract(repo, artifact);
                // Attributes are written before the index entry, so they stay in place even when
                // writeIndexEntry rejects the name or version.
                if (spec.isValid()) {
                    log.debug("Indexing CocoaPods metadata for repo '{}' on path '{}'", repo.getId(), path);
                    writeAttributes(repo, path, spec);
                    writeIndexEntry(repo, spec);
                }
            } catch (IndexOutOfBoundsException obe) {
                // Index-out-of-bounds failures are logged at debug level only; every other
                // exception is logged at error level with its stack trace.
                log.debug("Error during CocoaPods package metadata extraction for pod " + path + ": " + obe.getMessage(), obe);
            } catch (Exception e) {
                log.error("Error during CocoaPods package metadata extraction for pod " + path + ": " + e.getMessage(), e);
            }
        }

        // Exceptions are caught per event inside the loop, so they do not skip this call.
        repo.getWorkContext().unsetSystem();
    }

    /**
     * Blank name, version or git fields are skipped rather than stored as empty attributes;
     * licenses are passed on as they are.
     */
    public void writeAttributes(Repo<CocoaPodsWorkContext> repo, String path, PodspecMetadata spec) {

        log.debug("Writing metadata attributes on pod {}:{} path: {}", new Object[]{spec.name, spec.version, path});
        if (StringUtils.isNotBlank(spec.name)) {
            repo.setAttribute(path, PODS_NAME_PROP, spec.name);
        }
        if (StringUtils.isNotBlank(spec.version)) {
            repo.setAttribute(path, PODS_VERSION_PROP, spec.version);
        }
        if (StringUtils.isNotBlank(spec.gitOrg)) {
            repo.setAttribute(path, PODS_GIT_ORG_PROP, spec.gitOrg);
        }
        if (StringUtils.isNotBlank(spec.gitRepo)) {
            repo.setAttribute(path, PODS_GIT_REPO_PROP, spec.gitRepo);
        }
        if (StringUtils.isNotBlank(spec.gitTagOrBranch)) {
            repo.setAttribute(path, PODS_GIT_VER_PROP, spec.gitTagOrBranch);
        }

        repo.getWorkContext().setLicensesOnPath(path, spec.resolvedLicenses);
    }

    private void writeIndexEntry(Repo<CocoaPodsWorkContext> repo, PodspecMetadata spec) throws IOException {
        // Name and version become directory levels, so each must be one plain path segment;
        // otherwise the entry is refused with an IOException, which the index loop logs.
        if (!isPathSegment(spec.name) || !isPathSegment(spec.version)) {
            throw new IOException("Invalid pod name or version for index entry: " + spec.name + ":" + spec.version);
        }
        // For index path specs, name Foo and version 1.0 this gives specs/Foo/1.0/Foo, to which a
        // suffix is appended below.
        String indexPath = Joiner.on("/").join(repo.getWorkContext().getIndexPath(), spec.name, spec.version, spec.name);
        if (spec.isJson()) {
            writeJsonIndexEntry(repo, spec, indexPath);
        } else {
            writePodspecIndexEntry(repo, spec, indexPath);
        }
    }

    private void writePodspecIndexEntry(Repo<CocoaPodsWorkContext> repo, PodspecMetadata spec, String indexPath) {
        indexPath += SPEC_SUFFIX;
        log.debug("Writing index entry for pod {}:{} to path {}", new Object[]{spec.name, spec.version, indexPath});
        // The Ruby spec is written as the exact text read from the archive.
        repo.write(indexPath, new StringInputStream(spec.podspecContent));
    }

    private void writeJsonIndexEntry(Repo<CocoaPodsWorkContext> repo, PodspecMetadata spec, String indexPath) throws IOException {
        indexPath += JSON_SPEC_SUFFIX;
        log.debug("Writing index entry for pod {}:{} to path {}", new Object[]{spec.name, spec.version, indexPath});
        // A JSON entry is serialized again from the bound object, pretty-printed and with null
        // fields left out by the mapper, rather than copied from the archive.
        repo.write(indexPath, new StringInputStream(CocoaPodsUtils.getObjectMapper().writer().withDefaultPrettyPrinter().writeValueAsString(spec)));
    }

    private void refreshLastUpdated(Repo<CocoaPodsWorkContext> repo) {
    }

    /**
     * For example 1.0 passes, while null, empty, ., .., a/b and a\b fail.
     */
    private static boolean isPathSegment(String segment) {
        return StringUtils.isNotEmpty(segment) && !".".equals(segment) && !"..".equals(segment)
                && segment.indexOf('/') < 0 && segment.indexOf('\\') < 0;
    }

}
