/*
 * Holds the state for one unit of work: the repo, a context path, a subject object and a temp
 * directory, all fixed at construction, plus a mutable string-keyed map. Here setSystem and
 * unsetSystem do nothing.
 */
package org.jalrenor.repomd;

import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Map;

public class DefaultWorkContext implements WorkContext {

    final Repo repo;
    final String contextPath;
    final Object subject;
    /**
     * Each instance gets its own empty HashMap. getContextMap returns the map itself, so a put by
     * any holder of this context is seen by all the others.
     */
    final Map<String, Object> contextMap = Maps.newHashMap();
    final Path tempDirectory;

    public DefaultWorkContext(Repo repo, String contextPath, Object subject, Path tempDirectory) {
        this.repo = repo;
        this.contextPath = contextPath;
        this.subject = subject;
        this.tempDirectory = tempDirectory;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public Object getSubject() {
        return subject;
    }

    @Override
    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    @Override
    public Path getTempDirectory() {
        return tempDirectory;
    }

    @Override
    public void setSystem() { /* Does nothing by default */ }

    @Override
    public void unsetSystem() { /* Does nothing by default */ }

    @Override
    public Repo getRepo() {
        return repo;
    }
}
