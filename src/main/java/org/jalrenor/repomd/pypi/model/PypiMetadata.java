package org.jalrenor.repomd.pypi.model;

import java.util.List;

import org.jalrenor.repomd.PackageMetadata;

/**
 * The core metadata of a PyPI distribution, as read from PKG-INFO/METADATA or from the upload form.
 */
public class PypiMetadata implements PackageMetadata {

    public MetadataVersion metadataVersion;
    public String name;
    public String version;
    public String platform;
    public String supportedPlatform;
    public String summary;
    public String description;
    public String homepage;
    public String downloadUrl;
    public String author;
    public String authorEmail;
    public String license;
    public List<String> keywords;
    public List<String> classifiers;
    public List<String> requires;
    public List<String> provides;
    public List<String> obsoletes;

    /**
     * "Metadata-Version" gives "metadata_version": trimmed, lower case, '-' turned into '_'.
     */
    public static String fieldToMultipartStyle(String fieldName) {
        return fieldName.trim().toLowerCase().replace('-', '_');
    }

    public enum MetadataVersion {
        V1_0("1.0"), V1_1("1.1"), V1_2("1.2"), V2_0("2.0"), V2_1("2.1"), V2_2("2.2"), V2_3("2.3"), V2_4("2.4");

        private final String value;

        MetadataVersion(String value) {
            this.value = value;
        }

        /**
         * Null for an unknown or missing value; never throws.
         */
        public static MetadataVersion fromString(String value) {
            for (MetadataVersion version : values()) {
                if (value != null && version.value.equals(value.trim())) {
                    return version;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
