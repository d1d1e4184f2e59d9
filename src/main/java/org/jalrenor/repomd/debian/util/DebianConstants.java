/*
 * Fixed names used by a Debian repository index: the Packages index and its compressed forms, the
 * Release file and signature, the package extension and architecture keywords.
 */
package org.jalrenor.repomd.debian.util;

public final class DebianConstants {

    public static final String PACKAGES_FILENAME = "Packages";
    public static final String PACKAGES_GZ_FILENAME = PACKAGES_FILENAME + ".gz";
    public static final String PACKAGES_BZ2_FILENAME = PACKAGES_FILENAME + ".bz2";
    public static final String RELEASE_FILENAME = "Release";
    public static final String RELEASE_GPG_FILENAME = RELEASE_FILENAME + ".gpg";
    public static final String DEB_FILE_EXT = ".deb";
    public static final String ARCH_ALL = "all";
    public static final String ARCH_ANY = "any";

    /**
     * The private constructor stops instantiation, so the class only carries constants.
     */
    private DebianConstants() {
        // utility
    }
}
