/*
 * Scans the entries of a nupkg zip stream in order and parses the first root-level entry whose
 * name ends in .nuspec, in any case, with an XStream set up for the nuspec model classes. A parse
 * failure, a broken zip, a missing nuspec or a nuspec without metadata each end in a logged
 * warning and a new empty metadata object. Callers therefore never get null and must call isValid
 * on the result.
 */
package org.jalrenor.repomd.nuget.helper;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.nuget.model.spec.NuSpec;
import org.jalrenor.repomd.nuget.model.spec.NuSpecDependency;
import org.jalrenor.repomd.nuget.model.spec.NuSpecDependencyGroup;
import org.jalrenor.repomd.nuget.model.spec.NuSpecFrameworkAssembly;
import org.jalrenor.repomd.nuget.model.spec.NuSpecMetadata;
import org.jalrenor.repomd.nuget.model.spec.NuSpecReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the metadata of the first *.nuspec at the root of a .nupkg (a zip).
 */
public class NuGetSpecReader {
  private static final Logger log = LoggerFactory.getLogger(NuGetSpecReader.class);

  /**
   * @return the metadata; an empty, invalid one when the package has no readable nuspec
   */
  public static NuSpecMetadata read(InputStream nupkg) {
    try {
      ZipInputStream zip = new ZipInputStream(nupkg);
      ZipEntry zipEntry;
      while ((zipEntry = zip.getNextEntry()) != null) {
        String name = zipEntry.getName();
        // A name with a slash lies in a subfolder and is skipped, so "Foo.NuSpec" is parsed but
        // "content/x.nuspec" is not.
        if (!zipEntry.isDirectory() && !name.contains("/") && name.toLowerCase().endsWith(".nuspec")) {
          // Only the bytes of the current entry are read, because the zip stream reports end of
          // data at the entry boundary.
          byte[] nuspec = IOUtils.toByteArray(zip);
          NuSpec nuSpec = (NuSpec) xStream().fromXML(new ByteArrayInputStream(nuspec));
          if (nuSpec != null && nuSpec.getMetadata() != null) {
            return nuSpec.getMetadata();
          }
          // A nuspec without a metadata element ends the search; later root-level nuspec entries
          // are not tried.
          break;
        }
      }
      log.warn("No nuspec found at the root of the NuPkg");
    } catch (Exception e) {
      log.warn("Unable to read the nuspec of the NuPkg: {}", e.getMessage());
      log.debug("Unable to read the nuspec of the NuPkg", e);
    }
    return new NuSpecMetadata();
  }

  /**
   * A new XStream is built on each call. Processing the annotations makes aliases such as package
   * and metadata apply, the wildcard permits the model package types to be built from XML, and
   * unknown elements are skipped instead of failing the parse.
   */
  private static XStream xStream() {
    XStream xStream = new XStream();
    xStream.processAnnotations(new Class[]{NuSpec.class, NuSpecMetadata.class, NuSpecDependency.class,
        NuSpecDependencyGroup.class, NuSpecReference.class, NuSpecFrameworkAssembly.class});
    xStream.allowTypesByWildcard(new String[]{"org.jalrenor.repomd.nuget.model.spec.**"});
    xStream.ignoreUnknownElements();
    return xStream;
  }
}
