/*
 * Reads the audit log files back and returns the matching entries as one JSON string of the form
 * {"events":[...]}. Setters record filter criteria and switch them on. readAuditMessages then
 * scans the current log and its numbered rollovers, parsing lines only when some criterion is
 * active, and keeps the matching raw lines per file. Output takes the files in sorted order, each
 * from its last line to its first, until the event limit is reached.
 */
package com.fenlefen.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AuditFileReader {
    
    public AuditFileReader(File auditDir) {
        this.auditDir = auditDir;
        // Every reader starts with the default limit of 1000 entries unless setEventLimit
        // overrides it.
        setEventLimit(Constants.EVENT_RETURN_DEFAULT_LIMIT);
    }
    
    public void setEventLimit(int numEvents) {
        this.numEvents = numEvents;
    }
    
    public void setEventRange(int beginId, int endId) {
        rangeQuery = true;
        this.beginId = beginId;
        this.endId = endId;
    }
    
    public void setTimeRange(long beginStamp, long endStamp) {
        timeQuery = true;
        this.beginStamp = beginStamp;
        this.endStamp = endStamp;
    }
    
    public void setUser(String user) {
        userQuery = true;
        this.user = user;
    }
    
    public void setOutcome(String outcome) {
        outcomeQuery = true;
        this.outcome = outcome;
    }
    
    public String readAuditMessages() {
        ArrayList<ArrayList<String>> events = new ArrayList<ArrayList<String>>();
        StringBuffer buf = new StringBuffer();
        buf.append("{\"events\":[");
        int eventCounter = 0;
               
        
        File[] files = auditDir.listFiles(new FilenameFilter() {           
            @Override
            public boolean accept(File dir, String name) {
                // Accepts the base log name alone or followed by a dot and digits, for example
                // audit.log and audit.log.3 with the default name.
                return name.matches("^"+Constants.EVENT_LOG+"(\\.\\d+)?$");     
            }
        });
        // listFiles returns null when the directory is missing or is not a directory, and the
        // result is then an empty event list.
        if (files == null) {
            Trace.error("Audit file directory '"+auditDir+"' does not exist");
            buf.append("]}");
            return buf.toString();
        }        
        // After sorting, the base log comes before every numbered file, and numbered files follow
        // in numeric order, so .2 precedes .10.
        Arrays.sort(files, ascendingInt);
        displayFiles(files);
        for (File f: files) {
            if (stopProcessing) break; 
            ArrayList<String> fileEvents = new ArrayList<String>();
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String line;  
                while ((line = br.readLine()) != null) {
                    // With no filter active, lines are counted and kept without parsing, so even a
                    // line that is not valid JSON is returned.
                    if (! simpleQuery()) {
                        AuditData em;
                        try {
                            em =  getObjectMapper().readValue(line, AuditData.class);
                        }
                        catch (IOException e) {
                            Trace.error("Event reader could not parse a line in file " + f.getName(), e);
                            continue;
                        }
                        // Lines that fail parsing or any active filter are skipped and don't count
                        // toward the limit.
                        if (! inBounds(em)) {
                            continue;
                        }
                    }
                    // The count is compared before it is incremented. With a limit of 2, the third
                    // kept line sets stopProcessing, yet reading continues to the end of the
                    // current file and only later files are skipped; the output loop trims the
                    // excess.
                    if (eventCounter++ >= numEvents) {
                        stopProcessing = true;
                    }
                    fileEvents.add(line);
                }
                events.add(fileEvents);
            } 
            catch (FileNotFoundException e) {
                Trace.error("Event reader could not find File " + f.getName());  
            }
            catch (IOException e) {
                Trace.error("Event reader error processing file " + f.getName(), e);
            }
        }
        // Each file's lines are emitted last line first, up to the event limit
        int j = 0;
        for (ArrayList<String> fe: events) {
            int i = fe.size();
            // j counts entries emitted across all files and stops at numEvents; a comma comes
            // before every entry after the first.
            while (--i >= 0 && (j++ < numEvents)) {
                if (j > 1) buf.append(",");
                buf.append(fe.get(i)); 
            }
        }
        buf.append("]}");
        return buf.toString();
                
    }   

    
    private static final Comparator<File> ascendingInt = new Comparator<File>() {
        
        @Override
        public int compare(File f1, File f2) {
            String name1 = f1.getName();
            String name2 = f2.getName();
            // Plain string comparison puts the base name first, because it is a prefix of every
            // numbered name.
            if (name1.equals(Constants.EVENT_LOG)  ||  name2.equals(Constants.EVENT_LOG)) {
                return name1.compareTo(name2);
            }
            else {
                int suffix1 = 0;
                int suffix2 = 0;
                try {
                    // Splitting audit.log.12 on the name plus a dot gives an empty part and 12, so
                    // the suffix is 12; if parsing fails, the suffix not yet parsed stays 0.
                    suffix1 = Integer.parseInt(name1.split(Constants.EVENT_LOG+".")[1]);
                    suffix2 = Integer.parseInt(name2.split(Constants.EVENT_LOG+".")[1]);
                }
                catch (Exception e) {
                    Trace.error("Error sorting Audit filenames '"+f1+"' and '"+f2+"'");
                    e.printStackTrace();
                }
                return suffix1-suffix2;
            }
        }        
    };
    
    private static ObjectMapper getObjectMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
        }
        return mapper;
    }
    
    /**
     * Every active criterion must hold. ID and time bounds are inclusive, so a range of 100 to 200
     * accepts both 100 and 200. User and outcome must match exactly, including case.
     */
    private boolean inBounds(AuditData em) {
        if ((timeQuery && ((em.getTimeStamp() > endStamp) || (em.getTimeStamp() < beginStamp)))) {
            return false;
        }
        if ((rangeQuery && ((em.getEventId() > endId) || (em.getEventId() < beginId)))) {
            return false;
        }
        if (userQuery && ((em.getUser() == null) || ! (em.getUser().equals(user)))) {
            return false;
        }
        if (outcomeQuery && ((em.getOutcome() == null) || ! (em.getOutcome().equals(outcome)))) {
            return false;
        }
        return true;
    }
    
    private void displayFiles(File[] files) {
        if (Trace.isDebugEnabled()) {
            for (File f: files) {
                Trace.debug("File is " + f.getName());   
            }
        }
    }
    
    /**
     * True when no criterion is set, which lets readAuditMessages skip JSON parsing.
     */
    private boolean simpleQuery() {
        if (! (rangeQuery || timeQuery || userQuery || outcomeQuery)) {
            return true;
        }
        return false;
    }
    
    
    private static ObjectMapper mapper = null;  
    private File auditDir = null;
    private int beginId, endId;
    private long beginStamp, endStamp;
    private int numEvents;
    private String user;
    private String outcome;
    private boolean rangeQuery = false;
    private boolean timeQuery = false;
    private boolean userQuery = false;
    private boolean outcomeQuery = false;
    /**
     * Set once the limit is passed; checked before each next file is opened.
     */
    private boolean stopProcessing = false;
}
