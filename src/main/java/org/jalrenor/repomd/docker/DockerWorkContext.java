/*
 * Adds to the general work context an executor, a repository cleanup hook and a tag-push callback,
 * each keyed by namespace and repository name.
 */
package org.jalrenor.repomd.docker;

import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;

public interface DockerWorkContext extends WorkContext {

    String DOCKER_USER_AGENT_PATTERN_PROP = "docker.user-agent.pattern";

    ExecutorService getExecutorService();

    void cleanup(String namespace, String repoName);

    void onTagPushedSuccessfully(String namespace, String repoName, String tag);
}
