package org.talleto.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Server stand-in: the first steps of every request of the javax (Jersey 1) context: the
 * repository, the licence check and sign-in; an anonymous PUT or DELETE is challenged (401)
 * before any resource runs, and the signed-in user's roles reach @RolesAllowed.
 */
public class JavaxHostFilter implements Filter {

    private final Host host;

    public JavaxHostFilter(Host host) {
        this.host = host;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        HostCall call;
        try {
            call = host.admit(Host.repoKeyOf(request.getRequestURI(), true), Host.apiTypeOf(request.getRequestURI()),
                    request.getHeader("Authorization"),
                    request.getScheme() + "://" + request.getHeader("Host"));
            String method = request.getMethod();
            if (call.user().isAnonymous() && ("PUT".equals(method) || "DELETE".equals(method))) {
                throw new Host.Refused(401, "Sign in to deploy or delete", true);
            }
        } catch (Host.Refused refused) {
            if (refused.challenge) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"repository\"");
            }
            response.setStatus(refused.status);
            response.setContentType("text/plain");
            response.getOutputStream().write(refused.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        request.setAttribute(HostCall.ATTRIBUTE, call);
        HostUser user = call.user();
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return user::getName;
                }

                @Override
                public String getRemoteUser() {
                    return user.getName();
                }

                @Override
                public boolean isUserInRole(String role) {
                    return user.isInRole(role);
                }

                @Override
                public String getAuthType() {
                    return user.isAnonymous() ? null : BASIC_AUTH;
                }
            }, response);
        } finally {
            call.close();
        }
    }
}
