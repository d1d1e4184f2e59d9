package org.talleto.host;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Server stand-in: one request as the server sees it (the signed-in user, where the client reached
 * the server) and the work contexts made for it, which are shut down when the request ends.
 */
public class HostCall {

    public static final String ATTRIBUTE = HostCall.class.getName();

    private final Host host;
    private final HostUser user;
    private final String baseUrl;
    private final List<HostWorkContext> contexts = new ArrayList<>();

    public HostCall(Host host, HostUser user, String baseUrl) {
        this.host = host;
        this.user = user;
        this.baseUrl = baseUrl;
    }

    public static HostCall of(javax.servlet.http.HttpServletRequest request) {
        return (HostCall) request.getAttribute(ATTRIBUTE);
    }

    public static HostCall of(jakarta.servlet.http.HttpServletRequest request) {
        return (HostCall) request.getAttribute(ATTRIBUTE);
    }

    public Host host() {
        return host;
    }

    public HostUser user() {
        return user;
    }

    public HostSettings settings() {
        return host.settings();
    }

    public Storage storage() {
        return host.storage();
    }

    public HostUsers users() {
        return host.users();
    }

    /** http://host:port as the client reached the server. */
    public String baseUrl() {
        return baseUrl;
    }

    /** A view of the repository with its format's context for this request's user. */
    @SuppressWarnings("unchecked")
    public synchronized <C extends HostWorkContext> RepoView<C> repo(String repoKey) {
        if (storage().typeOf(repoKey) == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity("Repository " + repoKey + " not found").type("text/plain").build());
        }
        RepoView<C> view = (RepoView<C>) storage().repo(repoKey, user);
        contexts.add(view.getWorkContext());
        return view;
    }

    public synchronized void close() {
        contexts.forEach(HostWorkContext::shutdownThreadPool);
        contexts.clear();
    }
}
