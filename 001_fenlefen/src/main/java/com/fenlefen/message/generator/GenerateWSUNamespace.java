/*
 * Yields the WS utility namespace text, derived from the WS namespace found in the document or the
 * default when none is found. Any exception is traced and gives null.
 */
package com.fenlefen.message.generator;

import com.fenlefen.common.DefaultNamespace;
import com.fenlefen.security.Appender;
import com.fenlefen.trace.Trace;

public class GenerateWSUNamespace extends ValueCalculator{

  @Override
  public NodeValue getValue() {
    try {
      String wsse = Appender.findWSNamespace(doc);
      String wsu = null;
      
      if (wsse == null) {
          wsu = DefaultNamespace.getWSSEUtilityNamespace();
      } else {
          wsu = Appender.getWSUNamespace(wsse);
      } 
          
      return new TextNodeValue(wsu);
    } catch (Exception e) {
      Trace.error(e);
      return null;
    }
  }

}
