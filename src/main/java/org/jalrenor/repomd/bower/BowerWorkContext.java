/*
 * Bower work context that also supplies an ExecutorService.
 */
package org.jalrenor.repomd.bower;

import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

public interface BowerWorkContext extends WorkContext {
    ExecutorService getExecutorService();
}
