/*
 * Answers a HEAD request for a named box with a complete response.
 */
package org.jalrenor.repomd.vagrant.rest;

import javax.ws.rs.core.Response;

public interface BoxHeadHandler {
    Response head(String boxName, String properties);
}
