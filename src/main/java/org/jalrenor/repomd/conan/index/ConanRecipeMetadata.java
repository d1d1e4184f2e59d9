package org.jalrenor.repomd.conan.index;

import lombok.Data;

/**
 * Descriptive fields read from a conanfile.py.
 */
@Data
public class ConanRecipeMetadata {

    private String author;
    private String url;
    private String license;
    private String vendor;
}
