/*
 * A checked exception that carries a ready 403 response with a JSON error body naming the file the
 * caller may not read.
 */
package org.jalrenor.repomd.puppet.rest.handler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.puppet.rest.ErrorResponseModel;

public class PuppetForbiddenException extends Exception {
    private final Response response;

    /**
     * The response is built as soon as the exception is created, so a catcher can return
     * getResponse directly without building anything itself.
     */
    public PuppetForbiddenException(String filename) {
        this.response = createErrorResponse(filename);
    }

    public Response getResponse() {
        return response;
    }

    private static Response createErrorResponse(String filename) {
        String msg = "'" + filename + "' not allowed to download";
        ErrorResponseModel errorModel = new ErrorResponseModel(msg);
        return Response.status(Response.Status.FORBIDDEN)
                .entity(errorModel)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }
}
