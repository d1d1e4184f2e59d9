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

  private static final String INT32 = "Edm.Int32";
  private static final String INT64 = "Edm.Int64";
  private static final String BOOLEAN = "Edm.Boolean";
  private static final String DATE_TIME = "Edm.DateTime";

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Properties p = (Properties) source;
    write(writer, "Id", null, p.getId());
    write(writer, "Version", null, p.getVersion());
    write(writer, "NormalizedVersion", null, p.getNormalizedVersion());
    write(writer, "Authors", null, p.getAuthors());
    write(writer, "Copyright", null, p.getCopyright());
    write(writer, "Created", DATE_TIME, p.getCreated());
    write(writer, "Dependencies", null, p.getDependencies());
    write(writer, "Description", null, p.getDescription());
    write(writer, "DownloadCount", INT32, p.getDownloadCount());
    write(writer, "GalleryDetailsUrl", null, p.getGalleryDetailsUrl());
    write(writer, "IconUrl", null, p.getIconUrl());
    write(writer, "IsLatestVersion", BOOLEAN, p.isLatestVersion());
    write(writer, "IsAbsoluteLatestVersion", BOOLEAN, p.isAbsoluteLatestVersion());
    write(writer, "IsPrerelease", BOOLEAN, StringUtils.contains(p.getVersion(), "-"));
    write(writer, "Language", null, p.getLanguage());
    write(writer, "Published", DATE_TIME, p.getPublished());
    write(writer, "LicenseUrl", null, p.getLicenseUrl());
    write(writer, "LicenseNames", null, p.getLicenseNames());
    write(writer, "LicenseReportUrl", null, p.getLicenseReportUrl());
    write(writer, "PackageHash", null, p.getPackageHash());
    write(writer, "PackageHashAlgorithm", null, p.getPackageHashAlgorithm());
    write(writer, "PackageSize", INT64, p.getPackageSize());
    write(writer, "ProjectUrl", null, p.getProjectUrl());
    write(writer, "ReportAbuseUrl", null, p.getReportAbuseUrl());
    write(writer, "ReleaseNotes", null, p.getReleaseNotes());
    write(writer, "RequireLicenseAcceptance", BOOLEAN, p.isRequireLicenseAcceptance());
    write(writer, "Summary", null, p.getSummary());
    write(writer, "Tags", null, p.getTags());
    write(writer, "Title", null, p.getTitle());
    write(writer, "VersionDownloadCount", INT32, p.getVersionDownloadCount());
    write(writer, "MinClientVersion", null, p.getMinClientVersion());
    write(writer, "LastEdited", DATE_TIME,
        p.getLastEdited() != null ? InternalUtil.toString(p.getLastEdited()) : null);
    write(writer, "LastUpdated", DATE_TIME, p.getLastUpdated());
  }

  private void write(HierarchicalStreamWriter writer, String name, String type, Object value) {
    writer.startNode("d:" + name);
    if (value == null) {
      writer.addAttribute("m:null", "true");
    } else {
      if (type != null) {
        writer.addAttribute("m:type", type);
      }
      writer.setValue(value.toString());
    }
    writer.endNode();
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    throw new UnsupportedOperationException("NuGet feed properties are written only");
  }

  @Override
  public boolean canConvert(Class type) {
    return Properties.class.equals(type);
  }
}
