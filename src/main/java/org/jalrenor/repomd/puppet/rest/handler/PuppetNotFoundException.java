/*
 * A checked exception that carries a ready 404 response with a JSON error body naming the file
 * that could not be found.
 */
package org.jalrenor.repomd.puppet.rest.handler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.puppet.rest.ErrorResponseModel;

public class PuppetNotFoundException extends Exception {
    private final Response response;

    /**
     * The response is built in the constructor, so catchers just return getResponse; the exception
     * itself carries no message text.
     */
    public PuppetNotFoundException(String filename) {
        this.response = createErrorResponse(filename);
    }

    public Response getResponse() {
        return response;
    }

    private static Response createErrorResponse(String filename) {
        String msg = "'" + filename + "' does not exist";
        ErrorResponseModel errorModel = new ErrorResponseModel(msg);
        return Response.status(Response.Status.NOT_FOUND)
                       .entity(errorModel)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .build();
    }
}
