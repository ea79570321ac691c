package com.fenlefen.log.console;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.LoggerAdapter;
import com.fenlefen.log.ReflectiveLogFormatter;

public class ConsoleLogger extends LoggerAdapter {
  LogFormatter formatter = null;
  
  public void configure(EntityStore es, PasswordCipher cipher, Entity obj) throws EntityStoreException, RuntimeException {
    super.configure(es, cipher, obj);
    String format = obj.getStringValue("format");
    if (format != null && !format.equalsIgnoreCase("${level} ${timestamp} ${id} '${text}' ${filterType} ${filterName}")) {
      formatter = new ReflectiveLogFormatter(format);
    } else {
      formatter = new LogFormatter();
    }
  }

  /**
   * Uses the formatter chosen by configure, or a plain LogFormatter if configure never ran.
   */
  public void writeLog(LogMessage msg, Message m) {
    String formatMsg = getFormatter().formatLog(msg);
    System.out.println(formatMsg);
  }

  /**
   * Ignores this logger's formatter and uses the one passed in.
   */
  public void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) {
    String formatMsg = formatter.formatLog(msg);
    System.out.println(formatMsg);
  }

  public LogFormatter getFormatter() {
    if (formatter == null) {
      formatter = new LogFormatter(); 
    }
    return formatter;
  }

  public void flush() {
    System.out.flush();
  }
}
