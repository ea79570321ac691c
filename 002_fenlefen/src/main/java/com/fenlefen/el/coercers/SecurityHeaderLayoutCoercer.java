/*
 * Converts a string through SecurityHeaderLayout.valueOf; any exception that call throws is
 * wrapped in an ELException whose message carries the offending text, with the original as its
 * cause.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.policy.security.SecurityHeaderLayout;

import javax.el.ELException;

public class SecurityHeaderLayoutCoercer implements SelectorCoercion<SecurityHeaderLayout>
{
  @Override
  public SecurityHeaderLayout convert(Object value, Class<SecurityHeaderLayout> type)
  {
    try
    {
      return SecurityHeaderLayout.valueOf(value.toString());
    }
    catch (Exception ex)
    {
      throw new ELException("expression error: " + value.toString() , ex);
    }
  }

  @Override
  public boolean canConvertFrom(Class<?> source)
  {
    return String.class.isAssignableFrom(source);
  }
}
