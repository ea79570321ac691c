/*
 * Routes text to output files chosen per context key, opening one buffered writer the first time a
 * key is seen and reusing it afterwards. Subclasses decide the file path; close flushes and closes
 * every writer opened so far.
 */
package com.fenlefen.trace.splitter;

import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class TraceOutputter {
	public abstract File getFile(Object context, FenlefenTraceEntry entry);
	/**
	 * Hashtable rejects null keys, so a null context throws.
	 */
	Hashtable <Object, BufferedWriter> writers = new Hashtable<Object, BufferedWriter>();
	
	public void close () {
		Enumeration<BufferedWriter> w=writers.elements();
		while(w.hasMoreElements())
		{
			BufferedWriter writer = w.nextElement();
			try {
				writer.flush();
				writer.close();
			} catch (IOException e) {
				Trace.error(e);
			}

		}
	}
	public void writeLine(Object context, FenlefenTraceEntry entry, String line) throws IOException {
		BufferedWriter out = writers.get(context);
		if (out == null) {
			// FileWriter truncates an existing file, so each outputter instance starts its files
			// fresh.
			out = new BufferedWriter(new FileWriter(getFile(context, entry)));
			writers.put(context, out);
		}
		out.write(line);
		out.newLine();
	}
	
	public void write(Object context, FenlefenTraceEntry entry, CharSequence data) throws IOException {
		BufferedWriter out = writers.get(context);
		if (out == null) {
			out = new BufferedWriter(new FileWriter(getFile(context, entry)));
			writers.put(context, out);
		}
		java.lang.String text = data == null ? null : data.toString();
		// Unlike writeLine, no line break is added, so data is copied exactly.
		out.write(text);
	}
	public static File getAnalysisDir() {
		File file = new File(Config.getVDir("VINSTDIR"), "trace");
		file = new File(file, "analysis");
		// Missing directories are created on demand, which recreates the tree after a clean.
		if (!file.exists()) {
			file.mkdirs();
			file.mkdir();
		}
		return file;
	}
	public File getDir(File parent, String name) {
		File file = new File(parent, name);
		if (!file.exists()) {
			file.mkdirs();
			file.mkdir();
		}
		return file;
	}
}
