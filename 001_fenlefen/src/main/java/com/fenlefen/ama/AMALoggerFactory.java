/*
 * Hands out slf4j Logger objects whose output goes either to real slf4j or to Trace, depending on
 * one static flag. getLogger checks the flag each time it is called. A logger made while the flag
 * is false stays bound to Trace even after setUseSlf4j(true). The nested logger formats slf4j "{}"
 * placeholders with MessageFormatter and forwards the text to the matching Trace level. Warnings
 * go to Trace at info level and trace calls go to verbose.
 */
package com.fenlefen.ama;

import com.fenlefen.trace.Trace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * Returns a slf4j Logger but redirects logging to
 * com.fenlefen.trace.Trace unless AMALoggerFactory.setUseSlf4j(true) has been 
 * called.
 * 
 * Example: 
 *   "log.debug("message {}", "arg")" -> Trace.debug("message arg")
 */
public final class AMALoggerFactory {

    /**
     * Shared by every caller in the JVM and unsynchronised. It affects only loggers created after
     * it changes.
     */
    private static boolean useSlf4j = false;

    /**
     * Gets an slf4j Logger; when `useSlf4j` is false the returned logger 
     * writes to Trace.
     */
    public static Logger getLogger(Class<?> clazz) {
        if (useSlf4j) {
            return LoggerFactory.getLogger(clazz);
        }
        // A fresh stateless instance each time; it ignores the class, so Trace output carries no
        // logger name.
        return new AMATraceLogger();
    }

    public static void setUseSlf4j(boolean use) {
        useSlf4j = use;
    }
    
    public static boolean isUseSlf4j() {
        return useSlf4j;
    }

    /**
     * Trace indentation applies only while Trace is the target; under slf4j this and indentLeave
     * do nothing.
     */
    public static void indentEnter() {
        if (!useSlf4j) {
            Trace.indentEnter();
        }
    }

    public static void indentLeave() {
        if (!useSlf4j) {
            Trace.indentLeave();
        }
    }

    /**
     * Logger that writes to Trace. Warnings are written at the info level
     * and trace messages at the verbose level.
     */
    private static final class AMATraceLogger extends MarkerIgnoringBase {
        /**
         * MarkerIgnoringBase is serializable, so a version ID is declared.
         */
        private static final long serialVersionUID = 0L;

        AMATraceLogger() {}

        @Override public void debug(String msg) { Trace.debug(msg); }
        /**
         * Formatting is skipped when debug is off. For example, ("message {}", "arg") becomes
         * "message arg". Plain-string and Throwable overloads go straight to Trace.
         */
        @Override public void debug(String msg, Object arg) { if (isDebugEnabled()) Trace.debug(MessageFormatter.format(msg, arg).getMessage()); }
        @Override public void debug(String msg, Object... args) { if (isDebugEnabled()) Trace.debug(MessageFormatter.arrayFormat(msg, args).getMessage()); }
        @Override public void debug(String msg, Throwable throwable) { Trace.debug(msg, throwable); }
        @Override public void debug(String msg, Object firstArg, Object secondArg) { if (isDebugEnabled()) Trace.debug(MessageFormatter.format(msg, firstArg, secondArg).getMessage()); }
        @Override public void   error(String msg) { Trace.error(msg); }
        /**
         * Error, info and warn overloads format without checking the level first, so the
         * formatting cost is paid even when the level is off.
         */
        @Override public void error(String msg, Object arg) { Trace.error(MessageFormatter.format(msg, arg).getMessage()); }
        @Override public void error(String msg, Object... args) { Trace.error(MessageFormatter.arrayFormat(msg, args).getMessage()); }
        @Override public void error(String msg, Throwable throwable) { Trace.error(msg, throwable); }
        @Override public void error(String msg, Object firstArg, Object secondArg) { Trace.error(MessageFormatter.format(msg, firstArg, secondArg).getMessage()); }
        @Override public void   info(String msg) { Trace.info(msg); }
        @Override public void info(String msg, Object arg) { Trace.info(MessageFormatter.format(msg, arg).getMessage()); }
        @Override public void info(String msg, Object... args) { Trace.info(MessageFormatter.arrayFormat(msg, args).getMessage()); }
        @Override public void info(String msg, Throwable throwable) { Trace.info(msg, throwable); }
        @Override public void info(String msg, Object firstArg, Object secondArg) { Trace.info(MessageFormatter.format(msg, firstArg, secondArg).getMessage()); }
        /**
         * slf4j trace maps onto Trace verbose, matching isTraceEnabled below.
         */
        @Override public void   trace(String msg) { Trace.verbose(msg); }
        @Override public void trace(String msg, Object arg) { if (isTraceEnabled()) Trace.verbose(MessageFormatter.format(msg, arg).getMessage()); }
        @Override public void trace(String msg, Object... args) { if (isTraceEnabled()) Trace.verbose(MessageFormatter.arrayFormat(msg, args).getMessage()); }
        @Override public void trace(String msg, Throwable throwable) { Trace.verbose(msg, throwable); }
        @Override public void trace(String msg, Object firstArg, Object secondArg) { if (isTraceEnabled()) Trace.verbose(MessageFormatter.format(msg, firstArg, secondArg).getMessage()); }
        /**
         * Warnings are written through Trace.info, so they show only when info logging is enabled.
         */
        @Override public void   warn(String msg) { Trace.info(msg); }
        @Override public void warn(String msg, Object arg) { Trace.info(MessageFormatter.format(msg, arg).getMessage()); }
        @Override public void warn(String msg, Object... args) { Trace.info(MessageFormatter.arrayFormat(msg, args).getMessage()); }
        @Override public void warn(String msg, Throwable throwable) { Trace.info(msg, throwable); }
        @Override public void warn(String msg, Object firstArg, Object secondArg) { Trace.info(MessageFormatter.format(msg, firstArg, secondArg).getMessage()); }

        @Override public boolean isDebugEnabled() { return Trace.isDebugEnabled(); }
        @Override public boolean isErrorEnabled() { return Trace.isErrorEnabled(); }
        @Override public boolean isInfoEnabled() { return Trace.isInfoEnabled(); }
        @Override public boolean isTraceEnabled() { return Trace.isVerboseEnabled(); }
        /**
         * Follows the info setting so that warn calls and this check agree.
         */
        @Override public boolean isWarnEnabled() { return Trace.isInfoEnabled(); }
    }

}
