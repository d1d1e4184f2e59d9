/*
 * Writes a value as element text plus a type attribute whose value is fixed by the subclass
 * constructor. Text, used on the feed title, fixes it as text. Reading returns the element text
 * alone and does not check the attribute.
 */
package org.jalrenor.repomd.nuget.odata.feed.converter;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes a text field as its value plus a type attribute, e.g. {@code <title type="text">Foo</title>}.
 */
public abstract class TypeAttributeConverter implements Converter {

  private final String type;

  protected TypeAttributeConverter(String type) {
    this.type = type;
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    writer.addAttribute("type", type);
    // toString is called on the value, so the converter writes any object's string form, not only
    // strings.
    writer.setValue(source.toString());
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return reader.getValue();
  }

  @Override
  public boolean canConvert(Class type) {
    return String.class.equals(type);
  }

  /**
   * Used through the annotation on Feed.title, which gives title the type text.
   */
  public static class Text extends TypeAttributeConverter {
    public Text() {
      super("text");
    }
  }
}
