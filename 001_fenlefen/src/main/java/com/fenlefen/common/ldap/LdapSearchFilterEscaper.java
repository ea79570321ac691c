package com.fenlefen.common.ldap;

import com.fenlefen.el.StringEncoder;
import com.fenlefen.trace.Trace;

/**
 * Class that implements EL path mapping function for LDAP dn/filter escape string
 */
public class LdapSearchFilterEscaper implements StringEncoder
{
  private String []fromStrs = {"\\", "*", "(", ")", "\u0000"};
  private String []toStrs =   {"\\5c", "\\2a", "\\28", "\\29", "\\00"};

  static boolean escapeLDAPQuery = true;

  static
  {
    String avoidLDAPQueryEscaping = System.getProperty ("avoidLDAPQueryEscaping");
    if ((avoidLDAPQueryEscaping != null) && (avoidLDAPQueryEscaping.length() > 0))
    {
    	escapeLDAPQuery = false;
    }

    Trace.debug ("Escape LDAP queries? " + escapeLDAPQuery);
  }

  /**
   * Escape LDAP search filter special characters, unless escaping
   * has been disabled and is not forced.
   *
   * @param value - Input string.
   * @param applyEncoding - if True apply encoding despite escaping flag
   * @return escaped filtered output.
   */
  public String encode (String value, boolean applyEncoding)
  {
    String result;

    if (escapeLDAPQuery || applyEncoding)
    {
      result = value ;
      // escape the relevant parts
      for (int i = 0 ; i < fromStrs.length ; i++)
      {
         result = result.replace(fromStrs[i], toStrs[i]);
      }
    }

    else
    {
      result = value;
    }

    return result;
  }

  /**
   * Escape LDAP search filter special characters, unless escaping
   * has been disabled.
   *
   * @param value - Input string.
   * @return escaped filtered output.
   */
  public String encode (String value)
  {
		return encode (value, false);
  }
}
