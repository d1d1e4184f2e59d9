/*
 * Represents one NuGet package as an Atom feed entry carrying OData properties, readable by
 * XStream and exposed through odata4j entity interfaces. Atom-level fields such as id, title,
 * summary, updated, author, links, category and content sit directly on the entry. Most package
 * data is delegated to the nested Properties object, so nearly every getter dereferences
 * properties. One constructor builds an entry from parsed Properties, another from an odata4j
 * entity and a request base URI, and a third creates a minimal entry from an id and version.
 * Equality and hashing use only id and version.
 */
package org.jalrenor.repomd.nuget.odata.feed;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.nuget.odata.feed.converter.EntryConverter;
import org.jalrenor.repomd.nuget.odata.feed.converter.PropertiesConverter;
import org.jalrenor.repomd.nuget.odata.feed.converter.TypeAttributeConverter;
import org.jalrenor.repomd.util.PathUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.odata4j.core.OAtomEntity;
import org.odata4j.core.OAtomStreamEntity;
import org.odata4j.core.OEntity;
import org.odata4j.edm.EdmType;
import org.odata4j.internal.InternalUtil;

/**
 * <code>
 * <m:properties>
 * <d:Id>StructureMap</d:Id>
 * <d:Version>2.6.3</d:Version>
 * <d:NormalizedVersion>2.6.3</d:NormalizedVersion>
 * <d:Authors />
 * <d:Copyright m:null="true" />
 * <d:Created m:type="Edm.DateTime">2012-06-19T23:56:13.937-07:00</d:Created>
 * <d:Dependencies m:null="true" />
 * <d:Description>StructureMap-Easy reflection based Dependency Injection in .Net
 * </d:Description>
 * <d:DownloadCount m:type="Edm.Int32">64971</d:DownloadCount>
 * <d:GalleryDetailsUrl>
 * https://copper.codeplex.com/downloads/get/562183
 * </d:GalleryDetailsUrl>
 * <d:IconUrl m:null="true" />
 * <d:IsLatestVersion m:type="Edm.Boolean">true</d:IsLatestVersion>
 * <d:IsAbsoluteLatestVersion m:type="Edm.Boolean">true</d:IsAbsoluteLatestVersion>
 * <d:IsPrerelease m:type="Edm.Boolean">false</d:IsPrerelease>
 * <d:Language m:null="true" />
 * <d:Published
 * m:type="Edm.DateTime">2012-06-19T23:56:13.937-07:00</d:Published>
 * <d:LicenseUrl m:null="true" />
 * <d:LicenseNames m:null="true" />
 * <d:LicenseReportUrl m:null="true" />
 * <d:PackageHash>zecA3mZl8ys3H1M82TJiNMlIOBeTHc4n5TfCiMSpYJP8py1TN6TcUHOp1ICl
 * fgXMdqN2SKO5yXabLD8KtsY5TA==</d:PackageHash>
 * <d:PackageHashAlgorithm>SHA512</d:PackageHashAlgorithm>
 * <d:PackageSize m:type="Edm.Int64">776443</d:PackageSize>
 * <d:ProjectUrl m:null="true" />
 * <d:ReportAbuseUrl>https://www.nuget.org/packages/StructureMap/2.6.3/ReportAbuse
 * </d:ReportAbuseUrl>
 * <d:ReleaseNotes m:null="true" />
 * <d:RequireLicenseAcceptance m:type="Edm.Boolean">false
 * </d:RequireLicenseAcceptance>
 * <d:Summary />
 * <d:Tags>IoC DI structuremap</d:Tags>
 * <d:Title m:null="true" />
 * <d:VersionDownloadCount m:type="Edm.Int32">19569
 * </d:VersionDownloadCount>
 * <d:MinClientVersion m:null="true" />
 * <d:LastEdited m:null="true" />
 * <d:LastUpdated m:type="Edm.DateTime">2012-06-19T23:56:13.937-07:00
 * </d:LastUpdated>
 * <d:Id>StructureMap</d:Id>
 * </m:properties>
 * </code>
 */

