package com.fenlefen.log;

/**
 * Formats a log message in the default format
 * <code>${level} ${timestamp} ${id} '${text}' ${filterType} ${filterName}</code>.
 */
public class LogFormatter {

	/**
	 * Fields are separated by single spaces and only the text is quoted. StringBuilder.append
	 * writes a null field as "null".
	 */
	public String formatLog(LogMsg msg) {
		StringBuilder buf = new StringBuilder();
		buf.append(msg.getLevelText()).append(' ');
		buf.append(msg.getTimeStampFormat()).append(' ');
		buf.append(msg.getMessageID()).append(" '");
		buf.append(msg.getLogText()).append("' ");
		buf.append(msg.getFilterType()).append(' ');
		buf.append(msg.getFilterName());
		return buf.toString();
	}
}
