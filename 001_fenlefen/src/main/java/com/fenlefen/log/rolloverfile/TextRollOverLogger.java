/*
 * Writes formatted log messages as text to rolling files through the native FileLogger. configure
 * must run first: it sets up the parent and the signer, then, only when the entity is enabled,
 * chooses the formatter and creates the FileLogger. That FileLogger gets the size limit, name,
 * directory, daily rollover, file count and signing key. Until then, or when the entity is
 * disabled, logger stays null and every write, flush and close does nothing. Writes are
 * synchronized so messages reach the native logger one at a time.
 */
package com.fenlefen.log.rolloverfile;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.PersistentLogger;
import com.fenlefen.log.ReflectiveLogFormatter;
import com.fenlefen.trace.Trace;

import java.io.File;

public class TextRollOverLogger extends PersistentLogger {
  LogFormatter formatter = null;
  FileLogger logger = null;

  public void configure(EntityStore es, PasswordCipher cipher, Entity obj) throws EntityStoreException, RuntimeException {
    configure(es, cipher, obj, true);
  }
  
  public void configure(EntityStore es, PasswordCipher cipher, Entity obj, boolean includeProductHeader) throws EntityStoreException, RuntimeException {
    super.configure(es, cipher, obj);
    // The signer is set up before the enabled check, so it runs even for a disabled logger.
    configureSigner(es, obj);
    boolean enabled = obj.getBooleanValue("enabled");
    if (!enabled) {
      return;
    }
      
    String format = obj.getStringValue("format");
    if (format != null && !format.equalsIgnoreCase("${level} ${timestamp} ${id} '${text}' ${filterType} ${filterName}")) {
      formatter = new ReflectiveLogFormatter(format);
    } else {
      formatter = new LogFormatter();
    }
    
    // maxLogFileSize is in megabytes; the long factors make the product long, so 4096 gives
    // 4294967296 bytes.
    long maxSize = obj.getIntegerValue("maxLogFileSize") * 1024L * 1024L;
    // Blank or missing settings fall back to defaults, giving a file named access.log in the
    // directory newLogs when none are set.
    String baseLogFileName = FileLogger.getSelectorString(obj, "baseLogFileName", "access");
    String logFileNameExtension = FileLogger.getSelectorString(obj, "logFileNameExtension", ".log");
    String directoryName = FileLogger.getSelectorString(obj, "directoryName", "newLogs");
    boolean rollOverDaily = true;
    if (obj.containsKey("rollOverDaily")) {
      rollOverDaily = obj.getBooleanValue("rollOverDaily");
    }
    
    int maxFiles = 20;
    if (obj.containsKey("maxFiles")) {
      maxFiles = obj.getIntegerValue("maxFiles");
    }
    
    File directory = new File(directoryName);
    if (!directory.exists()) {
      directory.mkdirs();
      directory.mkdir();
    }
    logger = new FileLogger(directory, baseLogFileName + logFileNameExtension, maxSize, rollOverDaily, maxFiles, includeProductHeader, getLogSignKey());
  }

  public synchronized void writeLog(com.fenlefen.log.LogMessage msg, Message m) {
    if (logger == null) {
      return;
    }
    
    try {
      String formatMsg = getFormatter().formatLog(msg);
      int logLength = logger.write(formatMsg);
      if (Trace.isVerboseEnabled()) {
        Trace.verbose("Wrote log message of size " + logLength);
      }
    } catch (Exception e) {
      Trace.error("Problem writing the message to the log file: " + e.getMessage());
      // Failures are traced and rethrown unchecked, so the caller sees them.
      throw new RuntimeException(e);
    }
  }
  
  public synchronized void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter){
    if (logger == null) {
      return;
    }
    
    try {
      String formatMsg = formatter.formatLog(msg);
      int logLength = logger.write(formatMsg);
      if (Trace.isVerboseEnabled()) {
        Trace.verbose("Wrote log message of size " + logLength);
      }
    } catch (Exception exp) {
      Trace.error("Problem writing the message payload to the log file: " + exp.getMessage());
      throw new RuntimeException(exp);
    }
  }
  
  /**
   * Writes raw text with no formatting; returns 0 when no logger was created.
   */
  public synchronized int write(String txt) {
    if (logger == null) {
      return 0;
    }
    
    return logger.write(txt);
  }

  public LogFormatter getFormatter() {
    if (formatter == null) {
      formatter = new LogFormatter();
    }
    return formatter;
  }

  public void close() {
    Trace.debug("Closing the rollover");
    if (logger != null) {
      logger.destroy();
    }
  }

  public void flush() {
    if (logger != null) {
      // Flushing here means forcing the native logger to roll.
      logger.forceRoll();
    }
  }
}
