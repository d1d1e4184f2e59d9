package org.talleto.host.pypi;

import org.jalrenor.repomd.pypi.PypiWorkContext;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the PyPI work context. System mode and the executor (fresh per context, shut
 * down after the request) come from HostWorkContext.
 */
public class PypiHostContext extends HostWorkContext implements PypiWorkContext {

    public PypiHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
    }
}
