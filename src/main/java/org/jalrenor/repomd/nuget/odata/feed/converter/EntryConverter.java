/*
 * Writes an Entry through reflection, with a mapper wrapper that leaves out only the lowerCaseId
 * field declared in Entry. When the entry asks for XML attributes, they are added before the
 * reflective pass writes the child elements.
 */
package org.jalrenor.repomd.nuget.odata.feed.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.nuget.odata.feed.Entry;

/**
 * Writes a feed entry field by field, without its lowerCaseId. An entry that stands alone (not in
 * a feed) also gets xml:base and the namespace declarations.
 */
public class EntryConverter extends ReflectionConverter {

  public EntryConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
    // The check names Entry as the declaring class, so a field called lowerCaseId in any other
    // class is still written.
    super(new MapperWrapper(mapper) {
      @Override
      public boolean shouldSerializeMember(Class definedIn, String fieldName) {
        return !(Entry.class.equals(definedIn) && "lowerCaseId".equals(fieldName))
            && super.shouldSerializeMember(definedIn, fieldName);
      }
    }, reflectionProvider);
  }

  @Override
  public void marshal(Object original, HierarchicalStreamWriter writer, MarshallingContext context) {
    Entry entry = (Entry) original;
    if (entry.isAddXmlAttributes()) {
      // The entry id is the entity URL, e.g. {base}/Packages(Id='Foo',Version='1.2.0')
      writer.addAttribute("xml:base", StringUtils.substringBeforeLast(entry.getId(), "/") + "/");
      writer.addAttribute("xmlns", "http://www.w3.org/2005/Atom");
      writer.addAttribute("xmlns:d", "http://schemas.microsoft.com/ado/2007/08/dataservices");
      writer.addAttribute("xmlns:m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
    }
    // Must run after the attributes, since attributes belong to the open element and have to come
    // before its children are written.
    super.marshal(original, writer, context);
  }

  @Override
  public boolean canConvert(Class type) {
    // An exact class match, so subclasses of Entry are not handled by this converter.
    return Entry.class.equals(type);
  }
}
