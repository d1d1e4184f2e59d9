/*
 * Shared string constants for a wildcard pattern and for the plain, gzip and bzip2 file names of a
 * package index.
 */
package org.jalrenor.repomd.dpkg.util;

public interface DpkgConstants {

    public static final String REPO_ROOT_PATH = "";
    public static final String WILDCARD = "*";
    public static final String PACKAGES_FILENAME = "Packages";
    public static final String PACKAGES_GZ_FILENAME = "Packages.gz";
    public static final String PACKAGES_BZ2_FILENAME = "Packages.bz2";
}
