/*
 * Shared Bower property keys and static helpers that recognise package archives by file extension
 * and build JAX-RS 404 responses for a missing version or package.
 */
package org.jalrenor.repomd.bower.util;

import javax.ws.rs.core.Response;

public abstract class BowerUtils {
    public static final String INFO_PREFIX = "art://";
    public static final String PROP_NAME = "bower.name";
    public static final String PROP_VERSION = "bower.version";
    public static final String PROP_PKG = "bower.pkg";

    public static boolean isBowerFile(String filePath) {
        // The suffix match is case-sensitive, so "pkg.TGZ" returns false; a null path throws
        // NullPointerException.
        return filePath.endsWith(".tar.gz")
                || filePath.endsWith(".tgz")
                || filePath.endsWith(".zip");
    }

    public static Response constructVerNotFoundResponse(String version, Iterable<String> tags,
            Iterable<String> branches) {
        // The tags and branches are joined into the message through their own toString output.
        return Response.status(Response.Status.NOT_FOUND).entity(
                "No version found for " + version + ". Available tags: " + tags + ", "
                        + "Available branches: " + branches).build();
    }

    public static Response constructPkgNotFoundResponse() {
        return Response.status(Response.Status.NOT_FOUND).entity("Package not found").build();
    }
}
