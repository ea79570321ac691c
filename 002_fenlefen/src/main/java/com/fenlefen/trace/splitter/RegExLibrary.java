/*
 * Holds the regular expressions that recognise trace lines and the sent and received message
 * headers, built from shared pieces so their group numbers line up.
 */
package com.fenlefen.trace.splitter;

import java.util.regex.Pattern;

public class RegExLibrary {
	/*
	 * VALID_TRACE_LINE
	 */
	protected static String TRACE_LEVEL_REGEX = "(FATAL|ERROR|INFO|DEBUG|DATA|MIN)";
	protected static String WHITE_SPACE_PADDING = "\\s{3,4}";
	/**
	 * The hour alternation is itself a capturing group, which shifts the thread to group 5 and
	 * what follows to group 6.
	 */
	protected static String TIME_FORMAT_REGEX = "([01]?[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]:[0-9]+";
	protected static String SPACE_REGEX = "\\s";
	protected static String THREAD_ID_REGEX = "\\[[a-z0-9]*\\]";
	protected static String TRACE_MESSAGE_REGEX = ".*";
	public static String VALID_TRACE_LINE = TRACE_LEVEL_REGEX + "("
			+ WHITE_SPACE_PADDING + ")" + "(" + TIME_FORMAT_REGEX
			+ SPACE_REGEX + ")" + "(" + THREAD_ID_REGEX + SPACE_REGEX + ")"
			+ "(" + TRACE_MESSAGE_REGEX + ")";

	public static Pattern traceLinePattern = Pattern.compile(VALID_TRACE_LINE);
	
	/*
	 * rcv <digit>: <
	 */
	protected static final String RCV_REG_EX = "rcv\\s([0-9]*):\\s<";
	/**
	 * For example, INFO, four spaces, 12:03:45:123 [1a] rcv 42: < matches with group 6 being 42,
	 * the count of characters after the angle bracket.
	 */
	protected static final String FULL_RCV_REG_EX = TRACE_LEVEL_REGEX + "("
			+ WHITE_SPACE_PADDING + ")" + "(" + TIME_FORMAT_REGEX
			+ SPACE_REGEX + ")" + "(" + THREAD_ID_REGEX + SPACE_REGEX + ")"
			+ RCV_REG_EX;
	
	public static Pattern rcvPattern = Pattern.compile(FULL_RCV_REG_EX);

	/*
	 * snd (NNN): <
	 */
	protected static final String SND_REG_EX = "snd\\s([0-9]*):\\s<";
	protected static final String FULL_SND_REG_EX = TRACE_LEVEL_REGEX + "("
			+ WHITE_SPACE_PADDING + ")" + "(" + TIME_FORMAT_REGEX
			+ SPACE_REGEX + ")" + "(" + THREAD_ID_REGEX + SPACE_REGEX + ")"
			+ SND_REG_EX; 
	public static Pattern sndPattern = Pattern.compile(FULL_SND_REG_EX);
}
