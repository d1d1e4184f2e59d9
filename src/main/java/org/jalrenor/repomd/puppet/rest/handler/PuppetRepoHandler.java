/*
 * The operations the REST sub-resource delegates to: module search, release listing and file
 * download, each returning a complete JAX-RS Response.
 */
package org.jalrenor.repomd.puppet.rest.handler;

import javax.ws.rs.core.Response;

public interface PuppetRepoHandler {
    Response getModules(String name, String moduleGroups, int limit, int offset);

    Response getReleases(String name, String moduleGroups, int limit, int offset);

    Response download(String filename);
}
