package com.fenlefen.trace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * The product trace. A message is written when its level is at or below the
 * current trace level; it goes to standard error until trace sinks are set.
 * A line reads "LEVEL    HH:mm:ss:SSS [thread] [component] message", the form the
 * trace splitter parses.
 */
public final class Trace {

    public static final int FATAL = 1;
    public static final int ERROR = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int VERBOSE = 5;
    public static final int DATA = 6;

    /**
     * Indexed by level number. "MIN" at 0 labels always(), which is written whatever the current
     * level is.
     */
    private static final String[] NAMES = { "MIN", "FATAL", "ERROR", "INFO", "DEBUG", "VERBOSE", "DATA" };
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss:SSS");

    /**
     * Volatile so a change made on one thread is seen by tracing threads without locking.
     */
    private static volatile int level = INFO;
    private static volatile String componentName = null;
    /**
     * Nesting depth per thread; each step adds four spaces before the message.
     */
    private static final ThreadLocal<Integer> indent = ThreadLocal.withInitial(() -> 0);

    private Trace() { }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    /** The level for a name such as "DEBUG", or INFO for an unknown name. */
    public static int getLevelForName(String name) {
        // Case-insensitive, so "debug" gives 4 and "min" gives 0.
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equalsIgnoreCase(name))
                return i;
        return INFO;
    }

    public static void setComponentName(String name) {
        componentName = name;
    }

    public static boolean isErrorEnabled() { return level >= ERROR; }
    public static boolean isInfoEnabled() { return level >= INFO; }
    public static boolean isDebugEnabled() { return level >= DEBUG; }
    public static boolean isVerboseEnabled() { return level >= VERBOSE; }

    public static void indentEnter() {
        indent.set(indent.get() + 1);
    }

    public static void indentLeave() {
        // Clamped at zero so an unmatched leave cannot make the depth negative.
        indent.set(Math.max(0, indent.get() - 1));
    }

    public static void trace(String msg, int msgLevel) {
        if (level >= msgLevel)
            write(msgLevel, msg);
    }

    public static void always(String msg) { write(0, msg); }

    public static void fatal(String msg) { trace(msg, FATAL); }
    public static void fatal(Throwable t) { trace(t, FATAL); }
    public static void fatal(String msg, Throwable t) { trace(msg, t, FATAL); }

    public static void error(String msg) { trace(msg, ERROR); }
    public static void error(Throwable t) { trace(t, ERROR); }
    public static void error(String msg, Throwable t) { trace(msg, t, ERROR); }

    public static void info(String msg) { trace(msg, INFO); }
    public static void info(Throwable t) { trace(t, INFO); }
    public static void info(String msg, Throwable t) { trace(msg, t, INFO); }

    public static void debug(String msg) { trace(msg, DEBUG); }
    public static void debug(Throwable t) { trace(t, DEBUG); }
    public static void debug(String msg, Throwable t) { trace(msg, t, DEBUG); }

    public static void verbose(String msg) { trace(msg, VERBOSE); }
    public static void verbose(Throwable t) { trace(t, VERBOSE); }
    public static void verbose(String msg, Throwable t) { trace(msg, t, VERBOSE); }

    private static void trace(Throwable t, int msgLevel) {
        trace(null, t, msgLevel);
    }

    private static void trace(String msg, Throwable t, int msgLevel) {
        // Tested before the stack trace is formatted, so a disabled level costs no formatting.
        if (level < msgLevel)
            return;
        StringWriter sw = new StringWriter();
        if (t != null)
            t.printStackTrace(new PrintWriter(sw));
        // Message and trimmed stack trace share one entry, with a separating space only when a
        // message is given.
        write(msgLevel, (msg == null ? "" : msg + " ") + sw.toString().trim());
    }

    private static void write(int msgLevel, String msg) {
        // VERBOSE and DATA both print as "DATA"; a negative level prints as "MIN".
        String name = msgLevel >= VERBOSE ? "DATA" : NAMES[Math.max(0, msgLevel)];
        // Pads so the time starts at column 8: "INFO" gets four spaces, "ERROR" three.
        StringBuilder line = new StringBuilder(name).append(name.length() < 5 ? "    " : "   ");
        line.append(TIME.format(LocalTime.now())).append(' ');
        // The thread id in hex, e.g. thread 26 shows as [1a].
        line.append('[').append(Long.toHexString(Thread.currentThread().getId())).append("] ");
        if (componentName != null)
            line.append('[').append(componentName).append("] ");
        for (int i = indent.get(); i > 0; i--)
            line.append("    ");
        line.append(msg);
        TraceDestination.emit(line.toString());
    }
}
