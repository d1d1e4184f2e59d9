package org.talleto.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.jalrenor.repomd.DefaultWorkContext;

/**
 * Server stand-in: the base of every format's work context. System mode nests (a counter on this
 * object, so other threads of the same work see it), each context has its own executor, and all
 * share the server's temp directory.
 */
public class HostWorkContext extends DefaultWorkContext {

    private final Storage storage;
    private final String repoKey;
    private final HostUser user;
    private final AtomicInteger system = new AtomicInteger();
    private final Map<String, Object> params = new ConcurrentHashMap<>();
    private ExecutorService executorService;
    private String baseUrl;

    public HostWorkContext(Storage storage, String repoKey, HostUser user) {
        super(null, null, user, storage.tempDirectory());
        this.storage = storage;
        this.repoKey = repoKey;
        this.user = user;
    }

    @Override
    public void setSystem() {
        system.incrementAndGet();
    }

    @Override
    public void unsetSystem() {
        system.updateAndGet(count -> Math.max(0, count - 1));
    }

    public boolean isSystem() {
        return system.get() > 0;
    }

    public synchronized ExecutorService getExecutorService() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "work-" + repoKey);
                thread.setDaemon(true);
                return thread;
            });
        }
        return executorService;
    }

    public synchronized void shutdownThreadPool() {
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    public Storage getStorage() {
        return storage;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public HostUser getUser() {
        return user;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Object getParam(String name) {
        return params.get(name);
    }

    public void setParam(String name, Object value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }
}
