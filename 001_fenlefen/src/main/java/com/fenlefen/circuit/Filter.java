package com.fenlefen.circuit;

/**
 * A step of a circuit. A filter keeps its configured values in public fields,
 * selectors among them, which message generators read by reflection.
 */
public abstract class Filter {
}
