package org.jalrenor.repomd.util;

import java.util.Collection;

public class CollectionUtils {

    /**
     * Null counts as empty, so neither check throws on null.
     */
    public static boolean isNotNullOrEmpty(Collection collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
