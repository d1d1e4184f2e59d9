package org.jalrenor.repomd.conan.exceptions;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

public class UnAuthorizedWebAppException extends WebApplicationException {

    private static final String AUTH_HEADER_NAME = "WWW-Authenticate";
    private static final String AUTH_HEADER_VALUE = "Basic realm=\"Artifactory Realm\"";

    /**
     * Create a new UnAuthorizedWebAppException. The HTTP status of the response message will be 401.
     */
    public UnAuthorizedWebAppException() {
        // The WWW-Authenticate header tells the client to retry the 401 with Basic credentials.
        super(Response.status(Response.Status.UNAUTHORIZED)
            .header(AUTH_HEADER_NAME,  AUTH_HEADER_VALUE)
            .build());
    }

    /**
     * Create a new UnAuthorizedWebAppException with the supplied message
     *
     * @param message the message for the new exception.
     */
    public UnAuthorizedWebAppException(final String message) {
        // A custom status type keeps code 401 and its family but puts the supplied message in the
        // reason phrase instead of the default one.
        super(Response.status(new Response.StatusType() {
            @Override
            public int getStatusCode() {
                return Response.Status.UNAUTHORIZED.getStatusCode();
            }

            @Override
            public Response.Status.Family getFamily() {
                return Response.Status.UNAUTHORIZED.getFamily();
            }

            @Override
            public String getReasonPhrase() {
                return message;
            }
        }).header(AUTH_HEADER_NAME,  AUTH_HEADER_VALUE)
           .build());
    }
}
