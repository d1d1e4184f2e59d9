package org.talleto.api.context;

import java.util.Map;

import org.talleto.version.VersionProvider;

/**
 * Stand-in for the server's application context type; the host's Spring context implements it.
 */
public interface ArtifactoryContext {

    <T> T beanForType(Class<T> type);

    <T> Map<String, T> beansForType(Class<T> type);

    ConfigPaths getConfigPaths();

    VersionProvider getVersionProvider();

    String getServerId();

    boolean isOffline();

    void setOffline();
}
