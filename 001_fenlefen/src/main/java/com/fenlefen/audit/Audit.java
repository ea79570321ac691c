/*
 * Writes audit entries and reads them back, all through static state. Each write path builds an
 * AuditData, checks the event ID against the IEventMap service from CoreServiceRegistry, turns the
 * entry into JSON with a lazily created ObjectMapper, and appends it to a lazily created rolling
 * FileLogger. Registered listeners are then told about the entry. Each read or search method
 * builds a new AuditFileReader over the current audit directory, sets its filters and returns the
 * reader's string result.
 */
package com.fenlefen.audit;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.common.Pair;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.util.Functional;
import com.fenlefen.log.rolloverfile.FileLogger;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Audit log writer.
 */
public class Audit {
   
    /**
     * A generator is closed by write(MessageGenerator) once its messages are written. Its
     * supported IDs are first reduced to the enabled ones, and that set is passed to getMessages.
     * Each returned pair becomes one SUCCESS entry with an empty additional-info field, and
     * getMetaData is called again for every entry.
     */
    public interface MessageGenerator extends AutoCloseable {
        
        /**
         * Returns an iterable containing integer event IDs that are 
         * supported by this generator. Disabled events are filtered
         * out by the caller, so they may be included here.
         * @return Iterable containing integer event IDs
         */
        public Iterable<Integer> getSupportedEventIds();
        
        /**
         * Returns messages for all given eventIds.  Only those 
         * messages which are appropriate for the given events 
         * should be used.
         *
         * @param eventIds Set containing the enabled event IDs for which
         * messages should be generated.
         * @return Iterable<Pair<message, id>>
         */
        public Iterable<Pair<String,Integer>> getMessages(Set<Integer> eventIds);
        
        /**
         * Return a Map<String,String> with meta data for this auditable item.
         *
         * The whole map is attached to every resulting audit entry, and
         * {@code metaData.get("userID")} is used as the user responsible for
         * all resulting audit entries.
         *
         * @return Map<String,String> meta data for this auditable item.
         */
        public Map<String,String> getMetaData();
    }
    
    public static class MetaDatum extends Pair<String,String> {
        public MetaDatum(String key, String value) {
           super(key, value);
        }
    }

    /**
     * Listeners are called in the order they were added, after each entry is written; adding the
     * same listener twice makes it run twice per entry.
     */
    public static void addListener(EventListener el) {
        listeners.add(el);
    }
    
    private static FileLogger getFlogger() {
        // The logger is built on the first write or forceRoll, not at class load, so the directory
        // is only created when something is logged.
        if (flogger == null) {
            if (!auditDir.exists()) {
                try {
                    Files.createDirectories(auditDir.toPath());
                } catch (Exception e) {
                   Trace.error("Failed to create audit logging directory at '" + auditDir + "'", e);
                   // If the directory cannot be created, auditDir itself is replaced, so readers
                   // created after this point also look in the default directory.
                   auditDir = new File(Constants.DEFAULT_AUDIT_LOG_DIR);
                }
            }
            flogger = new FileLogger(auditDir, Constants.EVENT_LOG, 
                    Constants.AUDIT_FILE_SIZE, 
                    true, 
                    Constants.AUDIT_FILE_MAX_FILES, 
                    false, 
                    null);
        }
        return flogger;
    }
    
