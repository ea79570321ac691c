package com.fenlefen.log;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

/**
 * A place log messages are written to (a file, the console, syslog, the trace ...),
 * configured from one entity of the configuration.
 */
public interface Logger {

	/**
	 * Reads the logger's settings from obj, its entity in es. Called before the logger writes.
	 */
	public void configure(EntityStore es, PasswordCipher cipher, Entity obj) throws EntityStoreException;

	/** Writes a log message; m is the message being processed, may be null. */
	public void writeLog(LogMessage msg, Message m) throws LoggingException;

	/** Writes a log message with the payload of the message being processed. */
	public void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) throws LoggingException;

	/**
	 * Pushes out any messages this logger still holds.
	 */
	public void flush();

	public void close();
}
