/*
 * Writes a Properties object as a fixed sequence of d: elements, in the order of the calls in
 * marshal. Each value goes through write, which marks null with m:null, or adds the m:type when
 * one is given and writes the value's toString as text. Primitive counts and flags are boxed and
 * so never null. Reading is refused, so this converter only serves output.
 */
package org.jalrenor.repomd.nuget.odata.feed.converter;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.nuget.odata.feed.Properties;
import org.odata4j.internal.InternalUtil;

/**
 * Writes the m:properties of an entry as d: elements, typed with m:type where they are not text
 * and marked m:null="true" where they have no value. Writing only.
 */
public class PropertiesConverter implements Converter {

  /**
   * The m:type values; text properties pass null and get no m:type attribute.
   */
  private static final String INT32 = "Edm.Int32";
  private static final String INT64 = "Edm.Int64";
  private static final String BOOLEAN = "Edm.Boolean";
  private static final String DATE_TIME = "Edm.DateTime";

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Properties properties = (Properties) source;
    write(writer, "Id", null, properties.getId());
    write(writer, "Version", null, properties.getVersion());
    write(writer, "NormalizedVersion", null, properties.getNormalizedVersion());
    write(writer, "Authors", null, properties.getAuthors());
    write(writer, "Copyright", null, properties.getCopyright());
    write(writer, "Created", DATE_TIME, properties.getCreated());
    write(writer, "Dependencies", null, properties.getDependencies());
    write(writer, "Description", null, properties.getDescription());
    // The long count is written as its decimal text under the Edm.Int32 type, for example 0 when
    // unset.
    write(writer, "DownloadCount", INT32, properties.getDownloadCount());
    write(writer, "GalleryDetailsUrl", null, properties.getGalleryDetailsUrl());
    write(writer, "IconUrl", null, properties.getIconUrl());
    // Boolean toString gives the text true or false.
    write(writer, "IsLatestVersion", BOOLEAN, properties.isLatestVersion());
    write(writer, "IsAbsoluteLatestVersion", BOOLEAN, properties.isAbsoluteLatestVersion());
    // Derived rather than stored: 1.0.0-beta gives true, 1.0.0 gives false, and a null version
    // gives false, because StringUtils.contains returns false on null. So this element is never
    // m:null.
    write(writer, "IsPrerelease", BOOLEAN, StringUtils.contains(properties.getVersion(), "-"));
    write(writer, "Language", null, properties.getLanguage());
    write(writer, "Published", DATE_TIME, properties.getPublished());
    write(writer, "LicenseUrl", null, properties.getLicenseUrl());
    write(writer, "LicenseNames", null, properties.getLicenseNames());
    write(writer, "LicenseReportUrl", null, properties.getLicenseReportUrl());
    write(writer, "PackageHash", null, properties.getPackageHash());
    write(writer, "PackageHashAlgorithm", null, properties.getPackageHashAlgorithm());
    write(writer, "PackageSize", INT64, properties.getPackageSize());
    write(writer, "ProjectUrl", null, properties.getProjectUrl());
    write(writer, "ReportAbuseUrl", null, properties.getReportAbuseUrl());
    write(writer, "ReleaseNotes", null, properties.getReleaseNotes());
    write(writer, "RequireLicenseAcceptance", BOOLEAN, properties.isRequireLicenseAcceptance());
    write(writer, "Summary", null, properties.getSummary());
    write(writer, "Tags", null, properties.getTags());
    write(writer, "Title", null, properties.getTitle());
    write(writer, "VersionDownloadCount", INT32, properties.getVersionDownloadCount());
    write(writer, "MinClientVersion", null, properties.getMinClientVersion());
    // Only this date is formatted here; a null DateTime is passed on as null and becomes m:null.
    write(writer, "LastEdited", DATE_TIME,
        properties.getLastEdited() != null ? InternalUtil.toString(properties.getLastEdited()) : null);
    write(writer, "LastUpdated", DATE_TIME, properties.getLastUpdated());
  }

  /**
   * For example, write(w, "PackageSize", INT64, 1234L) gives a d:PackageSize element with m:type
   * Edm.Int64 and text 1234, and write(w, "Title", null, null) gives an empty d:Title with m:null
   * true. An empty string is a value, so it gives an element with empty text and no m:null.
   */
  private void write(HierarchicalStreamWriter writer, String name, String type, Object value) {
    writer.startNode("d:" + name);
    if (value == null) {
      writer.addAttribute("m:null", "true");
    } else {
      if (type != null) {
        // Attributes are added before setValue, because they must precede the element's content.
        writer.addAttribute("m:type", type);
      }
      writer.setValue(value.toString());
    }
    writer.endNode();
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // Reading a feed back into Properties therefore fails with this exception.
    throw new UnsupportedOperationException("NuGet feed properties are written only");
  }

  @Override
  public boolean canConvert(Class type) {
    return Properties.class.equals(type);
  }
}
