/*
 * Serves PyPI simple indexes from a local repository. The repo-wide index is read from a fixed
 * path after a read-permission check, and an empty index is used when that file is absent.
 * Per-distribution and per-release indexes are built instead from an artifact search on the
 * normalized name (and version) properties. The matches are handed to an index builder with a
 * relative packages prefix.
 */
package org.jalrenor.repomd.pypi.indexer.local;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.PypiAuthorizationException;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.indexer.PypiIndexReader;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.jalrenor.repomd.pypi.model.PypiArtifact;
import org.jalrenor.repomd.pypi.rest.PypiIndexBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiLocalIndexProvider extends PypiIndexProvider {
    private static final Logger log = LoggerFactory.getLogger(PypiLocalIndexProvider.class);

    @Override
    @Nullable
    public PypiSimpleIndex getRepoIndex(Repo repo) throws IOException {
        // A denied read comes back as null rather than an exception, while a missing index file
        // still yields a non-null empty index.
        try {
            return PypiIndexReader.read(getRepoIndexStream(repo));
        } catch (PypiAuthorizationException e) {
            return null;
        }
    }

    public InputStream getRepoIndexStream(Repo repo) throws PypiAuthorizationException {
        InputStream stream;
        String path = PypiNaming.SIMPLE_INDEX;

        // Permission is checked before existence, so an unreadable repo throws even when the index
        // file is absent.
        if (!repo.canRead(path)) {
            String message = String.format("Could not read simple PyPi index from repo '%s'", repo.getId());
            log.warn(message);
            throw new PypiAuthorizationException(message);

        } else if (!repo.exists(path)) { //TODO: exists returns false if auth fails?
            log.warn(String.format("Could not find a simple PyPi index from repo '%s' - returning an empty index",
                    repo.getId()));

            // return a minimal empty index
            stream = new StringInputStream(new PypiSimpleIndex(Sets.newTreeSet()).toString());

        } else {
            stream = repo.read(path);
        }

        return stream;
    }

    @Override
    @Nullable
    public PypiSimpleIndex getDistribution(Repo repo, String name) {
        Map<String, String> searchProperties = Maps.newHashMap();
        // Only the normalized name is searched, so the lookup matches the stored normalized
        // property rather than the caller's spelling.
        searchProperties.put(PypiNaming.PROP_NORMALIZED_NAME, PypiNaming.normalizeName(name));
        return getPackagesIndex(repo, searchProperties, "../../packages");
    }

    @Override
    @Nullable
    public PypiSimpleIndex getRelease(Repo repo, String name, String version) {
        Map<String, String> searchProperties = Maps.newHashMap();
        searchProperties.put(PypiNaming.PROP_NORMALIZED_NAME, PypiNaming.normalizeName(name));
        // The version is matched exactly as given, with no normalization.
        searchProperties.put(PypiNaming.PROP_VERSION, version);
        return getPackagesIndex(repo, searchProperties, "../../packages");
    }

    private static PypiSimpleIndex getPackagesIndex(Repo repo, Map<String, String> properties, String prefix) {
        log.debug("Searching {} for artifacts with properties: {}", repo.getId(), properties);
        Iterable<Artifact> artifacts = repo.findArtifacts(properties);

        // Guava's transform is a lazy view, so the conversion runs when the view is iterated,
        // including the hasNext check below.
        Iterable<PypiArtifact> pypiArtifacts = Iterables.transform(artifacts, new ToPypiArtifactFunction());

        // Emptiness is tested with hasNext, which needs only the first match instead of the whole
        // search result.
        if (pypiArtifacts != null && pypiArtifacts.iterator().hasNext()) {
            //we have got something to return as an index
            log.debug("Found artifacts in {}, building index with prefix {}", repo.getId(), prefix);
            return new PypiIndexBuilder(prefix).build(pypiArtifacts);
        } else {
            //we have got nothing, return null
            log.debug("No artifacts found {}, returning null", repo.getId());
            // An empty search result gives null here.
            return null;
        }
    }
}
