/*
 * Shared strings for Bower REST path segments, the name parameter and not-found messages.
 */
package org.jalrenor.repomd.bower.rest;

public interface BowerSubResourceConstants {
    String PACKAGES = "packages";
    String BINARIES = "binaries";
    String NAME = "name";
    String PKG_NOT_FOUND = "Package not found";
    String VER_NOT_FOUND = "No version found for ";
}
