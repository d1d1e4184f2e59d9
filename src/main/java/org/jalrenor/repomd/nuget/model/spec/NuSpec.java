package org.jalrenor.repomd.nuget.model.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The root element of a nuspec.
 */
@XStreamAlias("package")
public class NuSpec {

  private NuSpecMetadata metadata;

  public NuSpecMetadata getMetadata() {
    return metadata;
  }
}
