/*
 * Trace settings holding a trace directory, a file name, a rollover size, a daily rollover flag
 * and a file count limit, each with a default.
 */
package com.fenlefen.ant.es.types;

public class RollOverTraceDataType extends TraceDataType {
	/**
	 * Defaults to the JVM's working directory, taken from the user.dir system property.
	 */
	String traceDir = System.getProperty("user.dir");
	String fileName = "ant.trc";
	/**
	 * The default of 5 * 1024 * 1024 gives 5242880.
	 */
	int rolloverSize = 5 * 1024 *1024;
	boolean rolloverDaily = true;
	int maxFiles = 25;
	
	public String getTraceDir() {
		return traceDir;
	}
	public void setTraceDir(String traceDir) {
		this.traceDir = traceDir;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public int getRolloverSize() {
		return rolloverSize;
	}
	public void setRolloverSize(int rolloverSize) {
		this.rolloverSize = rolloverSize;
	}
	public boolean isRolloverDaily() {
		return rolloverDaily;
	}
	public void setRolloverDaily(boolean rolloverDaily) {
		this.rolloverDaily = rolloverDaily;
	}
	public int getMaxFiles() {
		return maxFiles;
	}
	public void setMaxFiles(int maxFiles) {
		this.maxFiles = maxFiles;
	}
	
	
}
