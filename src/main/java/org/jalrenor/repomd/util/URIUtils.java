/*
 * Reads the matrix parameters of a request URI into an insertion-ordered multimap.
 */
package org.jalrenor.repomd.util;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class URIUtils {

    /**
     * Each ";key=value" of any path segment is a property; ',' separates values. The query is
     * ignored, keys and values are URL-decoded.
     */
    public static Multimap<String, String> getMatrixParamProperties(String requestUri) {
        // A LinkedHashMultimap stores a repeated key-value pair once, so "a=1,1" yields a single
        // entry.
        Multimap<String, String> properties = LinkedHashMultimap.create();
        if (requestUri == null) {
            return properties;
        }
        int query = requestUri.indexOf('?');
        String path = query < 0 ? requestUri : requestUri.substring(0, query);
        // Example: "/repo;a=1,2/x;b?q=1" gives a→"1", a→"2", b→"".
        for (String segment : path.split("/")) {
            String[] params = segment.split(";");
            // Index 0 is the segment name itself and is skipped.
            for (int i = 1; i < params.length; i++) {
                int eq = params[i].indexOf('=');
                String key = decode(eq < 0 ? params[i] : params[i].substring(0, eq));
                if (key.isEmpty()) {
                    continue;
                }
                // A parameter without '=' gets the value "", which splits into a single empty
                // value.
                String value = eq < 0 ? "" : params[i].substring(eq + 1);
                for (String single : value.split(",")) {
                    properties.put(key, decode(single));
                }
            }
        }
        return properties;
    }

    private static String decode(String text) {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed %
        // escape.
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
