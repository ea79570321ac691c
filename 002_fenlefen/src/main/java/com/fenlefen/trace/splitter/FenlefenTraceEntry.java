package com.fenlefen.trace.splitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry of a trace file, as matched by {@link RegExLibrary#traceLinePattern}:
 * the level, the time of day, the thread id and the message.
 */
public class FenlefenTraceEntry {
	public enum TraceLevel {
		FATAL, ERROR, INFO, DEBUG, DATA, MIN
	}

	/**
	 * Time of day only, with a colon before the milliseconds. The parsed Date falls on 1 January
	 * 1970 in the default time zone.
	 */
	private static final String TIME_FORMAT = "HH:mm:ss:SSS";

	private TraceLevel level;
	private Date timestamp;
	private String thread;
	private String message;

	public TraceLevel getLevel() {
		return level;
	}

	public void setLevel(TraceLevel level) {
		this.level = level;
	}

	/**
	 * @param timestamp the time of day of the entry, e.g. "14:02:31:273"
	 */
	public void setTimestamp(String timestamp) throws ParseException {
		// A new formatter each call, since SimpleDateFormat is not thread-safe. parse reads from
		// the start and ignores trailing text. On failure it throws and leaves the timestamp
		// unchanged.
		this.timestamp = new SimpleDateFormat(TIME_FORMAT).parse(timestamp);
	}

	public String getThread() {
		return thread;
	}

	/**
	 * @param thread the thread id as it stands in the trace line, e.g. "[1a2b] "
	 */
	public void setThread(String thread) {
		this.thread = trimThread(thread);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The thread id without its brackets and surrounding blanks: "[1a2b] " gives "1a2b".
	 */
	public static String trimThread(String thread) {
		// Trims first so blanks outside do not hide the brackets, then again for blanks inside: "[
		// 1a2b ]" gives "1a2b". Each bracket is removed at most once and alone, and a null thread
		// throws.
		String id = thread.trim();
		if (id.startsWith("["))
			id = id.substring(1);
		if (id.endsWith("]"))
			id = id.substring(0, id.length() - 1);
		return id.trim();
	}
}
