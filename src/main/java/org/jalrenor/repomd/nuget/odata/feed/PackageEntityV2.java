/*
 * The view of one stored package that the OData producer and the filters read. The filters use the
 * id, the version, the lower-case id and the latest and prerelease flags. Only the two latest
 * flags have setters, so the interface lets callers change nothing else.
 */
package org.jalrenor.repomd.nuget.odata.feed;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * The package entity of the NuGet v2 feed; its getters give the feed property names (Id,
 * IsLatestVersion, ...).
 */
public interface PackageEntityV2 {

  String getId();

  /**
   * NuGetByIdFilter compares this with equals against a lower-cased id, so it must hold the id in
   * lower case.
   */
  String getLowerCaseId();

  String getVersion();

  String getTitle();

  long getVersionDownloadCount();

  String getCopyright();

  String getCreated();

  String getDependencies();

  String getDescription();

  @Nullable
  String getNormalizedVersion();

  @Nullable
  DateTime getLastEdited();

  @Nullable
  String getLicenseReportUrl();

  @Nullable
  String getLicenseNames();

  String getIconUrl();

  boolean getIsLatestVersion();

  void setLatestVersion(boolean latestVersion);

  boolean getIsAbsoluteLatestVersion();

  void setAbsoluteLatestVersion(boolean absoluteLatestVersion);

  /**
   * Two spellings of the prerelease flag; NuGetByIdsFilter reads getIsPrerelease.
   */
  boolean getIsPreRelease();

  boolean getIsPrerelease();

  String getPublished();

  String getLanguage();

  String getLicenseUrl();

  String getPackageHash();

  String getPackageHashAlgorithm();

  long getPackageSize();

  String getProjectUrl();

  String getReportAbuseUrl();

  String getReleaseNotes();

  boolean getRequireLicenseAcceptance();

  String getTags();

  long getDownloadCount();

  String getGalleryDetailsUrl();

  String getMinClientVersion();
}
