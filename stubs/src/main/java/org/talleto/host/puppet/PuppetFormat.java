package org.talleto.host.puppet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.puppet.PuppetMetadataExtractor;
import org.jalrenor.repomd.puppet.PuppetPackageMetadataIndexer;
import org.jalrenor.repomd.puppet.model.ModuleMetadata;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.host.HostFormat;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.RepoView;
import org.talleto.host.Storage;

/**
 * Server stand-in: the Puppet format. After a module tarball is stored: the extractor (attributes),
 * then the indexer for its module (.puppet/&lt;module&gt;/releases.json). After a delete: the
 * indexer for each module that lost a tarball. Each index run has its own context.
 */
public class PuppetFormat implements HostFormat {

    private static final Logger log = LoggerFactory.getLogger(PuppetFormat.class);

    private static final ExecutorService REINDEX = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "puppet-reindex");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    @Override
    public String type() {
        return "puppet";
    }

    @Override
    public List<Class<?>> restResources() {
        return List.of(PuppetRoot.class);
    }

    @Override
    public HostWorkContext newContext(Storage storage, String repoKey, HostUser user) {
        return new PuppetHostContext(storage, repoKey, user);
    }

    private static boolean isModule(String path) {
        return path.endsWith(".tar.gz") && !path.startsWith(PuppetUtils.CACHE_DIR + "/");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void index(Storage storage, String repoKey, HostUser user, String moduleName) {
        PuppetHostContext context = new PuppetHostContext(storage, repoKey, user);
        context.setPackageName(moduleName);
        new PuppetPackageMetadataIndexer().index((Repo) storage.repo(context), new IndexEvent[0]);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterStore(RepoView<?> repo, String path) {
        Artifact artifact = repo.artifact(path);
        if (artifact == null || !isModule(path)) {
            return;
        }
        ModuleMetadata md;
        try {
            md = new PuppetMetadataExtractor().extract((Repo) repo, artifact);
        } catch (RuntimeException e) {
            log.warn("No puppet metadata in {}/{}: {}", repo.getId(), path, e.getMessage());
            return;
        }
        index(repo.storage(), repo.getId(), repo.user(), md.getName());
    }

    /**
     * The modules (puppet.name) of the tarballs at or under the path.
     */
    @Override
    public Object beforeDelete(RepoView<?> repo, String path) {
        List<Artifact> files = new ArrayList<>();
        Artifact single = repo.artifact(path);
        if (single != null) {
            files.add(single);
        } else {
            repo.findArtifacts(path, "*.tar.gz").forEach(files::add);
        }
        Set<String> modules = new LinkedHashSet<>();
        for (Artifact file : files) {
            String name = (String) repo.getAttribute(file.getPath(), PuppetUtils.PROP_NAME);
            if (isModule(file.getPath()) && StringUtils.isNotBlank(name)) {
                modules.add(name);
            }
        }
        return modules;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterDelete(RepoView<?> repo, String path, Object before) {
        for (String module : (Set<String>) before) {
            index(repo.storage(), repo.getId(), repo.user(), module);
        }
    }

    /**
     * Reindexes the module later on the format's thread, under the repository's lock; a module
     * already waiting is not queued twice.
     */
    static void reindexLater(Storage storage, String repoKey, String moduleName) {
        String key = repoKey + "/" + moduleName;
        if (!PENDING.add(key)) {
            return;
        }
        REINDEX.submit(() -> {
            PENDING.remove(key);
            try {
                RepoView<?> view = storage.repo(repoKey, HostUser.ANONYMOUS);
                view.locked(() -> {
                    index(storage, repoKey, HostUser.ANONYMOUS, moduleName);
                    return null;
                });
            } catch (RuntimeException e) {
                log.warn("Reindex of puppet module {} in {} failed: {}", moduleName, repoKey, e.getMessage());
            }
        });
    }
}
