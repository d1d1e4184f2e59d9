/*
 * Supplies the tarball base URL, the executor for JSON streams, and the package being indexed.
 */
package org.jalrenor.repomd.npm;

import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

public interface NpmWorkContext extends WorkContext {
    String getBaseUrl();

    ExecutorService getExecutorService();

    String packageName();
}
