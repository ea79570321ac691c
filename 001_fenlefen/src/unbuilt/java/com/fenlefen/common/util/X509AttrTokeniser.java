package com.fenlefen.common.util;

import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps each attribute name of an X.509 distinguished name, in lowercase, to its values;
 * construction never throws, a failed parse only marks the instance invalid.
 */
@SuppressWarnings("serial")
public final class X509AttrTokeniser extends HashMap<String, List<String>> 
{
  
  /**
   * Keys are matched against the attribute name exactly as written in the input, before it is
   * lowercased.
   */
  private static Hashtable<String, String> replace = new Hashtable<String, String>();
  static {  
    // Map the telephone number object identifier to its name
    replace.put("OID.2.5.4.20", "telephoneNumber");
    replace.put("2.5.4.20", "telephoneNumber");

    // Map the mail object identifier to its name
    replace.put("OID.0.9.2342.19200300.100.1.3", "mail");
    replace.put("0.9.2342.19200300.100.1.3", "mail");

    // Map alternative e-mail attribute names to EMAILADDRESS
    replace.put("EMAIL", "EMAILADDRESS");
    replace.put("E", "EMAILADDRESS");
  }  
  
  private String source;
  private boolean invalid = false;
  
  public X509AttrTokeniser(String tokens)
  {
    this.source = tokens;
    tokeniseAttributes(tokens);
  }
  
  /**
   * Lowercases the name, so lookups ignore case; a null name is looked up as the null key.
   */
  public List<String> get(String attrName)
  {
    String key = attrName!=null? attrName.toLowerCase() : null;  
    return super.get(key);
  }
  
  public String getSource()
  {
    return source;
  }
  
  public boolean isValid()
  {
    return !invalid;
  }
  
  /**
   * True when every value of every attribute of other is among our values for that attribute;
   * order and duplicates are ignored, and an other with no attributes gives true.
   */
  public boolean contains(X509AttrTokeniser other)
  {
    if (other == null) {
      return false;
    }
    
    Set<String> keys = other.keySet();
    for (String key : keys) {
      List<String> otherValues = other.get(key);
      List<String> ourValues = get(key);
      if (otherValues==null || ourValues==null) {
        return false;
      }
      
      for (String otherValue : otherValues) {
        if (!ourValues.contains(otherValue)) {
          return false;
        }
      }
    }
    
    return true;
  }
  
  private void tokeniseAttributes(String input)
  {    
    if (StringUtils.isBlank(input)) {
      Trace.error("Failed to tokenise X509 attribute: input is empty/blank");
      invalid = true;
      return;
    }
    
    try {
      // Use LdapName to break the input into RDNs and collect the attributes of each RDN
      LdapName dname = new LdapName(input);
      
      // Process the RDNs in reverse order
      List<Rdn> rdns = new ArrayList<Rdn>(dname.getRdns());
      // LdapName lists the rightmost RDN first, so reversing gives left-to-right order:
      // "CN=a,OU=x,OU=y" yields ou = [x, y].
      Collections.reverse(rdns);

      for (Rdn rdn : rdns) {
        NamingEnumeration<? extends Attribute> all = rdn.toAttributes().getAll();
        while (all.hasMore()) {
          Attribute att = all.next();
          
          // Get the values of this AVA
          NamingEnumeration<?> attValues = att.getAll();
          
          // Get the attribute name
          String name = att.getID();
          
          // Convert some attribute names to newer ones
          String replacement = replace.get(name);
          if (replacement != null) {
            name = replacement;
          }
          
          // Add it to the list
          List<String> values = get(name);
          if (values == null) {
            values = new ArrayList<String>();
          }
          while (attValues.hasMore()) {
            Object value = attValues.next();
            // Non-string values, such as hex-encoded ones, are turned back into escaped text.
            values.add((value instanceof String ? (String)value : Rdn.escapeValue(value)).trim());
          }
          
          // Always store attribute names in lowercase
          name = name.toLowerCase();
          put(name, values);
        }
      }
    }
    catch (Exception e) {
      // Attributes stored before the failure stay in the map.
      Trace.error("Failed to tokenise X509 attribute: "+input, e);
      invalid = true;
    }
  }
  
}
