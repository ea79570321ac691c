package com.fenlefen.common;

import java.io.File;

/**
 * Config is a helper class for retrieving paths to configuration items
 *
 */
public class Config {

    /**
     * Gets a system variable associate with the product directories. If not
     * defined, returns ".."
     * Looks up the <code>cfgName</code> system property. If not found,
     * <code>cfgName</code> is considered as a variable name and looks up the
     * environment variable cfgName.
     * If everything fails, returns ".." string
     * VINSTDIR is usually the directory where instances reside. VDISTDIR is
     * usually the directory where the platform-dependent directories reside.
     *
     * @param cfgName
     * @return A String representing the directory name
     */
    public static String getVDirAsString(String cfgName) {
        // The ".." default is a relative path, so it resolves against the process working
        // directory.
        return getVDirAsString(cfgName, "..");
    }

    /**
     * Gets a system variable associate with the product directories. If not
     * defined, returns <code>defaultValue</code>
     * Looks up the <code>cfgName</code> system property. If not found,
     * <code>cfgName</code> is considered as a variable name and looks up the
     * environment variable cfgName.
     * If everything fails, returns <code>defaultValue</code> string
     * VINSTDIR is usually the directory where instances reside. VDISTDIR is
     * usually the directory where the platform-dependent directories reside.
     *
     * @param cfgName      The configuration name to use for lookup in System
     *                     properties
     * @param defaultValue the default configuration value to return if lookup
     *                        fails
     * @return A String representing the directory name
     */
    public static String getVDirAsString(String cfgName, String defaultValue) {
        // Lookup order is system property, then the environment variable of the same name, then
        // the default. An empty string set in either place is returned as it is and does not fall
        // through to the default.
        String v = System.getProperty(cfgName);
        if (v == null) {
        	v = System.getenv(cfgName);
        	if (v == null) {
                v = defaultValue;
        	}
        }
        return v;
    }

    /**
     * Gets a File object pointing to the product directories
     *
     * @param vdir
     * @return a File object
     */
    public static File getVDir(String vdir) {
        // The File is built from the raw lookup result and is not checked for existence.
        return new File(getVDirAsString(vdir));
    }

    /**
     * Returns a File object to the user configuration directory
     *
     * @return the user configuration directory
     */
    public static File getUserConf() {
        // User config lives under the instance directory, and system config lives under the
        // distribution directory.
        File instdir = getVDir(Constants.VINSTDIR);
        return new File(instdir, Constants.CONF_DIR);
    }

    /**
     * Returns the system configuration directory
     *
     * @return the system configuration directory
     */
    public static File getSystemConf() {
        File distdir = getVDir(Constants.VDISTDIR);
        // For example, VDISTDIR=/opt/x gives /opt/x/system/conf.
        String confdir = Constants.SYSTEM_DIR + "/" + Constants.CONF_DIR;
        return new File(distdir, confdir);
    }

    /**
     * Returns the library directory
     *
     * @return the library directory
     */
    public static File getSystemLib() {
        File distdir = getVDir(Constants.VDISTDIR);
        String libdir = Constants.SYSTEM_DIR + File.separator + Constants.LIB;
        return new File(distdir, libdir);
    }

    /**
     * Returns the directory with OS-specific binaries
     *
     * @return the directory with OS-specific binaries
     */
    public static File getBinDir() {
        // Gives VDISTDIR/posix/bin, or VDISTDIR/win32/bin when isWindows is true.
        File distdir = getVDir(Constants.VDISTDIR);
        String confdir = "posix";
        if (isWindows()) {
            confdir = "win32";
}
        confdir = confdir + File.separator + "bin";
        return new File(distdir, confdir);
    }

    /**
     * Determine if Windows machine
     *
     * @return boolean true if Windows
     */
    public static boolean isWindows() {
        boolean windows = false;
        // Case-insensitive substring match on os.name. Any name containing "win" counts as
        // Windows.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
        	windows = true;
        }
        return windows;
    }
}
