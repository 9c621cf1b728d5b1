/*
 * SAX Attributes holding exactly one attribute at index 0, with an empty namespace URI and the
 * given type; every lookup either matches that one attribute or reports none.
 */
package com.valmedex.util.GStreamable.xml;

import org.xml.sax.Attributes;

public class SingleAttribute implements Attributes
{
  private final String name;
  private final String value;
  private final String type;

  public SingleAttribute(String name, String value, String type) {
    this.name = name;
    this.value = value;
    this.type = type;
  }
  
  public int getIndex(String qName) {
    // A null qName throws NullPointerException, since equals is called on it.
    return qName.equals(name) ? 0 : -1;
  }
  public int getIndex(String uri, String localName) {
    // The uri is ignored; only localName is compared with the single name.
    return getIndex(localName);
  }

  public int getLength() {
    return 1;
  }
  public String getLocalName(int index) {
    // Any index other than 0 gives null instead of throwing.
    return index == 0 ? name : null;
  }
  public String getQName(int index) {
    return index == 0 ? name : null;
  }
  public String getType(int index) {
    return index == 0 ? type : null;
  }
  public String getType(String qName) {
    return qName.equals(name) ? type : null;
  }
  public String getType(String uri, String localName) {
    return getType(localName);
  }
  public String getURI(int index) {
    // The one attribute has no namespace, so its URI is the empty string.
    return index == 0 ? "" : null;
  }
  public String getValue(int index) {
    return index == 0 ? value : null;
  }
  public String getValue(String qName) {
    return qName.equals(name) ? value : null;
  }
  public String getValue(String uri, String localName) {
    return getValue(localName);
  }
}
