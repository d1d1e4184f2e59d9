/*
 * A reference element of a nuspec that names one file through its file attribute.
 */
package org.jalrenor.repomd.nuget.model.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("reference")
public class NuSpecReference implements Serializable {

  @XStreamAsAttribute
  private String file;

  public NuSpecReference(String file) {
    this.file = file;
  }

  public String getFile() {
    return file;
  }
}
