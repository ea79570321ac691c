/*
 * Redirects System.out so that println, and print of a String, go to Trace at a fixed level
 * instead of the stream.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.apache.ftpserver.util.IoUtils;

public class StdoutCapturePrintStream extends PrintStream {

	/**
	 * Static flag that makes redirectStdOutToTrace act only on its first successful call in this
	 * class loader.
	 */
	static private boolean redirected = false;
	private int level;

	public StdoutCapturePrintStream(File file, int level) throws FileNotFoundException {
		super(file);
		this.level = level;
	}
	
	@Override
	public void println(String msg) {
		Trace.trace(msg, level);
	}
	
	@Override
	public void println() {
		Trace.trace("", level);
	}
	
	@Override
	public void print(String msg) {
		Trace.trace(msg, level);
	}
	

	
	public static void redirectStdOutToTrace(int level) {
		StdoutCapturePrintStream ps = null;
		try {
			if(!redirected) {
				// The stream's backing file is trace/stdout.trc under the VINSTDIR directory; the
				// trace directory is created if it is missing.
				File stdOutTraceFile = new File(Config.getVDir("VINSTDIR"), "trace");
				if(!stdOutTraceFile.exists()){
					stdOutTraceFile.mkdirs();
					stdOutTraceFile.mkdir();
				}
				stdOutTraceFile = new File(stdOutTraceFile, "stdout.trc");
				
				ps = new StdoutCapturePrintStream(stdOutTraceFile, level); 
				System.setOut(ps);
				redirected = true;
			}
		} catch (FileNotFoundException e) {
			Trace.error(e);
		} finally {
			IoUtils.close(ps);
		}
	}
}
