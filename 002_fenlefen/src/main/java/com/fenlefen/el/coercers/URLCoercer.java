/*
 * Parses a string into a java.net.URL; a missing or unknown protocol raises MalformedURLException,
 * which is rethrown wrapped in a RuntimeException.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;

import java.net.MalformedURLException;
import java.net.URL;

public class URLCoercer implements SelectorCoercion<URL> {

  @Override
  public URL convert(Object value, Class<URL> type) {
	try {
      return new URL (value.toString());
    } catch (MalformedURLException urle) {
      throw new RuntimeException(urle);
    }
  }

  @Override
  public boolean canConvertFrom(Class<?> type) {
    return String.class.isAssignableFrom (type);
  }
}
