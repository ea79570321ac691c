/*
 * Keeps a directory's matching files under a byte limit. Each run lists the files whose names
 * fully match the regex and sums the sizes of those that are not directories. Only when the sum is
 * above the limit does it sort them oldest first and delete the oldest until the deleted bytes
 * cover the excess. It keeps no state between runs, so it can be scheduled repeatedly.
 */
package com.fenlefen.message.generator;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * Deletes the oldest matching files of a directory when their total size exceeds a limit.
 */
public class DirSizeMonitorAction implements Runnable {

    private final File dir;
    private final long dirSizeLimitBytes;
    private final FilenameFilter fileFilter;
    
    public DirSizeMonitorAction(File dir, long dirSizeLimitBytes, String filter) {
        this.dir = dir;
        this.dirSizeLimitBytes = dirSizeLimitBytes;
        // The pattern is compiled once, and matches() needs the whole file name to match.
        final Pattern filenamePattern = Pattern.compile(filter);
        fileFilter = new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {
                Matcher m = filenamePattern.matcher(name);
                return m.matches();
            }
        };
    }
    
    @Override
    public void run() {
        // listFiles returns null when the directory cannot be listed; the else branch below
        // handles that case.
        File[] files = dir.listFiles(fileFilter);
        
        if (files != null) {
            long dirSize = getDirSize(files);
            // A total exactly equal to the limit deletes nothing.
            if (dirSize > dirSizeLimitBytes) {
                // sort by oldest first
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                // Only the overshoot is freed: a limit of 100 and a total of 120 give 20 excess
                // bytes.
                List<Path> condemned = getOldestPaths(files, dirSize - dirSizeLimitBytes);
                Trace.info("DirSizeMonitor: Directory '" + dir + "' size " + dirSize + " exceeds max size " + dirSizeLimitBytes +
                        " - deleting " + condemned.size() + " files");
                for (Path filePath : condemned) {
                    if (Trace.isDebugEnabled()) Trace.debug("DirSizeMonitor: deleting " + filePath);
                    try {
                        // A failed delete is traced, and the loop moves on to the next file.
                        Files.delete(filePath);
                    } catch(Exception e) {
                        Trace.error("DirSizeMonitor: Error deleting file " + filePath, e);
                    }
                }
            } else {
                if (Trace.isDebugEnabled()) {
                    Trace.debug("DirSizeMonitor: Directory '" + dir + "' size " + dirSize + " less than max size " + dirSizeLimitBytes);
                }
            }
        } else {
            // Directory could not be listed
            if (Trace.isInfoEnabled()) {
                Trace.info("DirSizeMonitor: Failed to list files in directory " + dir);
            }
        }
    }
    
    private long getDirSize(File files[]) {
        long size = 0;
        // If a size lookup throws, the sum gathered so far is returned.
        try {
            for (File file: files) {
                if (!file.isDirectory()) {
                    size += file.length();
                }
            }
        } catch(Exception e) {
            Trace.error("DirSizeMonitor: Error getting size of directory " + dir, e);
        }
        return size;
    }
    
    private List<Path> getOldestPaths(File[] files, long excessBytes) {
        List<Path> paths = new ArrayList<>();
        long size = 0;
        for (File f : files) {
            // The check runs before adding, so the last chosen file may overshoot: an excess of 20
            // with oldest sizes 30 and 50 picks only the 30-byte file.
            if (size >= excessBytes) {
                break;
            }
            if (!f.isDirectory()) {
                size += f.length();
                paths.add(f.toPath());
            }
        }
        return paths;
    }
}
