/*
 * Writes each log message as an XML fragment into rolling files under an AuditTrail root element.
 * The constructor builds one JAXB context for LogMessage. Per-thread marshallers are created from
 * it on demand, borrowed for each write and released afterwards. configure must run before any
 * write, since it creates the native XMLFileLogger with the size limit, file name, directory,
 * rollover and signing settings. Payload logging appends the request line, headers and body in a
 * CDATA block after the message.
 */
package com.fenlefen.log.rolloverfile;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.SystemProperty;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.LogUtility;
import com.fenlefen.log.PersistentLogger;
import com.fenlefen.system.ThreadLocalCache;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class XMLRollOverLogger extends PersistentLogger {
  private static final String ROOT_ELEMENT = "AuditTrail";
  /**
   * The platform line separator, so on systems using a bare newline it is one byte, not CR LF.
   */
  private static final byte[] CRLF = SystemProperty.LineSeparator.getString().getBytes();
  private static final String PAYLOAD_START = "<payload>" + new String(CRLF);
  private static final String PAYLOAD_END = new String(CRLF) + "</payload>" + new String(CRLF);
  private static final String CDATA_START = "<![CDATA[";
  private static final String CDATA_END = "]]>";
  /**
   * Replacement for "]]>" inside payload text: "a]]>b" becomes "a]]]]><![CDATA[>b". That closes
   * the section after "a]]" and reopens it for ">b", so a reader still gets "a]]>b".
   */
  private static final String CDATA_SPLIT = "]]" + CDATA_END + CDATA_START + ">";
  private XMLFileLogger logger = null;
  private JAXBContext context = null;
  private ThreadLocalCache<Marshaller> marshallerCache = new ThreadLocalCache<Marshaller>() {
    public Marshaller factory() {
      Marshaller marshaller = null;
      try {
        marshaller = context.createMarshaller();
        // Fragment mode leaves out the XML declaration, so each message can be appended inside the
        // one root element.
        marshaller.setProperty("jaxb.fragment",Boolean.TRUE);
      } catch (Exception e) {
        Trace.error(e);
      }
      return marshaller;
    }
  };

  public XMLRollOverLogger() {
    try {
      context = JAXBContext.newInstance(LogMessage.class);   
    } catch (JAXBException e) {
      Trace.error(e);
    }
  }
    
  public void configure(EntityStore es, PasswordCipher cipher, Entity obj) throws EntityStoreException, RuntimeException {
    super.configure(es, cipher, obj);
    configureSigner(es, obj);
  
    long maxSize = obj.getIntegerValue("maxLogFileSize") * 1024L * 1024L;
    String baseLogFileName = FileLogger.getSelectorString(obj, "baseLogFileName", "transactionLog");
    String logFileNameExtension = FileLogger.getSelectorString(obj, "logFileNameExtension", ".xml");
    String directoryName = FileLogger.getSelectorString(obj, "directoryName", "newLogs");
    boolean rollOverDaily = true;
    if (obj.containsKey("rollOverDaily")) {
      rollOverDaily = obj.getBooleanValue("rollOverDaily");
    }
    int maxFilesDefault = 20;
    
    int maxFiles = obj.containsKey("maxFiles") ? obj.getIntegerValue("maxFiles") : maxFilesDefault;
    
    File directory = new File(directoryName);
    if (!directory.exists()) {
      directory.mkdirs();
      directory.mkdir();
    }
    // Same defaults as the text logger except the name, so with no settings the file is
    // transactionLog.xml in newLogs.
    logger = new XMLFileLogger(ROOT_ELEMENT, directory, baseLogFileName + logFileNameExtension, maxSize, rollOverDaily, maxFiles, getLogSignKey());
  }

  public synchronized void writeLog(LogMessage msg, Message m) {
    try {
      StringWriter writer = new StringWriter();
      Marshaller marshaller = marshallerCache.hold();
      try {
        marshaller.marshal(msg, writer);
      } finally {
        marshallerCache.release(marshaller);
      }
      
      int logLength = logger.write(writer.toString());
      if (Trace.isVerboseEnabled()) {
        Trace.verbose("Wrote XML log message of size " + logLength);
      }
    } catch (JAXBException exp) {
      Trace.error("Problem writing log", exp);
    }
  }
  
  public synchronized void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) {
    try {
      // The marshalled message is written first, then the payload as a separate write.
      writeLog(msg, m);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      os.write(CRLF, 0, CRLF.length);
      LogUtility.getRequestLine(m, os);
      os.write(CRLF, 0, CRLF.length);
      LogUtility.getHeaders(m, os);            
      LogUtility.getBody(m, os, 0);
      os.write(CRLF, 0, CRLF.length);
      // The stream is decoded with the platform default charset before any "]]>" is split.
      String content = os.toString().replace(CDATA_END, CDATA_SPLIT);
      int logLength = logger.write(PAYLOAD_START + CDATA_START + content + CDATA_END + PAYLOAD_END);
      if (Trace.isVerboseEnabled()) {
        Trace.verbose("Wrote XML payload message of size " + logLength);
      }
    } catch (IOException e) {
      Trace.error(e);
    }
  }

  public void close() {
    Trace.debug("Closing the xml rollover");
    logger.destroy();
  }

  public void flush() {
  }
}
