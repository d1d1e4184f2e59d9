/*
 * A frameworkAssembly element of a nuspec, with both values taken from attributes; there are no
 * setters, so only XStream fills them while parsing.
 */
package org.jalrenor.repomd.nuget.model.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("frameworkAssembly")
public class NuSpecFrameworkAssembly implements Serializable {

  @XStreamAsAttribute
  private String assemblyName;

  @XStreamAsAttribute
  private String targetFramework;

  public String getAssemblyName() {
    return assemblyName;
  }

  public String getTargetFramework() {
    return targetFramework;
  }
}
