/*
 * Keeps the query and path parameter names in one place so the JAX-RS annotations and their error
 * messages agree.
 */
package org.jalrenor.repomd.puppet.rest;

public abstract class PuppetSubResourceConstants {
    public static final String QUERY = "query";
    public static final String MODULE = "module";
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String MODULE_GROUPS = "module_groups";
    public static final String FILENAME = "filename";

    /**
     * The private constructor together with abstract prevents instantiation.
     */
    private PuppetSubResourceConstants() {
    }
}
