/*
 * Work context the CocoaPods indexer needs: an index root path for spec copies and a way to store
 * licenses per artifact path.
 */
package org.jalrenor.repomd.cocoapods;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

/**
 * CocoaPods work operations
 */
public interface CocoaPodsWorkContext extends WorkContext {
    ExecutorService getExecutorService();

    String getIndexPath();

    void setLicensesOnPath(String path, List<String> licenses);
}
