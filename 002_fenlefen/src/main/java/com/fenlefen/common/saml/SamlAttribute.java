package com.fenlefen.common.saml;

import java.util.ArrayList;

/** A SAML attribute: its name, namespace (or name format) and values (a null value stands for xsi:nil). */
public class SamlAttribute {
  private final String name;
  private final String namespace;
  /**
   * Held as passed, not copied; later changes by the caller show in toString.
   */
  private final ArrayList values;

  public SamlAttribute(String name, String namespace, ArrayList values) {
    this.name = name;
    this.namespace = namespace;
    this.values = values;
  }

  public String getName() {
    return name;
  }

  public String getNamespace() {
    return namespace;
  }

  public String toString() {
    return name + " (" + namespace + ") = " + values;
  }
}
