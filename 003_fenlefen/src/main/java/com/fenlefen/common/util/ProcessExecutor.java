package com.fenlefen.common.util;

/**
 * Base class of the classes that run external processes.
 */
public abstract class ProcessExecutor {
}
