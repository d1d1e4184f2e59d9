/*
 * Template and query parameter names shared by the npm sub-resource's annotations.
 */
package org.jalrenor.repomd.npm.rest;

public interface NpmSubResourceConstants {
    String PACKAGE_NAME = "name";
    String TAG_NAME = "tag";
    String PACKAGE_VERSION = "version";
    String FILENAME = "filename";
    String REV = "rev";
    String START_KEY = "startkey";
}
