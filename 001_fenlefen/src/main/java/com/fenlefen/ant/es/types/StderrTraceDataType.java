/*
 * Trace type that adds no fields or behaviour of its own.
 */
package com.fenlefen.ant.es.types;

public class StderrTraceDataType extends TraceDataType {
}
