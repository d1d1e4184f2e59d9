/*
 * File suffixes for Ruby and JSON specs, attribute keys stored on indexed pods, and the long and
 * short variable prefixes of Ruby spec fields.
 */
package org.jalrenor.repomd.cocoapods.util;

/**
 * Global constants
 */
public interface CocoaPodsConstants {

    String SPEC_SUFFIX = ".podspec";
    /**
     * A name ending in this suffix does not end in SPEC_SUFFIX, so the two select different
     * entries.
     */
    String JSON_SPEC_SUFFIX = ".podspec.json";
    String SPECS_PATH = ".specs";

    String PODS_NAME_PROP = "pods.name";
    String PODS_VERSION_PROP = "pods.version";
    String PODS_GIT_ORG_PROP = "pods.git.org";
    String PODS_GIT_REPO_PROP = "pods.git.repo";
    String PODS_GIT_VER_PROP = "pods.git.version";
    String PODS_PLATFORMS_PROP = "pods.platforms";

    String SPEC_NAME = "spec.name";
    String SPEC_NAME_SHORT = "s.name";

    String SPEC_VERSION = "spec.version";
    String SPEC_VERSION_SHORT = "s.version";

    String SPEC_LICENSE = "spec.license";
    String SPEC_LICENSE_SHORT = "s.license";
}
