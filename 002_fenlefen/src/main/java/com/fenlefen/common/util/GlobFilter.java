package com.fenlefen.common.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FilenameFilter implementation that accepts names fully matching a
 * java.util.regex pattern.
 * 
 */
public class GlobFilter implements FilenameFilter {
    private Pattern re;

    /** Create a GlobFilter using the supplied pattern */
    public GlobFilter(Pattern re_) {
        re = re_;
    }

    /**
     * Provide our method for FilenameFilter
     * 
     * @see java.io.FilenameFilter
     */
    public boolean accept(File dir, String name) {
        Matcher m = re.matcher(name);
        // matches() requires the whole name to match, not just a substring. The directory argument
        // is ignored.
        return m.matches();
    }
}
