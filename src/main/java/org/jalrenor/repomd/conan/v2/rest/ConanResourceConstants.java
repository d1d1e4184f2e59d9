/*
 * Names shared by the REST endpoints. The package-private constants are the path-parameter names
 * that the route templates in ConanV2Resource bind with @PathParam. The public ones are literal
 * path segments and parameter keys. The class is abstract and its constructor is package-private,
 * so it cannot be instantiated and only same-package code can subclass it.
 */
package org.jalrenor.repomd.conan.v2.rest;

public abstract class ConanResourceConstants {

    /**
     * Package global parameters
     */
    static final String PACKAGE_NAME = "packageName";
    static final String VERSION = "version";
    static final String USER = "username";
    static final String CHANNEL = "channel";
    static final String R_REV = "rRev";
    static final String P_REV = "pRev";
    static final String PACKAGE_ID = "packageId";
    static final String PACKAGE_FILE_PATH = "packageFilePath";

    public static final String REVISIONS = "revisions";
    public static final String PACKAGES = "packages";
    public static final String FILES = "files";
    public static final String SEARCH = "search";
    public static final String LATEST = "latest";

    public static final String AUTHENTICATE = "authenticate";
    public static final String CHECK_CREDENTIALS = "check_credentials";

    public static final String BASE_URL_PARAM = "BASE_URL_PARAM";
    public static final String OVERRIDE_TIME_MILLIS_PARAM = "OVERRIDE_TIME_MILLIS_PARAM";

    public static final String FORCE_AUTHENTICATION_PARAM = "FORCE_AUTHENTICATION_PARAM";

    ConanResourceConstants() {

    }

}
