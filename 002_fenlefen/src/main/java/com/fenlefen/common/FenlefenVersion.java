/*
 * Compile-time constants that build the version string from major, minor and patch parts plus an
 * optional description suffix.
 */
package com.fenlefen.common;

public interface FenlefenVersion {
    public final static String VERSION_MAJ = "7";
    public final static String VERSION_MIN = "1";
    public final static String VERSION_PATCH = "1";
    public final static String VERSION_DESCR = "2013-01-31";
    
    public final static String VERSION_NUM = VERSION_MAJ+"."+VERSION_MIN+"."+VERSION_PATCH;
    /**
     * An empty VERSION_DESCR drops the hyphen and suffix, leaving just "v7.1.1".
     */
    public final static String VERSIONSTR = "v"+VERSION_NUM+
        (VERSION_DESCR.length() > 0 ? "-" + VERSION_DESCR : "");
}
