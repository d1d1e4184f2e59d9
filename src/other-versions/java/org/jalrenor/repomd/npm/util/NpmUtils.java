package org.jalrenor.repomd.npm.util;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NpmUtils {

    private static final Logger log = LoggerFactory.getLogger(NpmUtils.class);

    // Directory the caches are stored in
    public static final String CACHE_DIR = ".npm";

    // Name of package cache metadata
    public static final String PACKAGE_CACHE_NAME = "package.json";

    // Name of repository cache metadata
    public static final String REPO_CACHE_NAME = "all.json";

    // Indexed properties of npm packages
    public static final String PROP_NAME = "npm.name";

    public static final String PROP_VERSION = "npm.version";

    public static final String PROP_DEPRECATED = "npm.deprecated";

    /**
     * Returns the path to the repository metadata file
     *
     * @return Path
     */
    public static String getRepoMetadataPath() {
        // Gives ".npm/all.json".
        return CACHE_DIR + "/" + REPO_CACHE_NAME;
    }

    /**
     * Returns the path to the package metadata file
     *
     * @param packageName Name of package
     * @return Path
     */
    public static String getPackageMetadataPath(String packageName) {
        // For package "foo" this gives ".npm/foo/package.json".
        return CACHE_DIR + "/" + packageName + "/" + PACKAGE_CACHE_NAME;
    }

    public static String getVersionMetadataPath(String name, String version) {
        // For "foo" and "1.2.0" this gives ".npm/foo/foo-1.2.0.json".
        return CACHE_DIR + "/" + name + "/" + name + "-" + version + ".json";
    }

    /**
     * Sorts the metadata by SemVer version in descending order (includes pre-release 1.0.0-alpha)
     * @param metadataList Modifiable list of metadata
     */
    public static void sort(List<NpmMetadata> metadataList) {
        // Sorts in place, so the list must be modifiable.
        Collections.sort(metadataList, new Comparator<NpmMetadata>() {
            @Override
            public int compare(NpmMetadata o1, NpmMetadata o2) {
                // The arguments are swapped to sort descending. Version.valueOf throws on an
                // unparsable version, so only lists that passed isNameAndVersionValid should be
                // sorted.
                return Version.BUILD_AWARE_ORDER.compare(Version.valueOf(o2.version), Version.valueOf(o1.version));
            }
        });
    }

    /**
     * Returns the latest NpmMetadata by versioning rules and removes the 'v' in the start of the version string if exists
     *
     * @param metadata List of version metadata in descending order
     * @return The first release metadata, or the first element if there is none
     */
    public static NpmMetadata getLatest(List<NpmMetadata> metadata) {
        // Throws on an empty list. The fallback is the first, highest entry when no plain release
        // exists.
        NpmMetadata latestNpmMetadata = metadata.get(0);
        for (NpmMetadata npmMetadata : metadata) {
            if (StringUtils.startsWithIgnoreCase(npmMetadata.version, "v")) {
                // This changes the element itself, so "v1.2.0" becomes "1.2.0" for every later
                // reader of the list.
                npmMetadata.version = StringUtils.substring(npmMetadata.version, 1);
            }
            Version version = Version.valueOf(npmMetadata.version);
            // Stops at the first version without pre-release or build metadata. With [2.0.0-beta,
            // 1.5.0] the result is 1.5.0.
            if (StringUtils.isBlank(version.getPreReleaseVersion()) && StringUtils.isBlank(version.getBuildMetadata())) {
                latestNpmMetadata = npmMetadata;
                break;
            }
        }
        return latestNpmMetadata;
    }

    public static void mergeGeneralFieldsFromLatestVersion(NpmPackageMetadata npmPackageMetadata, NpmMetadata latestNpmMetadata) {
        // The package id and name both come from the latest version's name.
        npmPackageMetadata.id = latestNpmMetadata.name;
        npmPackageMetadata.name = latestNpmMetadata.name;
        npmPackageMetadata.description = latestNpmMetadata.description;
        npmPackageMetadata.maintainers = latestNpmMetadata.maintainers;
        npmPackageMetadata.author = latestNpmMetadata.author;
        npmPackageMetadata.repository = latestNpmMetadata.repository;
        npmPackageMetadata.homepage = latestNpmMetadata.homepage;
        npmPackageMetadata.keywords = latestNpmMetadata.keywords;
        npmPackageMetadata.contributors = latestNpmMetadata.contributors;
        npmPackageMetadata.bugs = latestNpmMetadata.bugs;
        npmPackageMetadata.license = latestNpmMetadata.license;
    }

    public static boolean isNameAndVersionValid(NpmMetadata md) {
        // A blank name or version is rejected without parsing; a version that fails to parse is
        // logged and also rejected.
        if (StringUtils.isNotBlank(md.name) && StringUtils.isNotBlank(md.version)) {
            try {
                Version.valueOf(md.version);
                return true;
            } catch (ParseException e) {
                log.warn("Failed validating version: '{}' of package: '{}': {}",
                        new Object[]{md.version, md.name, e.getMessage()});
                log.debug("Error encountered while parsing name or version", e);
            }
        }
        return false;
    }


}