@SuppressWarnings("ALL")
@XStreamAlias("entry")
@XStreamConverter(EntryConverter.class)
public class Entry implements PackageEntityV2, OAtomEntity,
    OAtomStreamEntity {

  /**
   * Holds the package id for parsed entries, but the OEntity constructor stores an absolute URI
   * here instead.
   */
  private String id;
  /**
   * Filled by setId and by the constructors that take a plain id, using toLowerCase with the
   * default locale.
   */
  private String lowerCaseId;
  @XStreamConverter(TypeAttributeConverter.Text.class)
  private String title;
  @XStreamConverter(TypeAttributeConverter.Text.class)
  private String summary;
  private String updated;
  private Author author;
  /**
   * Implicit list: each link element in the XML becomes an item, with no wrapping element.
   */
  @XStreamImplicit(itemFieldName = "link")
  private List<Link> links;
  private Category category;
  private Entry.Content content;

  /**
   * Read and written as m:properties through PropertiesConverter.
   */
  @XStreamAlias("m:properties")
  @XStreamConverter(PropertiesConverter.class)
  private Properties properties;

  /**
   * Excluded from XStream input and output, so an entry built by XStream always starts with false.
   */
  @XStreamOmitField
  private boolean addXmlAttributes = false;

  /**
   * Default constructor for file parsing (xstream)
   */
  public Entry() {
  }

  /**
   * Constructor to create an Entry based on file meta data
   *
   * @param resultEntryProperties Newly parsed file properties
   */
  public Entry(Properties resultEntryProperties) {
    // The id must be read first because lowerCaseId and the content source are built from it; a
    // null id throws NullPointerException on toLowerCase.
    this.id = resultEntryProperties.getId();
    this.lowerCaseId = this.id.toLowerCase();
    this.title = resultEntryProperties.getTitle();
    this.summary = resultEntryProperties.getSummary();
    this.updated = resultEntryProperties.getLastUpdated();
    this.author = new Author(resultEntryProperties.getAuthors());
    this.category = new Category();
    // The content source is a relative download path: id Foo with version 1.2.0 gives
    // Download/Foo/1.2.0.
    this.content = new Content(
        "Download/" + this.id + "/" + resultEntryProperties.getVersion());
    this.properties = resultEntryProperties;
  }

  /**
   * Constructor to create entry object from internal repository entity
   *
   * @param entity Internal repo entity
   * @param baseUri Request base url
   * @param xmlAttributes Whether or not to display xml attributes in feed
   */
  public Entry(OEntity entity, String baseUri, boolean xmlAttributes) {
    // The relative id is shared by the entry id and both links, so the edit and self links point
    // at the same resource.
    String relId = InternalUtil.getEntityRelId(entity);
    this.id = PathUtils.addTrailingSlash(baseUri) + relId;
    OAtomEntity oae = entity.findExtension(OAtomEntity.class);
    // This Entry extension is used only to supply the Properties assigned at the end.
    Entry entry = entity.findExtension(Entry.class);
    this.title = oae.getAtomEntityTitle();
    String entitySummary = oae.getAtomEntitySummary();
    if (entitySummary != null) {
      this.summary = entitySummary;
    }
    // Defaults to the current time in UTC, replaced by the entity's own updated time when one
    // exists, which is read as UTC.
    DateTime utc = new DateTime().withZone(DateTimeZone.UTC);
    String updated = InternalUtil.toString(utc);
    LocalDateTime entityUpdated = oae.getAtomEntityUpdated();
    if (entityUpdated != null) {
      updated = InternalUtil.toString(entityUpdated.toDateTime(DateTimeZone.UTC));
    }
    this.updated = updated;
    this.author = new Author(oae.getAtomEntityAuthor());
    this.links = Lists
        .newArrayList(new Link("edit", entity.getEntitySet().getType().getName(), relId),
            new Link("self", entity.getEntitySet().getType().getName(), relId));
    this.category = new Category();

    this.content = new Content(PathUtils.addTrailingSlash(baseUri) + entity
        .findExtension(OAtomStreamEntity.class).getAtomEntitySource());
    // The Properties object is taken by reference from the entity's Entry extension, so both
    // entries share the same package data.
    this.properties = entry.getProperties();
    setAddXmlAttributes(xmlAttributes);
  }

  /**
   * Constructor to create an Entry based on file id and version
   *
   * @param id Id of the file
   * @param version Version of file
   */
  public Entry(String id, String version) {
    // Builds a minimal entry whose Properties hold only id and version, which is all that equals
    // and hashCode compare.
    this.id = id;
    this.lowerCaseId = id.toLowerCase();
    this.properties = new Properties();
    this.properties.setVersion(version);
    this.properties.setId(id);
  }


  public boolean isAddXmlAttributes() {
    return addXmlAttributes;
  }

  public void setAddXmlAttributes(boolean addXmlAttributes) {
    this.addXmlAttributes = addXmlAttributes;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getLowerCaseId() {
    return lowerCaseId;
  }

  /**
   * Setting the id also recomputes lowerCaseId, and a null id throws.
   */
  public void setId(String id) {
    this.id = id;
    this.lowerCaseId = id.toLowerCase();
  }

  @Override
  public String getVersion() {
    // Like most getters below, this reads from properties and throws NullPointerException when
    // properties is null.
    return this.properties.getVersion();
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public long getVersionDownloadCount() {
    return this.properties.getVersionDownloadCount();
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getUpdated() {
    return updated;
  }

  public void setUpdated(String updated) {
    this.updated = updated;
  }

  public Author getAuthor() {
    return author;
  }

  public void setAuthor(Author author) {
    this.author = author;
  }

  public List<Link> getLinks() {
    return links;
  }

  public void setLinks(List<Link> links) {
    this.links = links;
  }

  public Category getCategory() {
    return category;
  }

  public void setCategory(Category category) {
    this.category = category;
  }

  public Content getContent() {
    return content;
  }

  public void setContent(Content content) {
    this.content = content;
  }

  @Override
  public String getCopyright() {
    return this.properties.getCopyright();
  }

  @Override
  public String getCreated() {
    return this.properties.getCreated();
  }

  @Override
  public String getDependencies() {
    return this.properties.getDependencies();
  }

  @Override
  public String getDescription() {
    return this.properties.getDescription();
  }

  @Override
  @Nullable
  public String getNormalizedVersion() {
    return this.properties.getNormalizedVersion();
  }

  @Override
  @Nullable
  public DateTime getLastEdited() {
    return this.properties.getLastEdited();
  }

  @Override
  @Nullable
  public String getLicenseReportUrl() {
    return this.properties.getLicenseReportUrl();
  }

  @Override
  @Nullable
  public String getLicenseNames() {
    return this.properties.getLicenseNames();
  }

  @Override
  public String getIconUrl() {
    return this.properties.getIconUrl();
  }

  @Override
  public boolean getIsLatestVersion() {
    return this.properties.isLatestVersion();
  }

  @Override
  public void setLatestVersion(boolean latestVersion) {
    this.properties.setLatestVersion(latestVersion);
  }

  @Override
  public boolean getIsAbsoluteLatestVersion() {
    return this.properties.isAbsoluteLatestVersion();
  }

  @Override
  public void setAbsoluteLatestVersion(boolean absoluteLatestVersion) {
    this.properties.setAbsoluteLatestVersion(absoluteLatestVersion);
  }

  @Override
  public boolean getIsPreRelease() {
    // A version counts as prerelease when it contains a hyphen: 1.0.0-beta gives true, 1.0.0 gives
    // false, and a null version gives false because StringUtils.contains accepts null.
    return StringUtils.contains(getVersion(), "-");
  }

  @Override
  public boolean getIsPrerelease() {
    // Uses the same hyphen test as getIsPreRelease; both spellings are overrides of supertype
    // methods.
    return StringUtils.contains(getVersion(),"-");
  }

  @Override
  public String getPublished() {
    return this.properties.getPublished();
  }

  @Override
  public String getLanguage() {
    return this.properties.getLanguage();
  }

  @Override
  public String getLicenseUrl() {
    return this.properties.getLicenseUrl();
  }

  @Override
  public String getPackageHash() {
    return this.properties.getPackageHash();
  }

  @Override
  public String getPackageHashAlgorithm() {
    return this.properties.getPackageHashAlgorithm();
  }

  @Override
  public long getPackageSize() {
    return this.properties.getPackageSize();
  }

  @Override
  public String getProjectUrl() {
    return this.properties.getProjectUrl();
  }

  @Override
  public String getReportAbuseUrl() {
    return this.properties.getReportAbuseUrl();
  }

  @Override
  public String getReleaseNotes() {
    return this.properties.getReleaseNotes();
  }

  @Override
  public boolean getRequireLicenseAcceptance() {
    return this.properties.isRequireLicenseAcceptance();
  }

  @Override
  public String getTags() {
    return this.properties.getTags();
  }

  @Override
  public long getDownloadCount() {
    return this.properties.getDownloadCount();
  }

  @Override
  public String getGalleryDetailsUrl() {
    return this.properties.getGalleryDetailsUrl();
  }

  @Override
  public String getMinClientVersion() {
    return this.properties.getMinClientVersion();
  }

  @Override
  public String getAtomEntityTitle() {
    // The Atom title is the package id, not the title field.
    return getId();
  }

  @Override
  public String getAtomEntitySummary() {
    // The Atom summary is the package description from properties, not the summary field.
    return this.properties.getDescription();
  }

  @Override
  public String getAtomEntityAuthor() {
    if (author != null) {
      // Turns a list-style string such as [a, b] into a,b by dropping the brackets and the space
      // after each comma.
      return getAuthor().getNames().toString().replace("[", "").replace("]", "")
          .replace(", ", ",");
    }
    // An entry without an author yields an empty string rather than null.
    return "";
  }

  @Override
  public LocalDateTime getAtomEntityUpdated() {
    String lastUpdated = this.properties.getLastUpdated();
    // A blank or missing value falls back to the current local time, so this never returns null.
    // Any other text must parse as an ISO date-time, or the LocalDateTime constructor throws.
    if (StringUtils.isBlank(lastUpdated)) {
      return new LocalDateTime();
    }
    return new LocalDateTime(lastUpdated);
  }

  public String getAtomEntityType() {
    return getContent().getType();
  }

  @Override
  public String getAtomEntitySource() {
    return getContent().getSrc();
  }

  public EdmType getType() {
    // Every entry reports the same fixed type name, which matches the Category term.
    return EdmType.getSimple("NuGetGallery.OData.V2FeedPackage");
  }

  /**
   * Fixed Atom category whose term and scheme are constants written as XML attributes, so every
   * entry carries identical values.
   */
  @XStreamAlias("category")
  public static class Category implements Serializable {

    @XStreamAsAttribute
    private final String term = "NuGetGallery.OData.V2FeedPackage";

    @XStreamAsAttribute
    private final String scheme = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";

    public String getTerm() {
      return this.term;
    }

    public String getScheme() {
      return this.scheme;
    }
  }

  /**
   * The Atom content element: type is always application/zip, and src is a relative download path
   * or an absolute URI depending on which Entry constructor set it.
   */
  @XStreamAlias("content")
  public static class Content implements Serializable {

    @XStreamAsAttribute
    private final String type = "application/zip";

    @XStreamAsAttribute
    private String src;

    public Content() {
    }

    public Content(String src) {
      this.src = src;
    }

    public String getType() {
      return type;
    }

    public String getSrc() {
      return src;
    }

    public void setSrc(String src) {
      this.src = src;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Entry entry = (Entry) o;

    // A null-safe comparison in which two null ids count as equal.
    if (getId() != null ? !getId().equals(entry.getId()) : entry.getId() != null) {
      return false;
    }
    // Entries are equal when both id and version match exactly, including case; title, links,
    // counts and every other field are ignored.
    if (getVersion() != null ? !getVersion().equals(entry.getVersion())
        : entry.getVersion() != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields as equals with the multiplier 31, so equal entries always hash
    // alike.
    int result = getId() != null ? getId().hashCode() : 0;
    result = 31 * result + (getVersion() != null ? getVersion().hashCode() : 0);
    return result;
  }

  /**
   * Reads the id from properties, which can differ from getId: the OEntity constructor puts a URI
   * in id but copies properties unchanged from the source entity.
   */
  public String getActualId() {
    return this.properties.getId();
  }

  public Properties getProperties() {
    return properties;
  }
}
