/*
 * Shared string constants: the extension matched when searching for package files, and the feed's
 * stamps and signature file names.
 */
package org.jalrenor.repomd.opkg.util;

public class OpkgConstants {
    public static final String IPK_FILE_EXT = ".ipk";
    public static final String PACKAGES_STAMPS_FILENAME = "Packages.stamps";
    public static final String PACKAGES_GPG_FILENAME = "Packages.sig";
    public static final String PACKAGES_GZ_GPG_FILENAME = "Packages.gz.sig";

}
