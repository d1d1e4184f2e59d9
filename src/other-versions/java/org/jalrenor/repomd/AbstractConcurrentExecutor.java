package org.jalrenor.repomd;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class providing a thread pool of configurable size with finalize method to ensure proper cleanup of threads
 * even if the user fails to explicitly close the plugin.
 *
 */
public abstract class AbstractConcurrentExecutor implements Closeable {


    private int concurrencyLevel;
    private volatile boolean closed = false;
    private volatile ExecutorService executorService;

    private static final Logger log = LoggerFactory.getLogger(AbstractConcurrentExecutor.class);
    // Keeps one processor free, but never drops below a single worker thread
    private static final int DEFAULT_CONCURRENCY_LEVEL = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

    /**
     * The level goes straight to newFixedThreadPool, so it must be at least 1 or the first
     * getThreadPool call throws IllegalArgumentException.
     */
    public AbstractConcurrentExecutor(int concurrencyLevel) {
        this.concurrencyLevel = concurrencyLevel;
    }

    public AbstractConcurrentExecutor() {
        this.concurrencyLevel = DEFAULT_CONCURRENCY_LEVEL;
    }

    public AbstractConcurrentExecutor(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Starts the fixed pool on first use. The second null check under the lock keeps two racing
     * callers from each building a pool. A pool passed to the constructor is returned as is.
     */
    protected ExecutorService getThreadPool() {
        if (executorService == null) {
            synchronized (this) {
                if (executorService == null)
                    executorService = Executors.newFixedThreadPool(concurrencyLevel);
            }
        }
        return executorService;
    }


    @Override
    public void close() throws IOException {
        // Set before shutdown so finalize does not close again. Closing an executor that never ran
        // any work still builds a pool and then shuts it down.
        closed = true;
        if (!getThreadPool().isShutdown()) {
            try {
                getThreadPool().shutdown();
            } catch (SecurityException e) {
                // Ignore.
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (!closed) {
            log.debug("AbstractConcurrentExecutor was not properly finalized, performing implicit cleanup");
            close();
        }
    }
}
