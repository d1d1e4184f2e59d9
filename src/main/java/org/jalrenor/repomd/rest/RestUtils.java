/*
 * Drains a response's streaming body into a discarding stream, so whatever work the body does
 * while writing still runs but no bytes go anywhere.
 */
package org.jalrenor.repomd.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUtils {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(RestUtils.class);

    public static void consumeHead(Response response) {
        if (response == null) return;
        Object entity = response.getEntity();
        // Only streaming entities are drained; a null response or any other entity type is left
        // untouched.
        if (entity != null && entity instanceof StreamingOutput) {
            try {
                ((StreamingOutput) entity).write(new NullOutputStream());
            } catch (Exception e) {
                // The stack trace is logged only at debug level; the error level records just the
                // response.
                log.debug("consume head failed {}", response, e);
                log.error("consume head failed {}", response);
            }
        }
    }

}
