/*
 * Contract for storing content at a path and returning stored content, each as a JAX-RS response,
 * with the repository context inherited.
 */
package org.jalrenor.repomd.conan.rest.updown;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.jalrenor.repomd.conan.common.ConanContextHandler;

public interface ConanUpDownHandler extends ConanContextHandler {
    @Nonnull
    Response upload(@Nonnull String path, @Nonnull InputStream content);

    @Nonnull
    Response download(@Nonnull String path);
}
