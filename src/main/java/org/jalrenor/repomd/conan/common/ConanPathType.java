package org.jalrenor.repomd.conan.common;

/**
 * Represents the type of a Conan path.
 * Conan (v2) path can be of one of three types:
 * 1. Recipe.
 * 2. Package (binary and source package).
 * 3. Unknown.
 */
public enum ConanPathType {
    /**
     * UNKNOWN covers empty paths and layouts that match neither the recipe form nor the package
     * form.
     */
    RECIPE, PACKAGE, UNKNOWN
}
