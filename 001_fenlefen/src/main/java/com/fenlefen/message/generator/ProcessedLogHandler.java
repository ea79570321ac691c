/*
 * Moves finished event log files, those whose names end in .PROCESSED, out of a source directory
 * into a processed directory, then keeps that directory under a size cap by deleting its oldest
 * such files. Each run() first lists and moves the matching files, creating the processed
 * directory if needed. Then, only when a positive cap was configured, it repeatedly sums the sizes
 * of the matching files left there and deletes the oldest until the total fits. The same filename
 * filter drives the move, the size count and the deletion, so other files in either directory are
 * never touched.
 */
package com.fenlefen.message.generator;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ProcessedLogHandler implements Runnable {

    private final Path sourceDirPath;
    private       Path processedDirPath;
    /**
     * Zero means no cap and disables trimming in run().
     */
    private final long processedDirMaxSizeBytes;

    private final FilenameFilter fileFilter;

    public ProcessedLogHandler(String sourceDir, String processedDir, long processedDirMaxSizeMB) {
        this.sourceDirPath = FileSystems.getDefault().getPath(sourceDir);
        this.processedDirPath = FileSystems.getDefault().getPath(processedDir);

        // Converts megabytes to bytes, so 5 gives 5 * 1024 * 1024 = 5242880; zero or negative
        // input leaves the cap at 0.
        if (processedDirMaxSizeMB > 0) {
            this.processedDirMaxSizeBytes = processedDirMaxSizeMB * 1024 * 1024;
        } else {
            this.processedDirMaxSizeBytes = 0;
        }

        // matches() must cover the whole name, so only names ending exactly in upper-case
        // .PROCESSED pass.
        final Pattern filenamePattern = Pattern.compile(".*\\.PROCESSED$");
        this.fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                final Matcher m = filenamePattern.matcher(name);
                return m.matches();
            }
        };
    }

    @Override
    public void run() {
        // listFiles yields null when the path is not a readable directory, and then the move step
        // is skipped.
        final File[] files = sourceDirPath.toFile().listFiles(fileFilter);
        if (files != null && files.length > 0) {
            moveProcessedFiles(files);
        }

        if (processedDirMaxSizeBytes > 0) {
            // Ensure the processed directory does not exceed the configured maximum size.
            trimProcessedDir();
        }
    }

    private void moveProcessedFiles(File[] files) {
        boolean processedDirExists = Files.exists(processedDirPath);

        if (!processedDirExists) {
            // The destination directory does not exist - attempt to create it.
            try {
                if (Trace.isInfoEnabled()) {
                    Trace.info("Creating directory for processed event logs: " + processedDirPath);
                }

                // Keeps the path returned by createDirectories; if creation throws, the flag stays
                // false and no file is moved this run.
                processedDirPath = Files.createDirectories(processedDirPath);
                processedDirExists = true;
            } catch (Exception e) {
                Trace.error("Failed to create directory '" + processedDirPath + "' for processed event logs: " + e);
            }
        }

        if (processedDirExists) {
            // The destination directory exists - attempt to move all *.PROCESSED files into that directory.
            for (File file : files) {
                final Path srcPath = file.toPath();
                final Path destPath = processedDirPath.resolve(srcPath.getFileName());
                // An existing destination is only logged; the move below still replaces it.
                if (Files.exists(destPath)) {
                    Trace.error("Event log destination already exists - overwriting file: " + destPath);
                }

                try {
                    if (Trace.isDebugEnabled()) {
                        Trace.debug("Moving event log from '" + srcPath + "' to '" + destPath + "'");
                    }

                    // A failure on one file is logged and the loop goes on with the rest.
                    Files.move(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    Trace.error("Failed to move event log from '" + srcPath + "' to '" + destPath + "': " + e);
                }
            }
        }
    }

    private void trimProcessedDir() {
        final File[] files = processedDirPath.toFile().listFiles(fileFilter);
        if (files != null) {
            final long dirSize = getDirSize(files);
            if (dirSize > processedDirMaxSizeBytes) {
                // Directory size exceeds configured maximum size - delete the oldest log file (based on last-modified time).
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                final Path filePath = files[0].toPath();
                
                try {
                    if (Trace.isInfoEnabled()) {
                        Trace.info("Processed event log dir size " + dirSize +
                                   " exceeds max size " + processedDirMaxSizeBytes +
                                   " - deleting file " + filePath);
                    }

                    // Each recursive call lists the directory again, so the new total reflects
                    // this deletion.
                    Files.delete(filePath);

                    // Recursively call this method, to ensure the resulting processed log files dir size is under the
                    // configured maximum size. Note that more than one recursive call to this method may be required.
                    trimProcessedDir();
                } catch (Exception e) {
                    // A failed delete ends the recursion, so the directory may stay over the cap
                    // until the next run.
                    Trace.error("Error deleting event log " + filePath, e);
                }
            } else {
                if (Trace.isDebugEnabled()) {
                    Trace.debug("Processed event log dir size " + dirSize +
                                " less than max size " + processedDirMaxSizeBytes);
                }
            }
        } else {
            if (Trace.isInfoEnabled()) {
                Trace.info("Failed to list log files in processed directory " + processedDirPath);
            }
        }
    }

    private long getDirSize(File[] files) {
        long size = 0;

        try {
            for (File file : files) {
                if (!file.isDirectory()) {
                    // Directory entries add nothing, and a file that vanished since listing
                    // reports length 0.
                    size += file.length();
                }
            }
        } catch (Exception e) {
            Trace.error("Error getting size for processed event log directory: " + processedDirPath, e);
        }

        return size;
    }

}
