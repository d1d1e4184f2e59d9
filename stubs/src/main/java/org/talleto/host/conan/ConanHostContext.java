package org.talleto.host.conan;

import org.jalrenor.repomd.v2.RepoWorkContext;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the conan work context. System mode is the nesting counter of HostWorkContext;
 * the context path is the folder of the index.json an indexer run keeps.
 */
public class ConanHostContext extends HostWorkContext implements RepoWorkContext {

    /** An upload into a revision whose .timestamp is older than this makes it the latest again. */
    static final long OVERRIDE_TIME_MILLIS = 60000L;

    private String contextPath;

    public ConanHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
        setParam("OVERRIDE_TIME_MILLIS_PARAM", OVERRIDE_TIME_MILLIS);
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public void doAsSystem(Runnable runnable) {
        setSystem();
        try {
            runnable.run();
        } finally {
            unsetSystem();
        }
    }
}
