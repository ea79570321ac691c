/*
 * Sends formatted log messages to a remote syslog server through a SyslogQuietWriter. configure
 * follows the logger's reference to a server entity, reads its host and facility, and builds the
 * writer that every later write and flush uses, so those calls need configure to have run first.
 * Write failures are traced and swallowed, while flush failures are rethrown unchecked.
 */
package com.fenlefen.log.syslog;

import com.fenlefen.alert.syslog.SyslogQuietWriter;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.UserDefinedLogger;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class SyslogLogger extends UserDefinedLogger {

  /**
   * Null until configure creates it.
   */
  private SyslogQuietWriter sqw = null;
  String syslogHost = null;
  String facilityName =null;

  public SyslogLogger(){
    
  }
  
  @Override
  public void configure(EntityStore es, PasswordCipher cipher, Entity obj) throws EntityStoreException {
    super.configure(es, obj);
    
    // The logger entity holds only a reference; host and facility come from the entity it points
    // to.
    Entity syslogServerEntity = es.getEntity(obj.getReferenceValue("syslogServer"));
    syslogHost = syslogServerEntity.getStringValue("host");
    facilityName = syslogServerEntity.getStringValue("facility"); 
    
    sqw = SyslogQuietWriter.createWriter(syslogHost, facilityName);   
    if (Trace.isDebugEnabled()) {
      Trace.debug("SyslogLogger.configure: Setting Syslog Host to : "+ syslogHost + " and facility to : " + sqw.getSyslogFacility());
    }
    
  }

  @Override
  public void writeLog(LogMessage msg, Message m) {
    try {
      String formatMsg = this.getFormatter().formatLog(msg);
      int level = getSysLogLevel(msg);
      if (Trace.isVerboseEnabled()) {
        Trace.verbose("writing: to remote syslog {" + syslogHost + ":"+facilityName + "}: '" + formatMsg + "' at the level " + level);
      }
      // An IOException here is traced and dropped, so a failed send never reaches the caller.
      sqw.write(formatMsg, level);
    } catch (IOException exp) {
      Trace.error("Problem writing the log message to the syslog: " + exp.getMessage());
      Trace.debug(exp);
    }
  }

  public void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) {
    try {
      String formatMsg = formatter.formatLog(msg);
      // Payloads use the caller's formatter and the fixed level 5.
      sqw.write(formatMsg, 5);
    } catch (IOException exp) {
      Trace.error("Problem writing the message payload to the syslog: " + exp.getMessage());
      Trace.debug(exp);
    }

  }

  // maps the log message level to a syslog level
  private int getSysLogLevel(LogMessage msg) {
    // 1 gives 2, 2 gives 3, 3 gives 5, and anything else gives 3.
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
    //we do not need to do anything here.
  }

  public void flush() {
     try {
        sqw.flush();
    } catch (IOException ex) {
       // Unlike writes, a flush failure is wrapped and thrown to the caller.
       throw new RuntimeException("Error flushing syslog logger",ex);
    }   
  }

}
