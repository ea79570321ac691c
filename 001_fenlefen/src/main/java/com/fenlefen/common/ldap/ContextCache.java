/*
 * Keeps a pool of LDAP directory contexts built from one environment and socket factory. Contexts
 * are handed out by hold() and taken back by release() or discard(). The pool's factory opens each
 * context with this cache's socket factory set on the calling thread. When an event lookup name is
 * given, it also attaches a DisconnectionListener that discards the context if the server drops
 * it. The holding map ties each handed-out DirContext to its wrapper so that release and discard
 * can find it. hold() drops any pooled context that has been idle for cacheTimeout milliseconds or
 * more.
 */
package com.fenlefen.common.ldap;

import com.fenlefen.system.Cache;
import com.fenlefen.system.PoolCache;
import com.fenlefen.trace.Trace;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.event.EventContext;
import javax.naming.event.EventDirContext;

/**
 * Pool of LDAP directory contexts. 
 */
public class ContextCache implements Cache<DirContext> {
	static final int DEFAULT_CACHE_SIZE = 8;
	static final int DEFAULT_CACHE_TIMEOUT = 300 * 1000; // 5 minutes
	static final int MINIMUM_CACHE_TIMEOUT = 2 * 1000; // 2 seconds
	
	/**
	 * Wraps a context with the time it was last returned, which hold() uses to judge staleness,
	 * and an optional event context that destroy() closes before the main context.
	 */
	final class CachedContext {
		private final DirContext ctx;
		private long lastUse;
		private EventDirContext eventCtx;
		
		CachedContext() throws NamingException {
			ctx = new InitialDirContext(env);
			lastUse = System.currentTimeMillis();
		}
	}
	
	final class PoolContextCache extends PoolCache<CachedContext> {
		private final ContextCache contextCache;

		PoolContextCache(int poolSize, ContextCache ctxCache) {
			super(poolSize);
			this.contextCache = ctxCache;
		}
		
		@Override
		public void destroy(CachedContext o) {
			if (o.eventCtx != null) {
				close(o.eventCtx);
			}
			
			close(o.ctx);
		}
		@Override
		public CachedContext factory() {
			try {
				// Set before the context is built so that CustomSocketFactory.getDefault() on this
				// thread returns this cache's factory while the connection opens.
				CustomSocketFactory.setThreadSocketFactory(socketFactory);
				
				CachedContext cachedContext = new CachedContext();
				registerDisconnectionListener(cachedContext);
				
				return cachedContext;
			} catch (NamingException x) {
				// InContext.run() unwraps this cause back into the NamingException it rethrows.
				throw new RuntimeException(x);
			}
		}

		private void close(DirContext context) {
			try {
				context.close();
			} catch (NamingException ex2) {
				Trace.error("LDAP " + context.getClass().getSimpleName() + " close failed: ", ex2);
			}
		}

		private void registerDisconnectionListener(CachedContext cachedContext) {
			if (contextLookup != null) {
				try {
					cachedContext.eventCtx = (EventDirContext)cachedContext.ctx.lookup(contextLookup);
					cachedContext.eventCtx.addNamingListener("", EventContext.ONELEVEL_SCOPE, 
							new DisconnectionListener(cachedContext.ctx, contextCache));
				} catch (NamingException ex2) {
					// The failure is only logged; the context is still returned and pooled, but it
					// has no disconnection listener.
					Trace.error("LDAP event context creation failed: ", ex2);
				}
			}
		}
	}
	
	private final String contextLookup;
	private final PoolCache<CachedContext> pool;

	private final long cacheTimeout;
	private final CustomSocketFactory socketFactory;
	
	private final Hashtable<String, Object> env;

	private final Map<DirContext, CachedContext> holding = new ConcurrentHashMap<DirContext, ContextCache.CachedContext>();

	/**
	 * Create a new ContextCache.
	 * 
	 * param size The expected number of contexts to have in the cache.
	 * param factory Factory for creating SSL sockets.
	 */
	public ContextCache(int size, long timeout, CustomSocketFactory factory, Hashtable<String, Object> env, String eventCtxLookup) {
		this.contextLookup = eventCtxLookup;
		this.pool = new PoolContextCache(size, this);
		this.cacheTimeout = timeout;
		
		this.socketFactory = factory;
		
		this.env = env;
	}
	public Hashtable<String, Object> getEnv() {
		return env;
	}
	
	/**
	 * Collect back this object for reuse as it is no longer being used.
	 */
	@Override
	public void release(DirContext c) {
		// A context not found in holding, such as one released twice or one handed out before
		// releaseAll(), is ignored.
		CachedContext cc = holding.remove(c);
		if (cc == null)
			return;
		
		cc.lastUse = System.currentTimeMillis();
		pool.release(cc);
	}
	
	/**
	 * Discard this object so that it is not reused.
	 */
	@Override
	public void discard(DirContext c) {
		CachedContext cc = holding.remove(c);
		if (cc == null)
			return;
		
		pool.discard(cc);
	}
	
	/** Release all the objects in the pool, e.g. to release a bad/
	 * non-responding LDAP server.
	 */
	public void releaseAll() {
		// Because holding is cleared first, contexts already handed out are no longer tracked, so
		// a later release or discard of them does nothing.
		holding.clear();
		pool.releaseAll();
	}
	
	@Override
	public DirContext hold() {
		// now is read once, so every candidate's age is measured from the moment hold() was
		// entered. Example: with a 300000 ms timeout, a context last released 400000 ms earlier
		// fails the check, is discarded, and the loop asks the pool again.
		long now = System.currentTimeMillis();
		do {
			CachedContext context = pool.hold();
			long age = now - context.lastUse;
			if (age < cacheTimeout) {
				holding.put(context.ctx, context);
				// Set on every hold because the calling thread may not be the one that created the
				// context.
				CustomSocketFactory.setThreadSocketFactory(socketFactory);
				return context.ctx;
			}
			
			/* Too old. Discard this one and try again. */
			pool.discard(context);
		} while (true);
	}
}
