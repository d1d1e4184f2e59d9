package org.jalrenor.repomd.debian.util;

public final class DebianConstants {
    private DebianConstants() {
    }

    public static final String RELEASE_FILENAME = "Release";
    /**
     * Built from RELEASE_FILENAME, so it always reads "Release.gpg".
     */
    public static final String RELEASE_GPG_FILENAME = RELEASE_FILENAME + ".gpg";

    public static final String DEB_FILE_EXT = ".deb";

    public static final String ARCH_ALL = "all";
    public static final String ARCH_ANY = "any";
}
