/*
 * Splits a comma-separated author string into trimmed, non-blank names, which XStream writes as
 * repeated name elements directly inside author. For example "A, ,B " gives A and B, and null
 * gives no names, because defaultString turns it into an empty string first.
 */
package org.jalrenor.repomd.nuget.odata.feed;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Atom author: one name element per comma-separated name.
 */
@XStreamAlias("author")
public class Author implements Serializable {

  @XStreamImplicit(itemFieldName = "name")
  private ArrayList<String> names = new ArrayList<>();

  public Author(String commaSeparatedNames) {
    for (String name : StringUtils.split(StringUtils.defaultString(commaSeparatedNames), ',')) {
      if (StringUtils.isNotBlank(name)) {
        names.add(name.trim());
      }
    }
  }

  public List<String> getNames() {
    return names;
  }
}
