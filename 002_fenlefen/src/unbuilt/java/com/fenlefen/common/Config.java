/*
 * Resolves directory names for the installation. A name is looked up first as a system property,
 * then as an environment variable, then falls back to a default. Example: with VINSTDIR set in
 * neither place, getUserConf returns ../conf.
 */
package com.fenlefen.common;

import java.io.File;

public class Config {
    // install dirs
    public static String getVDirAsString(String templateName)
    {
        return getVDirAsString(templateName, Constants.PARENT_DIRECTORY);
    }
    
    public static String getVDirAsString(String templateName, String dflt)
    {
        // A system property overrides an environment variable of the same name.
        String value = System.getProperty(templateName);
        if(value == null) {
            value = System.getenv(templateName);
            if(value == null) 
                value = dflt;
        }
        return value;
    }
    
    
    public static File getVDir(String templateName)
    {
        return new File(getVDirAsString(templateName));
    }

    
    // Conf dirs
    public static File getUserConf()
    {
        return new File(getVDir(Constants.VINSTDIR), Constants.CONF_DIR);
    }

    public static File getSystemConf()
    {
        // Resolves to VDISTDIR/system/conf; with VDISTDIR unset in both places, that is
        // ../system/conf.
        return new File(getVDir(Constants.VDISTDIR), Constants.SYSTEM_DIR + 
                        "/" + Constants.CONF_DIR);
    }
    
}
