package com.fenlefen.common.ldap;

import com.fenlefen.system.Cache;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Simple way to hold a context while something is done in it. The life of the 
 * operation should be left as short as possible. However, it can be used for concurrent
 * operations such as reading or login if you have a large enough cache that you can
 * guarantee a free context.
 */
public abstract class InContext<T> {
	private final Cache<DirContext> cache;

	/** Set the cache to manage the context while it is being used here. */
	public InContext(Cache<DirContext> cache) {
		this.cache = cache;
	}

	/** Override the code to execute in an LDAP connection here. */
	public abstract T invoke(DirContext ctx) throws NamingException;

	/**  Hold a connection and have something done with it. Only one thing can
	 * be done at a time since we hold the context while invoking. */
	public T run() throws NamingException {
		DirContext context;
		try {
			// A failure to create a context arrives as a RuntimeException wrapping the
			// NamingException. That cause is rethrown; any other cause is wrapped in a new
			// NamingException.
			context = cache.hold();
		} catch (Throwable rte) {
			Throwable cause = rte.getCause();
			NamingException ne;
			if (cause instanceof NamingException)
				ne = (NamingException) cause;
			else {
				ne = new NamingException();
				ne.initCause(cause);
			}
			throw ne;
		}
		try {
			return invoke(context);
		} catch (CommunicationException comms) {
			/* Remember to discard errant contexts */
			cache.discard(context);
			context = null;
			throw comms;
		} finally {
			if (context != null) 
				cache.release(context);
		}
	}
}
