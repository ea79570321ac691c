package com.fenlefen.common;

import com.fenlefen.common.util.BooleanUtil;

/**
 * Shared system properties that are reused and should not be mispelled.
 *
 *
 */
public enum SystemProperty {

    /**
     * If set to true, imported entities referencing a missing entity by ID will
     * not break, but only report a log
     */
    EnvSettingsRemoveMissingReferredEntities("com.axway.env.settings.removeMissingReferredEntity", "true"),
    /**
     * If set to true, allows known insecure algorithms to be used by the SFTP server.
     */
    SftpServerWeakCiphers("com.axway.apigw.sftp.knowninsecure.allow", "false"),
    /**
     * DB pool checks connections when they are returned to the pool
     */
    DbConntectionTestOnReturn("com.axway.apigw.dbconnection.testonreturn", "true"),
    /**
     * DB pool removes non returning connections
     */
    DbConntectionRemoveAbandoned("com.axway.apigw.dbconnection.removeabandoned", "true"),
    /**
     * DB pool removes non returning connections after xxx ms of non returning
     */
    DbConntectionRemoveAbandonedTimeout("com.axway.apigw.dbconnection.removeabandoned.timeoutms", "300000"),
    /**
     * enable to disable HTTP cookie version and validation checks
     */
    IgnoreCookieValidation("com.axway.apigw.cookie.validation.ignore", "false"),
    /**
     * Determines the default automatic approval option of a newly created SSO User.
     */
    SSOUserAutoApproval("com.axway.apigw.sso.auto.approval", "true"),
    /**
     * Determines the default authorise option of a newly created SSO User.
     */
    SSOUserAuthorization("com.axway.apigw.sso.authorization", "true"),
    /**
     * Is used to define the timeout period in milliseconds to be used when node managers communicate
     * with the API Gateway over the Axway RMI framework.
     */
    RMISocketConnectTimeout("com.axway.rmi.socket.connect.timeout", "500"),
    /**
     * The line separator of the platform.
     */
    LineSeparator("line.separator", System.lineSeparator()),
    /**
     * Disable the use of .pyc files.
     */
    JythonDontWriteBytecode("python.dont.write.bytecode", "true");


    /**
     * The system property key to lookup in System.getProperty()
     */
    private final String systemProperty;
    /**
     * The default value the system property to lookup in System.getProperty()
     */
    private final String defaultValue;

    

    /**
     * Each constant pairs a property key with a default kept as a string. Numbers and booleans are
     * converted on each call.
     */
    private SystemProperty(String systemPropertyName, String defaultValue) {
        this.systemProperty = systemPropertyName;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return systemProperty;
    }
    
    public boolean getBoolean() {
        // Read on every call, so changes made through System.setProperty are picked up. The
        // default applies only while the property is unset.
        return BooleanUtil.toBoolean(System.getProperty(systemProperty, defaultValue));
    }

    public int getInt() {
        // A non-numeric value, whether set or default, throws NumberFormatException. For example,
        // the abandoned-connection timeout default of 300000 ms is five minutes.
        return Integer.parseInt(System.getProperty(systemProperty, defaultValue));
    }

    public String getString() {
        // The LineSeparator default was captured from System.lineSeparator() when the enum was
        // initialised.
        return System.getProperty(systemProperty, defaultValue);
    }

}
