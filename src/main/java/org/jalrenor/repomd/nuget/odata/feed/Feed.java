package org.jalrenor.repomd.nuget.odata.feed;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.repomd.nuget.odata.feed.converter.TypeAttributeConverter;
import org.jalrenor.repomd.util.PathUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.odata4j.internal.InternalUtil;

/**
 * Atom feed of package entries; a "next" link is present while more entries remain.
 */
@XStreamAlias("feed")
public class Feed implements Serializable {

  @XStreamAsAttribute
  @XStreamAlias("xml:base")
  private String base;
  @XStreamAsAttribute
  private final String xmlns = "http://www.w3.org/2005/Atom";
  @XStreamAsAttribute
  @XStreamAlias("xmlns:d")
  private final String xmlnsD = "http://schemas.microsoft.com/ado/2007/08/dataservices";
  @XStreamAsAttribute
  @XStreamAlias("xmlns:m")
  private final String xmlnsM = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
  private String id;
  @XStreamConverter(TypeAttributeConverter.Text.class)
  private String title;
  private String updated;
  @XStreamImplicit(itemFieldName = "entry")
  private List<Entry> entries;
  @XStreamImplicit(itemFieldName = "link")
  private List<Link> links;

  /**
   * @param baseUrl the feed URL without a trailing slash
   * @param title the feed name, e.g. Search
   * @param nextHref the link to the next page, or null when no entries remain
   */
  public Feed(String baseUrl, String title, List<Entry> entries, String nextHref) {
    this.base = PathUtils.addTrailingSlash(baseUrl);
    this.id = this.base + title;
    this.title = title;
    this.updated = InternalUtil.toString(new DateTime().withZone(DateTimeZone.UTC));
    this.entries = new ArrayList<>(entries);
    if (nextHref != null) {
      this.links = new ArrayList<>();
      this.links.add(new Link("next", null, nextHref));
    }
  }
}
