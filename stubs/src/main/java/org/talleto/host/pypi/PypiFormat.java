package org.talleto.host.pypi;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.indexer.PypiIndexer;
import org.jalrenor.repomd.pypi.model.PypiArtifact;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;

/**
 * Server stand-in: the PyPI format. After a distribution file is stored, a fresh indexer adds it
 * (attributes and .pypi/simple.html); before a delete the files' pypi.name values are read, and
 * after it a fresh indexer removes them.
 */
public class PypiFormat implements HostFormat {

    @Override
    public String type() {
        return "pypi";
    }

    @Override
    public List<Class<?>> restResources() {
        return List.of(PypiRoot.class);
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new PypiHostContext(storage, repoKey, user);
    }

    private static boolean isDistribution(String path) {
        return !path.startsWith(PypiNaming.INDEX_DIR + "/") && !PypiNaming.isNotSupportedExtension(path);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterStore(RepoView<?> repo, String path) {
        Artifact artifact = repo.artifact(path);
        if (artifact != null && isDistribution(path)) {
            new PypiIndexer().index((Repo) repo, new IndexEvent[]{new IndexEvent.Add(artifact)});
        }
    }

    /**
     * Delete events for the distribution files at or under the path, each with its stored name.
     */
    @Override
    public Object beforeDelete(RepoView<?> repo, String path) {
        List<Artifact> files = new ArrayList<>();
        Artifact single = repo.artifact(path);
        if (single != null) {
            files.add(single);
        } else {
            repo.findArtifacts(path, "*").forEach(files::add);
        }
        List<IndexEvent> events = new ArrayList<>();
        for (Artifact file : files) {
            if (isDistribution(file.getPath())) {
                String name = (String) repo.getAttribute(file.getPath(), PypiNaming.PROP_NAME);
                events.add(new IndexEvent.Delete(new PypiArtifact(file, name)));
            }
        }
        return events;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterDelete(RepoView<?> repo, String path, Object before) {
        List<IndexEvent> events = (List<IndexEvent>) before;
        if (events != null && !events.isEmpty()) {
            new PypiIndexer().index((Repo) repo, events.toArray(new IndexEvent[0]));
        }
    }
}
