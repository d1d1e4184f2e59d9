package org.jalrenor.repomd.conan.rest;

import lombok.Generated;

public class ConanResourceConstants {
    public final static String PACKAGE_ROUTE = "{package: .+}/{version: .+}/{user: .+}/{channel: .+}";

    public final static String BUFFERED_SEARCH_ENABLED = "BUFFERED_SEARCH_ENABLED";

    @Generated
    private ConanResourceConstants() {
        /* do nothing */
    }
}
