/*
 * Produces a GMT-formatted timestamp text value from selectors stored in the filter's public
 * fields.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.common.util.SimpleDateFormatPool;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.lang.reflect.Field;
import java.util.Date;

public class GenerateTimestamp extends ValueCalculator {


  
  @Override
  public NodeValue getValue() { 
    Selector<String> timestampFormat = null;
    long timeOffset = 0;
    try {
      // params[0] names a public field holding the format selector; an optional params[1] names a
      // field holding an offset.
      Class<? extends Filter> c = filter.getClass();
      Field field = c.getField(params.get(0));
      timestampFormat = (Selector<String>) field.get(filter);
      if (params.size() > 1) {
        field = c.getField(params.get(1));
        Selector<Long> lifetime = (Selector<Long>) field.get(filter);
        timeOffset = lifetime.substitute(m);
      }
    } catch (IllegalAccessException e) {
      Trace.error(e);
      return null;
    }  catch (NoSuchFieldException e) {
      Trace.error(e);
      return null;
    }   

    long now = new Date().getTime();
    // The offset is added to epoch milliseconds, so 60000 moves the time one minute ahead.
    Date date = new Date(now + timeOffset);
    String dateString = SimpleDateFormatPool.formatGMT(timestampFormat.substitute(m),date);
    return new TextNodeValue(dateString);
  }

}
