/*
 * Holds the metadata element of a nuspec as XStream fills it: each child element lands in the
 * field of the same name, and a missing element leaves null, or false for
 * requireLicenseAcceptance. The getters return the fields as stored, lists included. An instance
 * made with the no-argument constructor, as NuGetSpecReader returns on failure, has every field
 * unset and is not valid.
 */
package org.jalrenor.repomd.nuget.model.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.PackageMetadata;

/**
 * The metadata element of a nuspec. The dependency and reference lists hold plain items and
 * groups, chosen by element name.
 */
@XStreamAlias("metadata")
public class NuSpecMetadata implements PackageMetadata {

  private String id;
  private String version;
  private String title;
  private String authors;
  private String owners;
  private String summary;
  private String copyright;
  private String releaseNotes;
  private String description;
  /**
   * A nuspec without this element leaves it false.
   */
  private boolean requireLicenseAcceptance;
  private String projectUrl;
  private String iconUrl;
  private String licenseUrl;
  private String tags;
  private String language;
  /**
   * Typed as List<?> because items may be plain entries or groups, so callers must check each
   * item's class before casting.
   */
  private List<?> dependencies;
  private List<?> references;
  private List<NuSpecFrameworkAssembly> frameworkAssemblies;

  /**
   * @return true when id and version are both present
   */
  public boolean isValid() {
    // isNotBlank treats whitespace as missing: id "Foo" with version " " gives false.
    return StringUtils.isNotBlank(id) && StringUtils.isNotBlank(version);
  }

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }

  public String getTitle() {
    return title;
  }

  public String getAuthors() {
    return authors;
  }

  public String getOwners() {
    return owners;
  }

  public String getSummary() {
    return summary;
  }

  public String getCopyright() {
    return copyright;
  }

  public String getReleaseNotes() {
    return releaseNotes;
  }

  public String getDescription() {
    return description;
  }

  public boolean isRequireLicenseAcceptance() {
    return requireLicenseAcceptance;
  }

  public String getProjectUrl() {
    return projectUrl;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public String getLicenseUrl() {
    return licenseUrl;
  }

  public String getTags() {
    return tags;
  }

  public String getLanguage() {
    return language;
  }

  public List<?> getDependencies() {
    return dependencies;
  }

  public List<?> getReferences() {
    return references;
  }

  public List<NuSpecFrameworkAssembly> getFrameworkAssemblies() {
    return frameworkAssemblies;
  }
}
