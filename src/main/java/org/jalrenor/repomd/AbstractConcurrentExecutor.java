/*
 * Gives subclasses a fixed thread pool through getThreadPool, either passed in or created on first
 * request with the configured or processor-derived size. Close marks the object closed and shuts
 * the pool down, and finalize calls close if that never happened.
 */
package org.jalrenor.repomd;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConcurrentExecutor implements Closeable {
    private int concurrencyLevel;
    private volatile boolean closed = false;
    private volatile ExecutorService executorService;
    private static final Logger log = LoggerFactory.getLogger(
            AbstractConcurrentExecutor.class);


    private static final int MIN_NUM_OF_THREADS = 2;

    /**
     * Computed once when the class loads, from the processor count at that time.
     */
    private static final int DEFAULT_CONCURRENCY_LEVEL = getThreadsForPool();

    public AbstractConcurrentExecutor(int concurrencyLevel) {
        this.concurrencyLevel = concurrencyLevel;
    }

    public AbstractConcurrentExecutor() {
        this.concurrencyLevel = DEFAULT_CONCURRENCY_LEVEL;
    }

    public AbstractConcurrentExecutor(ExecutorService executorService) {
        this.executorService = executorService;
    }

    protected ExecutorService getThreadPool() {
        // Double-checked locking: the volatile field makes a pool built inside the lock visible to
        // other threads, and the inner check stops two racing callers from each creating one.
        if (executorService == null) {
            synchronized (this) {
                if (executorService == null) {
                    executorService = Executors.newFixedThreadPool(concurrencyLevel);
                }
            }
        }
        return executorService;
    }

    @Override
    public void close() throws IOException {
        // Set first so that finalize later skips a second close.
        closed = true;
        if (!getThreadPool().isShutdown()) {
            // Shutdown may throw SecurityException, which is swallowed so close never fails on it.
            try {
                getThreadPool().shutdown();
            } catch (SecurityException ignored) {
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (!closed) {
            log.debug(
                    "AbstractConcurrentExecutor was not properly finalized, " + "performing implicit cleanup");
            close();
        }
    }

    // Leaves one core free, but never goes below the minimum pool size
    private static int getThreadsForPool() {
        int coresCount = Runtime.getRuntime().availableProcessors();
        // With 8 processors this gives 7, and with 2 or 1 it gives 2.
        return coresCount > MIN_NUM_OF_THREADS ? (coresCount - 1)
                : MIN_NUM_OF_THREADS;
    }
}
