package org.jalrenor.license.util;

/**
 * Stand-in for the licence library's hidden strings: it decodes nothing, the array is ignored and
 * {@link #toString()} gives a fixed placeholder.
 */
public final class ObfuscatedString {

    public ObfuscatedString(long[] ignored) {
    }

    @Override
    public String toString() {
        return "ObfuscatedString";
    }
}
