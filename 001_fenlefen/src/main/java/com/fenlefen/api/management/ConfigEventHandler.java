/*
 * Contract for components that write their state and event log to streams.
 */
package com.fenlefen.api.management;

import java.io.IOException;
import java.io.OutputStream;

public interface ConfigEventHandler {
	default int getDefaultLogSize(){
		// A missing or non-integer property yields 200.
		return  Integer.getInteger("ConfigEventHandler.DefaultLogSize", 200);
	}
	
	void writeHandlerState(OutputStream os) throws IOException;
	
	void writeEventLog(OutputStream os) throws IOException;
	
	void setEventLogSize(int logSize);
}
