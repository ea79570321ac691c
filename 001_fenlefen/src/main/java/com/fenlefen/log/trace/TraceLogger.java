/*
 * Copies log messages at levels 0 and 2 into the system Trace as one readable sentence. Messages
 * at any other level are dropped.
 */
package com.fenlefen.log.trace;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.SimpleDateFormatPool;
import com.fenlefen.dwe.SystemSettings;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.LoggerAdapter;
import com.fenlefen.trace.Trace;

import java.util.Date;

/**
 * Logs messages to the System Trace.
 */
public class TraceLogger extends LoggerAdapter {

  @Override
  public void writeLog(LogMessage msg, Message m) {
    if (isError(msg.getLevel())) {
      String formatMsg = formatMsg(msg);
      Trace.error(formatMsg);
    }

  }

  /**
   * For example, level 1 or 3 returns false, and writeLog then writes nothing.
   */
  private static boolean isError(int level) {
    if (level != 2 && level != 0) {
      return false;
    }
    return true;
  }

  private String formatMsg(LogMessage msg) {
    Date date = new Date(msg.getTimeStamp());
    // The date pattern comes from the global dateFormat setting, which is read on every call.
    String txtDate = SimpleDateFormatPool.format(SystemSettings.getInstance().getSetting("dateFormat"), date);
    StringBuffer buf = new StringBuffer();
    // Result: The message [id] logged <level text> at <date> with log description: <text>.
    buf.append("The message [");
    buf.append(msg.getMessageID());
    buf.append("] logged ");
    buf.append(msg.getLevelText());
    buf.append(" at ");
    buf.append(txtDate);
    buf.append(" with log description: ");
    buf.append(msg.getLogText());
    return buf.toString();
  }

  public void flush() {
    // Nothing to do
  }

}
