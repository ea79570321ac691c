package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.trace.Trace;

/**
 * Runs a message through a circuit. The status is 2 when every step passed the
 * message, 1 when a step failed it and 0 when a step aborted with an exception
 * (which the context's fault processor is given).
 */
public final class InvocationEngine {
	private static final int ABORTED = 0;
	private static final int FAILED = 1;
	private static final int PASSED = 2;

	private InvocationEngine() {
	}

	public static int processMessage(InvocationContext ctx, Message m) {
		// Steps run in order, and the first failure or exception stops the circuit so later steps
		// never run.
		for (Circuit.Step step : ctx.circuit.getSteps()) {
			try {
				if (!step.invoke(m)) {
					Trace.debug("circuit " + ctx.circuit.getName() + " failed the message (called by " + ctx.caller + ")");
					return FAILED;
				}
			} catch (Exception e) {
				// Faults go to the processor; the caller only sees the status.
				ctx.faultProcessor.process(ctx.circuit, m, e);
				return ABORTED;
			}
		}
		return PASSED;
	}
}
