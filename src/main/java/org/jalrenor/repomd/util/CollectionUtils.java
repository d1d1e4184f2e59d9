package org.jalrenor.repomd.util;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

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

    /**
     * Puts the value's text under key; a null value is skipped and a collection is joined with ",".
     */
    public static void addNotNullPropertyToMap(Map<String, String> map, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            map.put(key, ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(",")));
        } else {
            map.put(key, value.toString());
        }
    }
}