    private static ObjectMapper getObjectMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
        }
        return mapper;
    }
    
    public static void write(AuditData data) {
        // Only this overload and the ones that delegate to it check whether the event is enabled;
        // writeForced skips that check.
        IEventMap emap = (IEventMap)(CoreServiceRegistry.getInstance()).getService(IEventMap.class);
        if (emap.isEnabled(data.getEventId())) {
            writeForced(data);
        }
    }
    
    public static void write(String message, int eventId) {
        // Fills in the unknown user, the default outcome and no additional info, then goes through
        // the same enabled-event check.
        write(message, eventId, AuditData.UNKNOWN_USER, AuditData.DEFAULT_OUTCOME, AuditData.NO_ADDITIONAL_INFO);
    }
    
    public static void write(String message, int eventId, String user, String outcome, String additionalInfo) {
        write(new AuditData(message, eventId, user, outcome, additionalInfo));
    }
    
    public static void write(String message, int eventId, String user, String outcome, String additionalInfo, Map<String,String> metadata) {
        AuditData data = new AuditData(message, eventId, user, outcome, additionalInfo);
        // The metadata is attached before the enabled check, so it is built even when the entry is
        // then dropped.
        data.putMetaMap(metadata);
        write(data);
    }
    
    public static void write(MessageGenerator messageProducer) {
        // Try-with-resources closes the generator whether or not writing succeeds. Any exception
        // from the generator, its close or the writes lands in the catch below. Entries written
        // before the failure stay in the log; for example, if the second message fails, only the
        // first is kept.
        try (MessageGenerator mp = messageProducer) {
            IEventMap eventMap = (IEventMap)(CoreServiceRegistry.getInstance()).getService(IEventMap.class);
            Iterable<Integer> enabled = Functional.filter(mp.getSupportedEventIds(), new Functional.Filter<Integer>() {
                @Override
                public boolean filter(Integer t) {
                    return eventMap.isEnabled(t);
                }
            });

            // Draining the filtered IDs into a HashSet removes duplicates, so each enabled ID
            // appears once in the set given to getMessages.
            Set<Integer> enabledSet = Functional.mapDrain(new HashSet<Integer>(),enabled, new Functional.Identity<Integer>());
            // If the metadata has no "userID" key this is null, and every entry from this
            // generator carries a null user.
            String userName = mp.getMetaData().get("userID");
            
            for (Pair<String,Integer> each : mp.getMessages(enabledSet)) {
                AuditData data = new AuditData(each.left, each.right, userName, AuditData.SUCCESS, "");
                data.putMetaMap(mp.getMetaData());
                writeForced(data);
            }
        } catch (Exception ex) {
            Trace.debug("Error closing audit message producer", ex);
        }
    }
    
    private static void writeForced(AuditData data) {
        // The JSON line is written before any listener runs. If a listener throws, the listeners
        // after it are skipped and the exception reaches the caller.
        getFlogger().write(jsonFormat(data));
        for (EventListener el : listeners) {
            el.eventRecorded(data);
        }
    }
    
    public static void writeTimecheckedMessage(String message, int eventId, String user) {
        // The throttle is checked before the enabled check inside write, so a call for a disabled
        // event still resets that event's five-minute window.
        if (shouldLogEvent(eventId)) {
            Audit.write(message, eventId, user, AuditData.SUCCESS, "");
        }
    }

    public static String readAuditMessages() {
        AuditFileReader fr = new AuditFileReader(auditDir);
        return fr.readAuditMessages();
    }
    
    public static String searchAuditMessages(int num, int beginId, int endId, long beginStamp, long endStamp) {
        AuditFileReader fr = new AuditFileReader(auditDir);
        fr.setEventLimit(num);
        // Both IDs being 0 means no ID filter. The time range is always applied.
        if (beginId != 0 || endId != 0) {
            fr.setEventRange(beginId, endId);
        }
        fr.setTimeRange(beginStamp, endStamp);
        return fr.readAuditMessages();
    }
    
    public static String readAuditMessagesByUser(String user) {
        AuditFileReader fr = new AuditFileReader(auditDir);
        fr.setUser(user);
        return fr.readAuditMessages();        
    }
    
    public static String readAuditMessagesByOutcome(String outcome) {
        AuditFileReader fr = new AuditFileReader(auditDir);
        fr.setOutcome(outcome);
        return fr.readAuditMessages();
    }
    
    public static String readAuditMessagesById(int beginId, int endId) {
        AuditFileReader fr = new AuditFileReader(auditDir);
        fr.setEventRange(beginId, endId);
        return fr.readAuditMessages();
    }
    
    /**
     * A single ID is treated as the range from that ID to itself.
     */
    public static String readAuditMessagesById(int id) {
        AuditFileReader fr = new AuditFileReader(auditDir);
        fr.setEventRange(id, id);
        return fr.readAuditMessages();
    }
    
    public static String readNumberAuditMessages(int num) {
        AuditFileReader fr = new AuditFileReader(auditDir);
        fr.setEventLimit(num);
        return fr.readAuditMessages();
    }
    
    public static String readNumberAuditMessagesById(int num, int beginId, int endId) {        
        AuditFileReader fr = new AuditFileReader(auditDir);
        fr.setEventRange(beginId, endId);
        fr.setEventLimit(num);
        return fr.readAuditMessages();
    }
    
    public static String readNumberAuditMessagesById(int num, int id) {       
        AuditFileReader fr = new AuditFileReader(auditDir);
        fr.setEventRange(id, id);
        fr.setEventLimit(num);
        return fr.readAuditMessages();
    }
    
    public static void forceRoll() {
        // Goes through getFlogger, so a forced roll before any write also creates the directory
        // and the logger.
        Trace.debug("Forced audit log rollover");
        getFlogger().forceRoll();
    }
    
    /**
     * On a serialization error the stack trace is printed and the writer's contents so far are
     * returned. The result may be partial or empty, and it is still written to the log.
     */
    private static String jsonFormat(AuditData em) {
        StringWriter sw = new StringWriter();
        try {
            getObjectMapper().writeValue(sw, em);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sw.toString();
    }
    
    /**
     * Checks to see that the event has not been logged in the last 5 mins.
     * 
     * @param eventId
     * @return true if the event should be logged.
     */
    private static boolean shouldLogEvent(int eventId) {
        long now = System.currentTimeMillis();
        // An ID seen for the first time is seeded with 0, so its delta equals the current time.
        // That is far above the window, so the first call is always logged.
        if (!eventTimestamps.containsKey(eventId)) {
            eventTimestamps.put(eventId, 0L);
        }
        long delta = now - eventTimestamps.get(eventId);
        // For example, if an ID is logged at t, a call at t+240000 ms gives delta 240000 and is
        // dropped, while a call at t+300000 ms is logged and the stored time moves to t+300000.
        if (delta >= 300000L) { // 5 minutes
            eventTimestamps.put(eventId, now);
            return true;
        }
        return false;
    }
    
  
    /**
     * The class cannot be instantiated; everything is used through its static methods.
     */
    private Audit() {
        
    }
    
    /**
     * This may be replaced by the default directory inside getFlogger.
     */
    private static File auditDir = new File(Constants.AUDIT_LOG_DIR);
    private static FileLogger flogger = null;
    private static List<EventListener> listeners = new ArrayList<EventListener>();
    private static ObjectMapper mapper = null;
    /**
     * Maps each event ID to the millisecond time it was last let through by shouldLogEvent.
     */
    private static Map<Integer,Long> eventTimestamps = new HashMap<>();
}
