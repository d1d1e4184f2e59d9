package org.talleto.common;

/**
 * Stand-in for the server's home: whether this node runs in a cluster, and its properties.
 * The server's start binds one.
 */
public class ArtifactoryHome {

    private static volatile ArtifactoryHome bound;

    private final boolean haConfigured;
    private final HaNodeProperties haNodeProperties;
    private final HomeProperties homeProperties;

    public ArtifactoryHome(boolean haConfigured, HaNodeProperties haNodeProperties, HomeProperties homeProperties) {
        this.haConfigured = haConfigured;
        this.haNodeProperties = haNodeProperties;
        this.homeProperties = homeProperties;
    }

    public static void bind(ArtifactoryHome home) {
        bound = home;
    }

    public static ArtifactoryHome get() {
        ArtifactoryHome home = bound;
        if (home == null) {
            throw new IllegalStateException("No home is bound");
        }
        return home;
    }

    public boolean isHaConfigured() {
        return haConfigured;
    }

    public HaNodeProperties getHaNodeProperties() {
        return haNodeProperties;
    }

    public HomeProperties getArtifactoryProperties() {
        return homeProperties;
    }
}
