package org.jalrenor.repomd.dpkg.model;

import java.util.List;

import org.jalrenor.repomd.PackageMetadata;

/**
 * Represents metadeta of a DPKG Package
 */
public class DpkgMetadata implements PackageMetadata, Comparable<DpkgMetadata> {
    /**
     * The path to the artifact that holds the debian data (relative to repository root)
     */
    @RepoMetadataAlias("Filename")
    public String artifactRelativePath;

    @RepoMetadataAlias("SHA1")
    public String sha1Digest;

    @RepoMetadataAlias("SHA256")
    public String sha256Digest;

    @RepoMetadataAlias("MD5sum")
    public String md5Digest;

    /**
     * The name of the package file, indexed by the major architecture and version
     */
    @RepoMetadataAlias("Package")
    public String packageName;

    /**
     * The version of the package
     */
    public String version;

    /**
     * A section within the distribution where this package would be searched for by default
     */
    public String section;

    /**
     * A level of importance of this package for users of the system
     */
    public String priority;

    /**
     * The maintainers email address
     */
    public String maintainer;

    /**
     * The maintainers website address
     */
    public String website;

    /**
     * The full content of the control file
     */
    public String controlFileContent;

    /**
     * The Target architecture that this package can run on
     */
    public String architecture;

    /**
     * The size of the binary package in bytes
     */
    public String size;

    /**
     * The used model license
     */
    public String license;


    /**
     * Other packages that this package depends on.
     */
    public List<String> depends;

    /**
     * A short description of the package and a longer, typically multi-lined description
     */
    public String description;

    /**
     * Compares 2 metadata objects by their identifying fields: path, digests, name, version, architecture and size
     * @param other Object to compare
     * @return True if all the compared field values are equal
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        // Requires the exact same class, so an instance of a subclass never equals a DpkgMetadata
        // and equals stays symmetric.
        if (other == null || getClass() != other.getClass()) return false;

        DpkgMetadata specializedOther = (DpkgMetadata) other;

        // A null field matches only null. Section, description, control content and the other
        // descriptive fields are not compared, so entries that differ only there count as
        // duplicates.
        if (architecture != null ? !architecture.equals(specializedOther.architecture) : specializedOther.architecture != null)
            return false;
        if (artifactRelativePath != null ? !artifactRelativePath.equals(specializedOther.artifactRelativePath) : specializedOther.artifactRelativePath != null)
            return false;
        if (md5Digest != null ? !md5Digest.equals(specializedOther.md5Digest) : specializedOther.md5Digest != null)
            return false;
        if (packageName != null ? !packageName.equals(specializedOther.packageName) : specializedOther.packageName != null)
            return false;
        if (sha1Digest != null ? !sha1Digest.equals(specializedOther.sha1Digest) : specializedOther.sha1Digest != null)
            return false;
        if (sha256Digest != null ? !sha256Digest.equals(specializedOther.sha256Digest) : specializedOther.sha256Digest != null)
            return false;
        if (size != null ? !size.equals(specializedOther.size) : specializedOther.size != null) return false;
        if (version != null ? !version.equals(specializedOther.version) : specializedOther.version != null)
            return false;

        return true;
    }

    /**
     * Uses the same eight fields as equals. Change both together, or set-based deduplication stops
     * matching equal entries.
     */
    @Override
    public int hashCode() {
        int result = artifactRelativePath != null ? artifactRelativePath.hashCode() : 0;
        result = 31 * result + (sha1Digest != null ? sha1Digest.hashCode() : 0);
        result = 31 * result + (sha256Digest != null ? sha256Digest.hashCode() : 0);
        result = 31 * result + (md5Digest != null ? md5Digest.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (architecture != null ? architecture.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        return result;
    }

    /**
     * Compares the joined text "name-arch-version", so versions order as strings ("10" before "9")
     * and a null field appears as "null". Entries that differ only in path, digests or size
     * compare as 0.
     */
    @Override
    public int compareTo(DpkgMetadata other) {
        return (packageName + "-" + architecture + "-" + version).compareTo(other.packageName + "-" + other.architecture + "-" + other.version);
    }

    /**
     * Each control block is followed by a blank line, which separates entries in an index.
     */
    @Override
    public String toString() {
        return controlFileContent + "\n\n";
    }
}
