package com.fenlefen.circuit;

import com.fenlefen.common.FenlefenException;

/**
 * Thrown by a filter to abort the processing of a message by its circuit.
 */
public class CircuitAbortException extends FenlefenException {

	/**
	 * Fixed so serialized forms stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public CircuitAbortException(String msg) {
		super(msg);
	}

	public CircuitAbortException(Throwable cause) {
		super(cause);
	}
}
