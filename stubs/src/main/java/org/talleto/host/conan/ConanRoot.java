package org.talleto.host.conan;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.conan.rest.ConanMainSubResource;
import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;
import org.jalrenor.repomd.conan.rest.LocalConanHandlerFactory;
import org.jalrenor.repomd.conan.rest.root.ConanRootSubResource;
import org.jalrenor.repomd.conan.rest.root.LocalRootConanHandler;
import org.jalrenor.repomd.conan.rest.users.ConanUsersSubResource;
import org.jalrenor.repomd.conan.v2.rest.ConanV2Resource;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.talleto.host.HostCall;
import org.talleto.host.RepoView;

/**
 * Server stand-in: the Jersey 3 root of a conan repository, /api/conan/KEY (the remote URL a conan
 * client is given). Builds the conan sub-resources on the repository's storage for this request.
 */
@Path("{repoKey}")
public class ConanRoot {

    @PathParam("repoKey")
    private String repoKey;

    @Context
    private HttpHeaders headers;

    @Context
    private HttpServletRequest request;

    @Context
    private UriInfo uriInfo;

    @GET
    @Path("v1/ping")
    public Response ping() {
        repo();
        return new ConanRootSubResource(new LocalRootConanHandler(), decorator()).ping();
    }

    @Path("v1/users")
    public ConanUsersSubResource usersV1() {
        repo();
        return new ConanUsersSubResource(new ConanHostUsersHandler(HostCall.of(request)), decorator());
    }

    @Path("v2/users")
    public ConanUsersSubResource usersV2() {
        return usersV1();
    }

    @Path("v1")
    public ConanMainSubResource v1() {
        RepoView<ConanHostContext> repo = repo();
        return new ConanMainSubResource(new LocalConanHandlerFactory(repo.getWorkContext(),
                new ConanRepoService(repo), headers, request), headers, true);
    }

    @Path("v2/conans")
    public ConanV2Resource v2() {
        RepoView<ConanHostContext> repo = repo();
        return new ConanV2Resource(new ConanV2LocalRepoHandler(repo.getWorkContext(),
                new ConanRepoService(repo), headers, request));
    }

    private ConanVersionHeadersResponseDecorator decorator() {
        return new ConanVersionHeadersResponseDecorator(headers, true);
    }

    /**
     * The repository for this request's user, with the remote URL; an anonymous caller who tries to
     * change something is asked to sign in (conan's 401) instead of refused.
     */
    private RepoView<ConanHostContext> repo() {
        HostCall call = HostCall.of(request);
        RepoView<ConanHostContext> repo = call.repo(repoKey);
        ConanHostContext context = repo.getWorkContext();
        context.setParam("BASE_URL_PARAM", StringUtils.removeEnd(uriInfo.getBaseUri().toString(), "/") + "/" + repoKey);
        if (call.user().isAnonymous() && !"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
            context.setParam("FORCE_AUTHENTICATION_PARAM", Boolean.TRUE);
        }
        return repo;
    }
}
