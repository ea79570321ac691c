/*
 * Gives writeLog, logMessagePayload, close and configure empty bodies, so subclasses override only
 * what they use and the other calls do nothing.
 */
package com.fenlefen.log;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

public abstract class LoggerAdapter implements Logger {
	
	public void writeLog(LogMessage msg, Message m) throws LoggingException {
	}

	public void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) throws LoggingException {
	}

	public void close() {
	}

	public void configure(EntityStore es, PasswordCipher cipher, Entity obj) throws EntityStoreException {
	}
}
