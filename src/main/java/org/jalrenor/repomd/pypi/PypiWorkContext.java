package org.jalrenor.repomd.pypi;

import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

/**
 * A repository work context specification for PyPi
 *
 */
public interface PypiWorkContext extends WorkContext {
    /**
     * Executor handed to PypiIndexStream when the index is written.
     */
    ExecutorService getExecutorService();
}
