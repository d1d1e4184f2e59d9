package org.jalrenor.repomd.conan.rest;

import org.jalrenor.repomd.conan.rest.conans.ConanHandler;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownHandler;

/**
 * Makes the handlers behind the v1 conans and files resources.
 */
public interface ConanHandlerFactory {

    ConanHandler createConanHandler();

    ConanUpDownHandler createConanUpDownHandler();
}
