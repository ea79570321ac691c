/*
 * Sends formatted log messages to the local syslog through Syslog. configure must run first: it
 * maps the entity's facility name to a facility number and opens the log, which close later shuts.
 * Each write between them picks a syslog level from the message.
 */
package com.fenlefen.log.syslog;

import com.fenlefen.alert.syslog.SysLogUtil;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.UserDefinedLogger;
import com.fenlefen.system.Syslog;
import com.fenlefen.trace.Trace;

public class LocalUnixSyslogLogger extends UserDefinedLogger {

  public LocalUnixSyslogLogger() { }

  @Override
  public void configure(EntityStore es, PasswordCipher cipher, Entity obj) throws EntityStoreException {
    super.configure(es, obj);
    String facilityName = obj.getStringValue("facility");
    // The facility is read from the logger entity itself, not from a referenced server entity.
    int syslogFacility = SysLogUtil.getFacility(facilityName);
    Trace.debug("opening a connection to local syslog: " + facilityName);
    Syslog.openLog(syslogFacility);
  }

  @Override
  public void writeLog(LogMessage msg, Message m) {
    String formatMsg = this.getFormatter().formatLog(msg);
    int level = getSysLogLevel(msg);
    if (Trace.isVerboseEnabled()) {
      Trace.verbose("writing to local syslog: '" + formatMsg + "' at the level " + level);
    }
    Syslog.writeLog(level, formatMsg);
  }

  public void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) {
    String formatMsg = formatter.formatLog(msg);
    // Payloads use the caller's formatter and the fixed level 5 instead of the level mapping.
    Syslog.writeLog(5, formatMsg);
  }

  // maps the log message level to a syslog level
  private int getSysLogLevel(LogMessage msg) {
    // Example: a message at level 2 goes out at 3, and any level outside 1 to 3 also falls back to
    // 3.
    int level = msg.getLevel();
    switch (level) {
      case 1:
        return 2;
      case 2:
        return 3;
      case 3:
        return 5;
    }
    return 3;
  }

  @Override
  public void close() {
     Syslog.closeLog();
  }

  public void flush() {
  }

}
