/*
 * Gives the npm indexers the base URL, executor, current package name, license attribute key and
 * version-ordering choice.
 */
package org.jalrenor.repomd.npm;

import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

public interface NpmWorkContext extends WorkContext {
    String getBaseUrl();

    public ExecutorService getExecutorService();

    public String packageName();

    public String licenseAttributeKey();

    public void shutdownThreadPool();

    public boolean sortByPublishDate();
}
