package org.talleto.host.docker;

import org.jalrenor.repomd.docker.DockerWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.host.HostUser;
import org.talleto.host.HostWorkContext;
import org.talleto.host.Storage;

/**
 * Server stand-in: the docker work context. The executor comes from HostWorkContext; cleanup is
 * never called by the registry code.
 */
public class DockerHostContext extends HostWorkContext implements DockerWorkContext {

    private static final Logger log = LoggerFactory.getLogger(DockerHostContext.class);

    public DockerHostContext(Storage storage, String repoKey, HostUser user) {
        super(storage, repoKey, user);
    }

    @Override
    public void cleanup(String namespace, String repoName) {
    }

    /**
     * Called as (repository key, "namespace/name", tag).
     */
    @Override
    public void onTagPushedSuccessfully(String repoKey, String repository, String tag) {
        log.info("Docker tag '{}:{}' pushed to '{}'", repository, tag, repoKey);
    }
}
