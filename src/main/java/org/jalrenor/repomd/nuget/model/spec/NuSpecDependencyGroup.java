package org.jalrenor.repomd.nuget.model.spec;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.io.Serializable;
import java.util.List;

/**
 * A group element; {@link GroupConverter} turns a group of references into a
 * {@link NuSpecReferenceGroup} instead. A group without children keeps a null list.
 */
@XStreamAlias("group")
@XStreamConverter(GroupConverter.class)
public class NuSpecDependencyGroup implements Serializable {

  private String targetFramework;

  private List<NuSpecDependency> dependencies;

  public NuSpecDependencyGroup() {
  }

  public String getTargetFramework() {
    return targetFramework;
  }

  public void setTargetFramework(String targetFramework) {
    this.targetFramework = targetFramework;
  }

  public List<NuSpecDependency> getDependencies() {
    return dependencies;
  }

  public void setDependencies(List<NuSpecDependency> dependencies) {
    this.dependencies = dependencies;
  }
}
