package com.fenlefen.config;

import com.fenlefen.circuit.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A policy: the steps a message passes through, in order, run by
 * {@link com.fenlefen.circuit.InvocationEngine}. A step answers true to pass the
 * message on and false to fail it; an exception aborts the circuit.
 */
public class Circuit {
	/** One step of a circuit. */
	public interface Step {
		boolean invoke(Message m) throws Exception;
	}

	private final String name;
	private final List<Step> steps;

	public Circuit(String name, Step... steps) {
		this.name = name;
		this.steps = Collections.unmodifiableList(Arrays.asList(steps));
	}

	public String getName() {
		return name;
	}

	public List<Step> getSteps() {
		return steps;
	}
}
