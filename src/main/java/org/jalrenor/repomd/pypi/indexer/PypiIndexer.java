/*
 * Keeps the repo's simple index page in step with added and deleted distribution files. For each
 * batch of events it switches the work context to system mode and loads the current page into a
 * sorted set of entries. It then applies each Add or Delete event to that set, and finally writes
 * the set back or removes the page when the set is empty. Add events also extract metadata from
 * the file and store the name, normalized name, version and summary as attributes on its path.
 * Delete events use the stored name to check whether other files of the same distribution remain.
 */
package org.jalrenor.repomd.pypi.indexer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.pypi.PypiMetadataExtractor;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.PypiWorkContext;
import org.jalrenor.repomd.pypi.model.PypiArtifact;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer implementation of PyPI
 *
 */
public class PypiIndexer implements RepoMetadataIndexer<PypiWorkContext, IndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(PypiIndexer.class);

    /**
     * The entry set is shared by the steps of one batch; readExistingIndex replaces it only when
     * the index file exists.
     */
    private SortedSet<PypiIndexEntry> existingIndex = Sets.newTreeSet();

    public void index(Repo<PypiWorkContext> repo, @Nullable IndexEvent[] indexEvents) {
        // unsetSystem sits in finally so the context leaves system mode even when indexing fails;
        // errors are logged, not rethrown.
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
            if (indexEvents != null) {
                log.info("Indexing of {} events in {} finished.", indexEvents.length, repo.getId());
            }
        } catch (Exception e) {
            log.error("Error during PyPi indexing for " + repo.getId() + ": " + e.getMessage(), e);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<PypiWorkContext> repo, IndexEvent[] indexEvents) throws IOException {
        if (indexEvents == null) {
            return;
        }
        readExistingIndex(repo);
        for (IndexEvent event : indexEvents) {
            if (event instanceof IndexEvent.Add) {
                addPypiArtifact(repo, event.getArtifact());
            } else if (event instanceof IndexEvent.Delete) {
                deletePypiArtifact(repo, event.getArtifact());
            } else {
                log.warn("Unhandled event for {}", event.getArtifact().getPath());
            }
        }
        write(repo);
    }

    private void readExistingIndex(Repo<PypiWorkContext> repo) throws IOException {
        InputStream stream = null;
        try {
            if (repo.exists(PypiNaming.SIMPLE_INDEX)) {
                stream = repo.read(PypiNaming.SIMPLE_INDEX);
                PypiSimpleIndex index = PypiIndexReader.read(stream);
                // The reader builds a TreeSet, so entries added or removed later keep name order.
                existingIndex = index.getEntries();
            }
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    private void addPypiArtifact(Repo<PypiWorkContext> repo, Artifact artifact) {
        PypiMetadataExtractor pypiMetadataExtractor = new PypiMetadataExtractor();
        PypiMetadata metadata = pypiMetadataExtractor.extract(repo, artifact);

        String pypiName;
        if (metadata != null) {
            log.info("Indexing PyPI artifact {}", artifact.getPath());
            pypiName = metadata.name;
            // The stored name lets a later Add whose extraction fails, and a later Delete, still
            // find the distribution.
            repo.setAttribute(artifact.getPath(), PypiNaming.PROP_NAME, pypiName);
            repo.setAttribute(artifact.getPath(), PypiNaming.PROP_NORMALIZED_NAME, PypiNaming.normalizeName(pypiName));
            repo.setAttribute(artifact.getPath(), PypiNaming.PROP_VERSION, metadata.version);
            repo.setAttribute(artifact.getPath(), PypiNaming.PROP_SUMMARY, metadata.summary);
        } else {
            // Could not extract, but maybe the name was stored before
            pypiName = (String) repo.getAttribute(artifact.getPath(), PypiNaming.PROP_NAME);
            if (StringUtils.isBlank(pypiName)) {
                log.debug("Cannot extract PyPI metadata from {}, nothing to do", artifact.getPath());
                return;
            }
        }
        // The link is "/" plus the raw name, so "Demo.Pkg" gives "/Demo.Pkg". A name already in
        // the set is left as it is, since the set compares by name.
        addPypiArtifactToIndex(pypiName);
    }

    private void addPypiArtifactToIndex(String pypiName) {
        PypiIndexEntry indexEntry = new PypiIndexEntry(pypiName, "/" + pypiName);
        existingIndex.add(indexEntry);
    }

    private void deletePypiArtifact(Repo<PypiWorkContext> repo, Artifact artifact) throws IOException {
        Map<String, String> searchProperties = Maps.newHashMap();
        // The search uses the raw name as stored under PROP_NAME, not the normalized one.
        String distributionName = getDistributionNameFromArtifact(artifact);
        searchProperties.put(PypiNaming.PROP_NAME, distributionName);
        Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
        // The deleted file itself may come back from the search and is skipped by comparing paths;
        // any other match keeps the entry.
        for (Artifact sameDistribution : artifacts) {
            if (!artifact.getPath().equals(sameDistribution.getPath())) {
                log.debug("There are other artifacts for distribution {}, no need to update index", distributionName);
                return;
            }
        }
        log.info("Removing distribution '{}' from PyPI index of repo {}", distributionName, repo.getId());
        // The link does not matter for removal because entries compare by name only.
        PypiIndexEntry indexEntry = new PypiIndexEntry(distributionName, "");
        existingIndex.remove(indexEntry);
    }

    private String getDistributionNameFromArtifact(Artifact artifact) {
        if (artifact instanceof PypiArtifact) {
            PypiArtifact pypiArtifact = (PypiArtifact) artifact;
            if (StringUtils.isNotBlank(pypiArtifact.getName())) {
                log.trace("Artifact {} have a name saved in it, returning that name: {}", artifact.getPath(),
                        pypiArtifact.getName());
                return pypiArtifact.getName();
            }
        }
        log.warn("Could not find name of {}, it will be deduced from the file name.", artifact.getPath());
        // Falls back to parsing the file name, so "foo-1.0.tar.gz" gives "foo".
        return PypiNaming.getPackageName(PathUtils.getFileName(artifact.getPath()));
    }

    private void write(Repo<PypiWorkContext> repo) {
        // The page content comes from PypiIndexStream, which is given the entry set and the work
        // context's executor service.
        if (existingIndex != null && !existingIndex.isEmpty()) {
            log.info("Writing PyPI index for repo '{}' (at {})", repo.getId(), PypiNaming.SIMPLE_INDEX);
            repo.write(PypiNaming.SIMPLE_INDEX,
                    new PypiIndexStream(repo.getWorkContext().getExecutorService(), existingIndex));
        } else {
            // If there's an index file, delete it
            if (repo.exists(PypiNaming.SIMPLE_INDEX)) {
                log.info("Removing stale PyPi index for repo '{}' (at {})", repo.getId(), PypiNaming.SIMPLE_INDEX);
                repo.delete(PypiNaming.SIMPLE_INDEX);
            }
        }
    }
}
