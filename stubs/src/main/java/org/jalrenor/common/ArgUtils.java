package org.jalrenor.common;

/**
 * Stand-in for the common library's argument checks.
 */
public class ArgUtils {

    public static String requireNonBlank(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
