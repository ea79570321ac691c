/*
 * Finds a file in a directory by name, ignoring letter case, and returns it in an Optional. A
 * case-insensitive name filter is passed to the Commons IO listing, and the number of matches
 * decides the result: empty, the file, or an exception.
 */
package com.fenlefen.common.util;

import java.io.File;
import java.util.Collection;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class CaseInsensitiveFileFinder {
    public static Optional<File> findFileIgnoreCase(String absoluteDirPath, String fileName) {
    File directory = new File(absoluteDirPath);
    // A missing directory gives an empty result instead of an error, so callers handle it like an
    // absent file.
    if (!directory.exists()) {
        return Optional.empty();
    }

    IOFileFilter caseInsensitiveFileNameFilter = new IOFileFilter() {
        @Override
        public boolean accept(File dir, String name) {
        return fileName.equalsIgnoreCase(name);
        }

        @Override
        public boolean accept(File file) {
        return fileName.equalsIgnoreCase(file.getName());
        }

    };
    // Only the top level of the directory is searched (no directory filter)
    Collection<File> foundFiles = FileUtils.listFiles(directory, caseInsensitiveFileNameFilter, null);

    if (foundFiles == null || foundFiles.isEmpty()) {
        return Optional.empty();
    } else if (foundFiles.size() > 1) {
        throw new IllegalStateException(String.format("More than one file found matching '%s'", fileName));
    } else {
        File foundFile = foundFiles.iterator().next();
        return Optional.of(foundFile);
    }
    }
}
