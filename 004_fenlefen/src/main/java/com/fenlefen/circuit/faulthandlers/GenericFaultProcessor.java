package com.fenlefen.circuit.faulthandlers;

import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.trace.Trace;

/** Handles the fault of a circuit that aborted: reports it to the trace and keeps it in the message. */
public class GenericFaultProcessor {
	public void process(Circuit circuit, Message m, Exception fault) {
		Trace.error("circuit " + circuit.getName() + " aborted: " + fault);
		Trace.debug(fault);
		m.put("circuit.exception", fault);
	}
}
