/*
 * Parses trace lines one at a time into entries and, when enabled, copies each raw line into
 * per-level and per-thread files through lazily created outputters. A line that fails the
 * full-line pattern is credited to the last matched entry, so continuation lines follow their
 * header. Callers feed lines in file order and must call close at the end to flush every opened
 * file.
 */
package com.fenlefen.trace.splitter;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.regex.Matcher;

public class FenlefenTraceParser {
	private boolean splitByLevel = true;
	private boolean splitByThread = true;
	
	public FenlefenTraceParser(boolean splitByLevel, boolean splitByThread) {
		this.splitByLevel = splitByLevel;
		this.splitByThread = splitByThread;
	}
	
	
	/**
	 * Last successfully parsed entry; it stays null until the first matching line, so earlier
	 * lines are skipped by the split methods.
	 */
	FenlefenTraceEntry lastEntry;
	public FenlefenTraceEntry parse(String line) throws IOException {
		Matcher m = RegExLibrary.traceLinePattern.matcher(line);
		FenlefenTraceEntry entry = lastEntry;
		// Groups after matching: 1 level, 3 time with trailing space, 4 hour, 5 bracketed thread
		// with space, 6 message.
		if (!m.matches()) {
			Trace.verbose("ignoring the line " + line);
		} else {
			entry = new FenlefenTraceEntry();
			// try to parse the line
			entry.setLevel(FenlefenTraceEntry.TraceLevel.valueOf(m.group(1)));
			try {
				entry.setTimestamp(m.group(3).trim());
			} catch (ParseException e) {
				Trace.error(e);
			}
			entry.setThread(m.group(5));
			entry.setMessage(m.group(6));
			lastEntry = entry;
		}
		if (splitByLevel) {
			splitByLevel(line, entry);
		}
		if (splitByThread) {
			splitByThread(line, entry);
		}
		return entry;
	}

	SplitByLevelOutputter sBLO = null;

	private void splitByLevel(String line, FenlefenTraceEntry entry) throws IOException {
		if (entry == null)
			return;
		if (sBLO == null) {
			sBLO = new SplitByLevelOutputter();
		}
		sBLO.writeLine(entry.getLevel().toString(), entry, line);
	}

	class SplitByLevelOutputter extends TraceOutputter {
		public File getFile(Object context, FenlefenTraceEntry entry) {
			File file = getDir(getAnalysisDir(),"bylevel");
			file = new File(file, FenlefenTraceEntry.TraceLevel.valueOf(context.toString()) +".trc");
			return file;
		}
	}

	class SplitByThreadOutputter extends TraceOutputter {
		public File getFile(Object context, FenlefenTraceEntry entry) {
			File file = getDir(getAnalysisDir(),"bythread-id");
			file = new File(file, context.toString() +".trc");
			return file;
		}
	}

	SplitByThreadOutputter sBTO = null;

	private void splitByThread(String line, FenlefenTraceEntry entry) throws IOException {
		if (entry == null)
			return;
		if (sBTO == null) {
			sBTO = new SplitByThreadOutputter();
		}
		sBTO.writeLine(entry.getThread(), entry, line);
	}


	public void close() {
		if ( sBLO != null) {
			sBLO.close();
		}
		if ( sBTO != null) {
			sBTO.close();
		}
	}

}
