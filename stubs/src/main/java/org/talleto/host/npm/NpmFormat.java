package org.talleto.host.npm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmIndexEvent;
import org.jalrenor.repomd.npm.NpmMetadataExtractor;
import org.jalrenor.repomd.npm.NpmPackageMetadataIndexer;
import org.jalrenor.repomd.npm.NpmRepoMetadataIndexer;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;

/**
 * Server stand-in: the npm format. After a tarball is stored: the extractor, then the package
 * indexer for its name, then the repository indexer. After a delete: the package indexer with
 * Delete events for every tarball that went, per package name, then the repository indexer.
 * Each index run has its own context.
 */
public class NpmFormat implements HostFormat {

    @Override
    public String type() {
        return "npm";
    }

    @Override
    public List<Class<?>> restResources() {
        return List.of(NpmRoot.class);
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new NpmHostContext(storage, repoKey, user);
    }

    private static boolean isTarball(String path) {
        return path.endsWith(".tgz") && !path.startsWith(NpmUtils.CACHE_DIR + "/");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RepoView<NpmHostContext> indexView(RepoView<?> repo, String packageName) {
        NpmHostContext context = new NpmHostContext(repo.storage(), repo.getId(), repo.user());
        context.setBaseUrl(((HostWorkContext) repo.getWorkContext()).getBaseUrl());
        context.setPackageName(packageName);
        return repo.storage().repo(context);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterStore(RepoView<?> repo, String path) {
        Artifact artifact = repo.artifact(path);
        if (artifact == null || !isTarball(path)) {
            return;
        }
        RepoView<NpmHostContext> view = indexView(repo, null);
        try {
            NpmMetadata md = new NpmMetadataExtractor().extract((Repo) view, artifact);
            if (NpmUtils.isNameAndVersionValid(md)) {
                view.getWorkContext().setPackageName(md.name);
                new NpmPackageMetadataIndexer().index((Repo) view,
                        new NpmIndexEvent[]{new NpmIndexEvent.Add(artifact, md.name, md.version)});
            }
            new NpmRepoMetadataIndexer().index((Repo) view, null);
        } finally {
            view.getWorkContext().shutdownThreadPool();
        }
    }

    /**
     * The tarballs under the path with their npm.name and npm.version, by name.
     */
    @Override
    public Object beforeDelete(RepoView<?> repo, String path) {
        List<Artifact> tarballs = new ArrayList<>();
        Artifact single = repo.artifact(path);
        if (single != null) {
            tarballs.add(single);
        } else {
            repo.findArtifacts(path, "*.tgz").forEach(tarballs::add);
        }
        Map<String, List<NpmIndexEvent>> events = new LinkedHashMap<>();
        for (Artifact tarball : tarballs) {
            if (isTarball(tarball.getPath())) {
                String name = (String) repo.getAttribute(tarball.getPath(), NpmUtils.PROP_NAME);
                String version = (String) repo.getAttribute(tarball.getPath(), NpmUtils.PROP_VERSION);
                if (StringUtils.isNotBlank(name)) {
                    events.computeIfAbsent(name, key -> new ArrayList<>())
                            .add(new NpmIndexEvent.Delete(tarball, name, version));
                }
            }
        }
        return events;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterDelete(RepoView<?> repo, String path, Object before) {
        Map<String, List<NpmIndexEvent>> events = (Map<String, List<NpmIndexEvent>>) before;
        if (events == null || events.isEmpty()) {
            return;
        }
        RepoView<NpmHostContext> view = indexView(repo, null);
        try {
            for (Map.Entry<String, List<NpmIndexEvent>> entry : events.entrySet()) {
                view.getWorkContext().setPackageName(entry.getKey());
                new NpmPackageMetadataIndexer().index((Repo) view, entry.getValue().toArray(new NpmIndexEvent[0]));
            }
            new NpmRepoMetadataIndexer().index((Repo) view, null);
        } finally {
            view.getWorkContext().shutdownThreadPool();
        }
    }
}
