/*
 * Builds the Conan handlers of a local repository from the work context, repository service,
 * request headers and servlet request given once at construction. Each create call makes a fresh
 * handler, and only the up/down handler receives the headers and the servlet request.
 */
package org.jalrenor.repomd.conan.rest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

import lombok.NonNull;

import org.jalrenor.repomd.conan.rest.conans.ConanHandler;
import org.jalrenor.repomd.conan.rest.conans.LocalConanHandler;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownHandler;
import org.jalrenor.repomd.conan.rest.updown.LocalUpDownConanHandler;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

/**
 * Handlers of a local repository, a new one per call.
 */
public class LocalConanHandlerFactory implements ConanHandlerFactory {

    private final RepoWorkContext context;
    private final RepoService repoService;
    private final HttpHeaders requestHeaders;
    private final HttpServletRequest servletRequest;

    /**
     * Lombok adds null checks to the first three parameters, which throw NullPointerException. The
     * servlet request has no check and may be null.
     */
    public LocalConanHandlerFactory(@NonNull RepoWorkContext context, @NonNull RepoService repoService,
                                    @NonNull HttpHeaders requestHeaders, HttpServletRequest servletRequest) {
        this.context = context;
        this.repoService = repoService;
        this.requestHeaders = requestHeaders;
        this.servletRequest = servletRequest;
    }

    @Override
    public ConanHandler createConanHandler() {
        return new LocalConanHandler(context, repoService);
    }

    @Override
    public ConanUpDownHandler createConanUpDownHandler() {
        return new LocalUpDownConanHandler(context, repoService, requestHeaders, servletRequest);
    }
}
