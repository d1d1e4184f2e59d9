/*
 * An Atom link element with rel, title and href written as attributes; the values are set only
 * through the constructor, and Feed builds its next link with a null title.
 */
package org.jalrenor.repomd.nuget.odata.feed;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("link")
public class Link implements Serializable {

  @XStreamAsAttribute
  private String rel;

  @XStreamAsAttribute
  private String title;

  @XStreamAsAttribute
  private String href;

  public Link(String rel, String title, String href) {
    this.rel = rel;
    this.title = title;
    this.href = href;
  }
}
