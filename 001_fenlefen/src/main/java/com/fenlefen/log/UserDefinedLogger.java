/*
 * Base logger holding a LogFormatter that configure swaps for a ReflectiveLogFormatter when the
 * entity's "format" is set and differs, ignoring case, from the quoted built-in template;
 * otherwise the plain LogFormatter stays.
 */
package com.fenlefen.log;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

public abstract class UserDefinedLogger implements Logger {
  LogFormatter formatter = new LogFormatter();
  
  /**
   * Recreates the default formatter if the field was set to null.
   */
  public LogFormatter getFormatter() {
    if (formatter == null) {
      formatter = new LogFormatter();
    }
    return formatter;
  }
  
  public void configure(EntityStore es, Entity obj) throws EntityStoreException {
    if (obj.containsKey("format")) {
      String format = obj.getStringValue("format");
      if (format != null && !format.equalsIgnoreCase("${level} ${timestamp} ${id} '${text}' ${filterType} ${filterName}")) {
        formatter = new ReflectiveLogFormatter(format);
      }
    }
  }
}
