/*
 * A plain bean with no XStream annotations, so its values arrive only through the setters. A list
 * that is never set stays null rather than empty, and callers must allow for that.
 */
package org.jalrenor.repomd.nuget.model.spec;

import java.io.Serializable;
import java.util.List;

/**
 * A group element whose first child is a reference (built by {@link GroupConverter}).
 */
public class NuSpecReferenceGroup implements Serializable {

  private String targetFramework;

  private List<NuSpecReference> references;

  public NuSpecReferenceGroup() {
  }

  public String getTargetFramework() {
    return targetFramework;
  }

  public void setTargetFramework(String targetFramework) {
    this.targetFramework = targetFramework;
  }

  public List<NuSpecReference> getReferences() {
    return references;
  }

  public void setReferences(List<NuSpecReference> references) {
    this.references = references;
  }
}
