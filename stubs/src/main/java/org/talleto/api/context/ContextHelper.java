package org.talleto.api.context;

/**
 * Stand-in for the server's static holder of its context.
 */
public class ContextHelper {

    private static volatile ArtifactoryContext context;

    private ContextHelper() {
    }

    public static ArtifactoryContext get() {
        return context;
    }

    public static void set(ArtifactoryContext context) {
        ContextHelper.context = context;
    }
}
