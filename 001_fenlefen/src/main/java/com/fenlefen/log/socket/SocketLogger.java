/*
 * Accepts its base adapter's logger calls but does no logging. Construction and every write,
 * payload and flush call only report a deprecation error to Trace, so a configuration that still
 * names it keeps loading.
 */
package com.fenlefen.log.socket;

import com.fenlefen.circuit.Message;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.LoggerAdapter;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Deprecated logger; every call only reports that it should be removed from the configuration.
 */
public class SocketLogger extends LoggerAdapter {


  /**
   * The stream is neither stored nor written to.
   */
  public SocketLogger(OutputStream os) throws IOException {
    Trace.error("Socket logger has been deprecated. Remove from configuration");
  }

  @Override
  public synchronized void writeLog(LogMessage msg, Message m) {
    Trace.error("Socket logger has been deprecated. Remove from configuration");
  }

  @Override
  public synchronized void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) {
    Trace.error("Socket logger has been deprecated. Remove from configuration");
  }

  public void flush() {
    Trace.error("Socket logger has been deprecated. Remove from configuration");
  }
}
