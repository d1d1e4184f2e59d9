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

    public static final String CACHE_DIR = ".npm";
    public static final String PACKAGE_CACHE_NAME = "package.json";
    public static final String REPO_CACHE_NAME = "all.json";
    public static final String EXTERNAL_DEPENDENCY_DIR = "_external";
    public static final String PROP_NAME = "npm.name";
    public static final String PROP_VERSION = "npm.version";
    public static final String PROP_DEPRECATED = "npm.deprecated";
    public static final String PROP_DISTTAG = "npm.disttag";


    public static String getRepoMetadataPath() {
        return CACHE_DIR + "/" + REPO_CACHE_NAME;
    }

    public static String getPackageMetadataPath(String packageName) {
        return CACHE_DIR + "/" + packageName + "/" + PACKAGE_CACHE_NAME;
    }

    public static String getVersionMetadataPath(String name, String version) {
        // For example, name "foo" and version "1.2.3" give ".npm/foo/foo-1.2.3.json". A scoped
        // name such as "@s/foo" adds a directory level.
        return CACHE_DIR + "/" + name + "/" + name + "-" + version + ".json";
    }

    /**
     * A utility method which sorts the package metadata by version, highest first.
     *
     * @param metadataList - Metadata for all versions, extracted from NpmPackageMetadata
     */
    public static void sortBySemVer(List<NpmMetadata> metadataList) {
        Collections.sort(metadataList, new Comparator<NpmMetadata>() {
            @Override
            public int compare(NpmMetadata o1, NpmMetadata o2) {
                // The arguments are swapped so that higher versions sort first. Each comparison
                // parses both versions, so one unparsable version makes the whole sort throw a
                // ParseException.
                return Version.BUILD_AWARE_ORDER.compare(Version.valueOf(o2.version), Version.valueOf(o1.version));
            }
        });
    }

    /**
     * Sorting all versions of each package by their last modified date, newest first
     *
     * @param metadataList - Metadata for all versions, extracted from NpmPackageMetadata
     */
    public static void sortByPublishDate(List<NpmMetadata> metadataList) {
        Collections.sort(metadataList, new Comparator<NpmMetadata>() {
            @Override
            public int compare(NpmMetadata o1, NpmMetadata o2) {
                // The arguments are swapped so that newer dates come first. Long.compare avoids
                // the overflow a subtraction could hit. Collections.sort is stable, so equal dates
                // keep their input order.
                return Long.compare(o2.lastModified, o1.lastModified);
            }
        });
    }

    /**
     * A utility method which tries to locate the latest NPM package version metadata.
     * If 'sortByPublishDate' is true, returns the metadata of the latest package published.
     * Otherwise returns the highest version without pre-release version or build metadata,
     * falling back to the highest version if there is none.
     *
     * @param metadata          - Metadata for all versions, extracted from NpmPackageMetadata
     * @param sortByPublishDate - 'True' for using publish date for defining the 'latest'. 'False' for using the semantic version.
     * @return - The metadata of the latest version based on the version/publish date
     */
    public static NpmMetadata getLatest(final List<NpmMetadata> metadata, Boolean sortByPublishDate) {
        // A null flag throws a NullPointerException on unboxing. Both branches sort the caller's
        // list in place and need at least one entry, since get(0) throws on an empty list.
        if (sortByPublishDate) {
            sortByPublishDate(metadata);
            return metadata.get(0);
        }

        sortBySemVer(metadata);
        // This is the fallback when no stable version exists: the highest version overall.
        NpmMetadata latestNpmMetadata = metadata.get(0);
        // In descending order, the first entry with neither pre-release nor build metadata is the
        // highest stable one. For example, [2.0.0-beta.1, 1.9.0, 1.8.0] yields 1.9.0.
        for (NpmMetadata npmMetadata : metadata) {
            if (StringUtils.startsWithIgnoreCase(npmMetadata.version, "v")) {
                // This rewrites the version stored on the caller's object.
                npmMetadata.version = StringUtils.substring(npmMetadata.version, 1);
            }
            Version version = Version.valueOf(npmMetadata.version);
            if (StringUtils.isBlank(version.getPreReleaseVersion()) && StringUtils.isBlank(version.getBuildMetadata())) {
                latestNpmMetadata = npmMetadata;
                break;
            }
        }
        return latestNpmMetadata;
    }

    /**
     * A utility method which merges general information into 'npmPackageMetadata'.
     *
     * @param npmPackageMetadata - The metadata object to merge the information into
     * @param latestNpmMetadata  - The metadata to take the information from
     */
    public static void mergeGeneralFieldsFromLatestVersion(NpmPackageMetadata npmPackageMetadata, final NpmMetadata latestNpmMetadata) {
        // Both id and name take the package name.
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

    /**
     * Check whether the name and version of the package are valid.
     *
     * @param md - The metadata to extract the information from
     * @return - True if both are valid, False if not
     */
    public static boolean isNameAndVersionValid(NpmMetadata md) {
        // A blank name or version returns false without logging.
        if (StringUtils.isNotBlank(md.name) && StringUtils.isNotBlank(md.version)) {
            try {
                //Trying understand if version adheres to semantic versioning specification.
                Version.valueOf(md.version);
                return true;
            } catch (ParseException e) {
                log.warn("Failed validating version: '{}' of package: '{}': {}", md.version, md.name, e.getMessage());
                log.debug("Error encountered while parsing name or version", e);
                return false;
            }
        }
        return false;
    }
}
