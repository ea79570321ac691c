/*
 * Extracts the message bodies that follow sent or received headers in a trace file and writes them
 * into per-thread files. A subclass supplies the header pattern and a type label; run maps the
 * whole file into memory, scans it with the pattern, and for each header copies the announced
 * number of characters into a file keyed by thread and type.
 */
package com.fenlefen.trace.splitter;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Split the trace entries from received and sent messages into a different file.
 *
 */
public abstract class SplitBySndRcv {
	File file;

	public SplitBySndRcv(File file) {
		this.file = file;
	}

	public abstract  String getType();
	public abstract  Pattern getRegEx() ;

	class MySplitByThreadOutputter extends TraceOutputter {
		public File getFile(Object context, FenlefenTraceEntry entry) {
			File file = getDir(getAnalysisDir(),"content-bythread-id");
			file = new File(file, context.toString() +".trc");
			return file;
		}
	}

	/**
	 * Single-byte decoding keeps one character per byte, so character offsets match file offsets.
	 */
	private static Charset charset = Charset.forName("8859_1");

	public CharSequence fromFile() throws IOException {
		FileInputStream fis = new FileInputStream(this.file);

		// Create read-only file channel
		FileChannel fc = fis.getChannel();

		ByteBuffer bbuf = fc.map(FileChannel.MapMode.READ_ONLY, 0,
				(int) fc.size());

		CharBuffer cb = charset.decode(bbuf);

		return cb;
	}

	public void run() {
		try {
			MySplitByThreadOutputter out = new MySplitByThreadOutputter();
			CharSequence cbuf = fromFile(); 
			Trace.debug("Applying regex: " + getRegEx() + " to the file: " + this.file);
			
			Matcher matcher = getRegEx().matcher(cbuf);
			int occurrences =0;
			boolean found = false;
			while (matcher.find()) {
				Trace.verbose("Found the text '" + matcher.group()
						+ "' starting at " + "index " + matcher.start()
						+ " and ending at index " + matcher.end());
				found = true;
				occurrences++;
				String threadId = FenlefenTraceEntry.trimThread(matcher.group(5));
				int size = Integer.parseInt(matcher.group(6));
				
				// The body starts right after the matched header; e.g. a match ending at 500 with
				// size 42 yields characters 500 to 541.
				int start = matcher.end();
				int end = start + size;
				CharSequence data = cbuf.subSequence(start, end);
				out.write(threadId+"-"+getType(), null,
						data);
			}
			if (!found) {
				Trace.error("No match found for " + getType() + " in the file " + this.file);
			} else {
				Trace.verbose("Found " + occurrences + " occurances of " +  getType() + " in the file " + this.file);
			}
			
			out.close();
		} catch (Throwable t) {
			Trace.error(t);
		}
	}
}
