package org.talleto.host.bower;

import org.jalrenor.repomd.bower.BowerWorkContext;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the bower work context. System mode and the executor come from
 * HostWorkContext; the bower code never asks for the executor.
 */
public class BowerHostContext extends HostWorkContext implements BowerWorkContext {

    public BowerHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
    }
}
