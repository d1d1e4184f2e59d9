/*
 * An XStream converter that reads a nuspec group element as either a reference group or a
 * dependency group. unmarshal reads the targetFramework attribute and peeks at the first child's
 * name. If that name is reference, it collects each child's file attribute; otherwise it reads
 * each child as an id and version dependency. The child list is created only when the element has
 * children, so a childless group keeps a null list, which NuGetMetadataIndexer stores as a bare
 * framework.
 */
package org.jalrenor.repomd.nuget.model.spec;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.path.PathTrackingReader;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.ArrayList;

public class GroupConverter extends ReflectionConverter {

  public GroupConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
    super(mapper, reflectionProvider);
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String targetFramework = reader.getAttribute("targetFramework");
    // The cast requires XStream to hand this converter a PathTrackingReader, or it fails with
    // ClassCastException. Only the first child decides the type, so a group with no children, or
    // one whose first child has another name, becomes a dependency group.
    boolean isReference = "reference"
        .equals(((PathTrackingReader) reader).peekNextChild());
    if (isReference) {
      NuSpecReferenceGroup nuSpecReferenceGroup = new NuSpecReferenceGroup();
      nuSpecReferenceGroup.setTargetFramework(targetFramework);
      if (reader.hasMoreChildren()) {
        nuSpecReferenceGroup.setReferences(new ArrayList<NuSpecReference>());
        // Every child is read as a reference whatever its own name, and only its file attribute is
        // taken.
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          nuSpecReferenceGroup.getReferences().add(
              new NuSpecReference(reader.getAttribute("file")));
          // Each moveDown is paired with moveUp to return to the group element, so hasMoreChildren
          // then checks the next sibling.
          reader.moveUp();
        }
      }
      return nuSpecReferenceGroup;
    } else {
      NuSpecDependencyGroup nuSpecDependencyGroup = new NuSpecDependencyGroup();
      nuSpecDependencyGroup.setTargetFramework(targetFramework);
      if (reader.hasMoreChildren()) {
        nuSpecDependencyGroup.setDependencies(new ArrayList<NuSpecDependency>());
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          nuSpecDependencyGroup.getDependencies().add(
              new NuSpecDependency(reader.getAttribute("id"), reader
                  .getAttribute("version")));
          reader.moveUp();
        }
      }
      return nuSpecDependencyGroup;
    }
  }

  @Override
  public boolean canConvert(Class type) {
    return type.equals(NuSpecDependencyGroup.class)
        || type.equals(NuSpecReferenceGroup.class);
  }

}
