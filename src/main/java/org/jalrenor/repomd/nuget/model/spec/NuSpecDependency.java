/*
 * One dependency element of a nuspec, with id and version read from attributes and kept as the
 * text given; the constructor also lets code build one directly.
 */
package org.jalrenor.repomd.nuget.model.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("dependency")
public class NuSpecDependency implements Serializable {

  @XStreamAsAttribute
  private String id;

  @XStreamAsAttribute
  private String version;

  public NuSpecDependency(String id, String version) {
    this.id = id;
    this.version = version;
  }

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }
}
