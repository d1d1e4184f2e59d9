package org.talleto.host.conan;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jalrenor.repomd.conan.exceptions.UnAuthorizedWebAppException;
import org.jalrenor.repomd.conan.rest.users.ConanUsersHandler;
import org.talleto.host.HostCall;
import org.talleto.host.HostUser;

/**
 * Server stand-in: conan sign-in. authenticate gives a configured user a token that the sign-in
 * stand-in accepts as "Authorization: Bearer"; check_credentials answers a signed-in caller with
 * its name. The anonymous caller gets 401.
 */
public class ConanHostUsersHandler implements ConanUsersHandler {

    private final HostCall call;

    public ConanHostUsersHandler(HostCall call) {
        this.call = call;
    }

    @Override
    public Response authenticate() {
        HostUser user = signedIn();
        return Response.ok(call.users().issueToken(user), MediaType.TEXT_PLAIN_TYPE).build();
    }

    @Override
    public Response checkCredentials() {
        return Response.ok(signedIn().getName(), MediaType.TEXT_PLAIN_TYPE).build();
    }

    private HostUser signedIn() {
        if (call.user().isAnonymous()) {
            throw new UnAuthorizedWebAppException();
        }
        return call.user();
    }
}
