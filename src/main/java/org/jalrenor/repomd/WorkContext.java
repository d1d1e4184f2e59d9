/*
 * Per-operation context that exposes the repo, a path, a subject, a shared map and a temp
 * directory, and declares a setSystem/unsetSystem pair of hooks.
 */
package org.jalrenor.repomd;

import java.nio.file.Path;
import java.util.Map;

public interface WorkContext {

    String getContextPath();

    Repo getRepo();

    Object getSubject();

    Map<String, Object> getContextMap();

    Path getTempDirectory();

    void setSystem();

    void unsetSystem();
}
