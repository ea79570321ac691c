package com.fenlefen.circuit;

import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.config.Circuit;

/** What a circuit invocation runs: the circuit, its caller and the processor of its faults. */
public class InvocationContext {
	/**
	 * The fields are package-private and final; InvocationEngine uses caller only for trace
	 * output.
	 */
	final Object caller;
	final GenericFaultProcessor faultProcessor;
	final Circuit circuit;

	public InvocationContext(Object caller, GenericFaultProcessor faultProcessor, Circuit circuit) {
		this.caller = caller;
		this.faultProcessor = faultProcessor;
		this.circuit = circuit;
	}
}
