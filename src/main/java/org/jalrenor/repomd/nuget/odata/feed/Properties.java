/*
 * Carries the values of one feed entry's properties, which PropertiesConverter writes as one d:
 * element per getter in a fixed order. The class holds no prerelease flag; the converter derives
 * it from the version. Eight fields have no setter here: the download counts, gallery,
 * license-name, license-report and report-abuse URLs, minClientVersion and lastEdited. Left unset,
 * the counts stay 0 and the others null, which the converter writes as 0 and as m:null.
 */
package org.jalrenor.repomd.nuget.odata.feed;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * The m:properties of a feed entry (see {@link Entry}). Dates are text without an offset, e.g.
 * 2012-06-19T23:56:13.937; dependencies are "id:range:framework" items joined by '|' and authors
 * are comma-separated.
 */
public class Properties implements Serializable {
  private String id;
  /**
   * The converter derives IsPrerelease from this text containing '-', so 1.0.0-beta gives true and
   * 1.0.0 gives false.
   */
  private String version;
  /**
   * May stay null, and is then written with m:null.
   */
  private String normalizedVersion;
  private String authors;
  private String copyright;
  /**
   * Kept as already formatted text and written unchanged, typed as Edm.DateTime.
   */
  private String created;
  /**
   * An example of the joined form is "Foo:[1.0,2.0):net45|Bar:1.2:", where an item may have an
   * empty framework.
   */
  private String dependencies;
  private String description;
  /**
   * A primitive, so it is never written as m:null; the converter writes it as Edm.Int32.
   */
  private long downloadCount;
  private String galleryDetailsUrl;
  private String iconUrl;
  /**
   * The converter writes this as IsLatestVersion and the next field as IsAbsoluteLatestVersion;
   * both default to false.
   */
  private boolean latestVersion;
  private boolean absoluteLatestVersion;
  private String language;
  private String published;
  private String licenseUrl;
  private String licenseNames;
  private String licenseReportUrl;
  private String packageHash;
  private String packageHashAlgorithm;
  /**
   * Written as Edm.Int64; being primitive it is 0 rather than m:null when unset.
   */
  private long packageSize;
  private String projectUrl;
  private String reportAbuseUrl;
  private String releaseNotes;
  /**
   * Defaults to false and is written as a typed boolean.
   */
  private boolean requireLicenseAcceptance;
  private String summary;
  private String tags;
  private String title;
  /**
   * Written as Edm.Int32 and is 0 unless something else sets it.
   */
  private long versionDownloadCount;
  private String minClientVersion;
  /**
   * The only date held as a DateTime; the converter formats it with InternalUtil.toString and
   * writes null as m:null.
   */
  private DateTime lastEdited;
  /**
   * Text like created and published, written unchanged with the Edm.DateTime type.
   */
  private String lastUpdated;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getNormalizedVersion() {
    return normalizedVersion;
  }

  public void setNormalizedVersion(String normalizedVersion) {
    this.normalizedVersion = normalizedVersion;
  }

  public String getAuthors() {
    return authors;
  }

  public void setAuthors(String authors) {
    this.authors = authors;
  }

  public String getCopyright() {
    return copyright;
  }

  public void setCopyright(String copyright) {
    this.copyright = copyright;
  }

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getDependencies() {
    return dependencies;
  }

  public void setDependencies(String dependencies) {
    this.dependencies = dependencies;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public long getDownloadCount() {
    return downloadCount;
  }

  public String getGalleryDetailsUrl() {
    return galleryDetailsUrl;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  /**
   * The converter calls the is-prefixed getters for the boolean properties.
   */
  public boolean isLatestVersion() {
    return latestVersion;
  }

  public void setLatestVersion(boolean latestVersion) {
    this.latestVersion = latestVersion;
  }

  public boolean isAbsoluteLatestVersion() {
    return absoluteLatestVersion;
  }

  public void setAbsoluteLatestVersion(boolean absoluteLatestVersion) {
    this.absoluteLatestVersion = absoluteLatestVersion;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getPublished() {
    return published;
  }

  public void setPublished(String published) {
    this.published = published;
  }

  public String getLicenseUrl() {
    return licenseUrl;
  }

  public void setLicenseUrl(String licenseUrl) {
    this.licenseUrl = licenseUrl;
  }

  public String getLicenseNames() {
    return licenseNames;
  }

  public String getLicenseReportUrl() {
    return licenseReportUrl;
  }

  public String getPackageHash() {
    return packageHash;
  }

  public void setPackageHash(String packageHash) {
    this.packageHash = packageHash;
  }

  public String getPackageHashAlgorithm() {
    return packageHashAlgorithm;
  }

  public void setPackageHashAlgorithm(String packageHashAlgorithm) {
    this.packageHashAlgorithm = packageHashAlgorithm;
  }

  public long getPackageSize() {
    return packageSize;
  }

  public void setPackageSize(long packageSize) {
    this.packageSize = packageSize;
  }

  public String getProjectUrl() {
    return projectUrl;
  }

  public void setProjectUrl(String projectUrl) {
    this.projectUrl = projectUrl;
  }

  public String getReportAbuseUrl() {
    return reportAbuseUrl;
  }

  public String getReleaseNotes() {
    return releaseNotes;
  }

  public void setReleaseNotes(String releaseNotes) {
    this.releaseNotes = releaseNotes;
  }

  public boolean isRequireLicenseAcceptance() {
    return requireLicenseAcceptance;
  }

  public void setRequireLicenseAcceptance(boolean requireLicenseAcceptance) {
    this.requireLicenseAcceptance = requireLicenseAcceptance;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getTags() {
    return tags;
  }

  public void setTags(String tags) {
    this.tags = tags;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public long getVersionDownloadCount() {
    return versionDownloadCount;
  }

  public String getMinClientVersion() {
    return minClientVersion;
  }

  public DateTime getLastEdited() {
    return lastEdited;
  }

  public String getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(String lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
}
