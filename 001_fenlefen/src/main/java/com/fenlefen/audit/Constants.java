/*
 * Resolves audit log settings once, at class load. The log file name and directory come from
 * environment variables with defaults, and the rotation limits come from system properties.
 */
package com.fenlefen.audit;

import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class Constants {

    private static final String APIGW_AUDIT_LOG_NAME = "APIGW_AUDIT_LOG_NAME";
    private static final String APIGW_AUDIT_LOG_DIR = "APIGW_AUDIT_LOG_DIR";
    public static final String EVENT_LOG = getEnvVariable(APIGW_AUDIT_LOG_NAME, "audit.log");
    /**
     * Must stay above AUDIT_LOG_DIR: static fields initialize in text order, and reading this one
     * before it is set would give null as the fallback.
     */
    public static final String DEFAULT_AUDIT_LOG_DIR = Config.getVDirAsString("VINSTDIR") + File.separator + "logs";
    public static final String AUDIT_LOG_DIR = getEnvVariable(APIGW_AUDIT_LOG_DIR, DEFAULT_AUDIT_LOG_DIR);
    
    public static final long AUDIT_FILE_SIZE = Long.getLong("auditLogRotateFileSize", 5242880);
    public static final int AUDIT_FILE_MAX_FILES = Integer.getInteger("auditLogRotateMaxFiles", 50);
    public static final int EVENT_RETURN_DEFAULT_LIMIT = 1000;
    
    /**
     * A set value goes through Selector substitution first. If the result is blank, or the
     * variable is unset, the default is returned.
     */
    private static String getEnvVariable(String varName, String defaultValue) {
      String value = System.getenv(varName);
      Trace.debug(varName+": " + value);
      if(value != null) {
        value = (String) new Selector(value, String.class).substitute(Dictionary.empty);
      }
      if(StringUtils.isBlank(value)){
        value = defaultValue;
      }
      return value;
    }
    
}
