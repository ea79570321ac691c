/*
 * Counts recorded audit entries per event ID by keeping each entry in a list inside a static map
 * shared by every instance. When a list reaches five entries, and on each entry after that, an
 * info line reports the current count. Entries are never removed.
 */
package com.fenlefen.audit;

import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;

public class AuditEventCounter implements EventListener {

    @Override
    public void eventRecorded(AuditData em) {
        Trace.info("event Recorded triggered");
        bucketEvent(em);  
    }
    
    private void bucketEvent(AuditData em) {
        
        if (eventBucket.containsKey(em.getEventId())) {
            eventBucket.get(em.getEventId()).add(em);
        }
        else {
            ArrayList<AuditData> eml = new ArrayList<AuditData>();
            eml.add(em);
            eventBucket.put(em.getEventId(), eml);
        }
        if (eventBucket.get(em.getEventId()).size() >= THRESHOLD) {
            Trace.info("Number of '"+em.getEventId()+"' events is "+eventBucket.get(em.getEventId()).size());
        }   
    }
    
    private final int THRESHOLD = 5;
    private static HashMap<Integer,ArrayList<AuditData>> eventBucket = new HashMap<Integer,ArrayList<AuditData>>();
}
