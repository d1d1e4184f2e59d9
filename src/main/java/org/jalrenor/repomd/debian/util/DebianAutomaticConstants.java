/*
 * Holds the shared constants for Debian repository handling: the default forced architectures and
 * the distributions directory name.
 */
package org.jalrenor.repomd.debian.util;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

public final class DebianAutomaticConstants {
    private DebianAutomaticConstants() {
    }

    /**
     * Unmodifiable, so a caller can't change this default, which is shared by every repository
     * that sets no architectures of its own.
     */
    public static final Set<String> DEFAULT_FORCED_ARCHITECTURES =
            Collections.unmodifiableSet(Sets.newHashSet("i386", "amd64"));

    public static final String DISTS_DIR = "dists";
}
