/*
 * Holds one audit entry: five fixed fields, a timestamp and a mutable string metadata map. The
 * public constructor validates its input and stamps the current time. The private @JsonCreator
 * constructor lets Jackson rebuild an entry from a log line, keeping its stored timestamp and
 * metadata. Audit serializes instances through the getters, so the property names match the
 * @JsonProperty names used when reading back.
 */
package com.fenlefen.audit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * A single audit log entry, written to and read back from the audit log as JSON.
 */
public class AuditData {

    public static final String SUCCESS               = "success";
    public static final String FAILURE               = "failure";
    public static final String NO_ADDITIONAL_INFO    = "";
    public static final String UNKNOWN_USER          = "N/A"; 
    public static final String DEFAULT_OUTCOME       = SUCCESS; 
    private static final String NO_USER = "None";
    
    private final String message;
    private final int eventId;
    private final String user;
    private final String outcome;
    private final String additionalInfo;
    
    public AuditData(String message, int eventId, String user, String outcome, String additionalInfo) {
        // A null or blank user becomes None, and the call stack is traced at debug level to show
        // the caller; N/A, as passed by Audit, is kept as is.
        if ((user == null) || (user.trim().isEmpty())) {
            user = NO_USER;
            Trace.debug("User parameter is empty or null:\n"+ArrayUtils.toString(Thread.currentThread().getStackTrace()));
        }
        // Outcome has no default here: a null or blank outcome rejects the entry with
        // IllegalArgumentException before any field is set.
        if ((outcome == null) || (outcome.trim().isEmpty())) {
            throw new IllegalArgumentException("An outcome needs always to be specified");
        }
        this.timeStamp = System.currentTimeMillis();
        this.message = message;
        this.eventId = eventId;
        this.user = user;
        this.outcome = outcome;
        this.additionalInfo = additionalInfo;
    }
    
    /**
     * Used by Jackson when reading log lines. No validation is repeated, so a stored entry is
     * rebuilt exactly as written, including its original timestamp.
     */
    @JsonCreator
    private AuditData(@JsonProperty("message") String message, 
            @JsonProperty("eventId") int eventId,
            @JsonProperty("user") String user,
            @JsonProperty("outcome") String outcome,
            @JsonProperty("additionalInfo") String additionalInfo,
            @JsonProperty("metaData") Map<String,String> metaData,
            @JsonProperty("timeStamp") long timeStamp) {
        this.message = message;
        this.eventId = eventId;
        this.user = user;
        this.outcome = outcome;
        this.additionalInfo = additionalInfo;
        // The map read from JSON replaces the default empty map.
        auditMeta = metaData;
        this.timeStamp = timeStamp;
    }
    
    
    /**
     * Returns the key's previous value, or null if there was none.
     */
    public String putMeta(String key, String value) {
        return auditMeta.put(key, value);
    }
    
    public void putMetaMap(Map<String,String> metaMap) {
        auditMeta.putAll(metaMap);
    }
    
    /**
     * A null array is ignored; when keys repeat, the last datum wins.
     */
    public void addToMetaData(Audit.MetaDatum... metaData) {
        if (metaData != null) {
            for (Audit.MetaDatum piece : metaData) {
                addToMetaData(piece);
            }
        }
    }
    
    public void addToMetaData(Audit.MetaDatum metaDatum) {
        auditMeta.put(metaDatum.left, metaDatum.right);
    }
    
    public String removeMeta(String key) {
        return auditMeta.remove(key);
    }
    
    /**
     * Returns the live map, so changes made through it alter this entry and what gets serialized.
     */
    public Map<String,String> getMetaData() {
        return auditMeta;
    }
    
    public String getMessage() {
        return message;
    }
    
    public int getEventId() {
        return eventId;
    }
    
    public String getUser() {
        return user;
    }
    
    public String getOutcome() {
        return outcome;
    }
    
    public String getAdditionalInfo() {
        return additionalInfo;
    }
    
    public long getTimeStamp() {
        return timeStamp;
    }
    
    /**
     * Starts empty for new entries; metadata is the only part that can change after construction.
     */
    private Map<String,String> auditMeta = new HashMap<String,String>();
    private final long timeStamp;
}
