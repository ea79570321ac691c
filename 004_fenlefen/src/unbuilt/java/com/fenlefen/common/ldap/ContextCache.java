/*
 * Pools LDAP directory contexts that are all created from one environment table. hold takes a
 * context from the pool, discarding any that sat idle longer than the timeout, and records it in a
 * map from context to wrapper. release and discard look the wrapper up in that map, then either
 * return it to the pool with a fresh timestamp or drop it. The custom socket factory is set on the
 * current thread both when a context is created and when one is handed out.
 */
package com.fenlefen.common.ldap;

import com.fenlefen.system.Cache;
import com.fenlefen.system.PoolCache;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class ContextCache implements Cache<DirContext> {
    private final PoolCache<CachedContext> pool;
    private final long cacheTimeout;
    private final CustomSocketFactory socketFactory;
    private final Hashtable<String, Object> env;

    public Hashtable<String, Object> getEnv() {
        return env;

    }

    /**
     * Pairs a context with the time it was last returned to the pool, which hold uses to judge
     * staleness.
     */
    private class CachedContext {
        DirContext ctx;
        long lastUse;
        CachedContext() throws NamingException {
            ctx = new InitialDirContext(env);
            lastUse = System.currentTimeMillis();
        }
    }

    /**
     * Maps each context handed out by hold to its wrapper. Every access is synchronized on the map
     * itself.
     */
    private final Map<DirContext, CachedContext> holding = new HashMap<DirContext, CachedContext>();

    public ContextCache(int size, long timeout, CustomSocketFactory factory, Hashtable<String, Object> env) {
        pool  = new PoolCache<CachedContext> (size) {
            public void destroy(CachedContext o) {
                try {
                    // Close failures are ignored, so a broken connection can still be dropped from
                    // the pool.
                    o.ctx.close();
                } 
                catch (Exception e) {
                }
            }

            public CachedContext factory() {
                try {
                    // The socket factory is set on this thread before the context is created from
                    // the environment, so the new context is built with this cache's factory in
                    // place.
                    CustomSocketFactory.setThreadSocketFactory(socketFactory);
                    return new CachedContext();
                } 
                catch (NamingException e) {
                    // The factory method cannot throw the checked NamingException, so it is
                    // wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        };
        this.cacheTimeout = timeout;
        this.socketFactory = factory;
        this.env = env;
    }

    public void release(DirContext c) {
        CachedContext cc;
        synchronized (holding) {
            cc = holding.remove(c);
        }
        // Stamping the return time starts the idle clock that hold checks.
        cc.lastUse = System.currentTimeMillis();
        pool.release(cc);
    }

    public void discard(DirContext c) {
        CachedContext cc;
        synchronized (holding) {
            cc = holding.remove(c);
        }
        pool.discard(cc);
    }

    public void releaseAll() {
        synchronized (holding) {
            // Forgets every outstanding context, then asks the pool to release all of them, both
            // under the map's lock.
            holding.clear();
            pool.releaseAll();
        }
    }

    public DirContext hold() {
        long now = System.currentTimeMillis();
        // Contexts idle for longer than the timeout are discarded and another is taken
        while (true) {
            CachedContext c = pool.hold();
            // now is read once before the loop. With a 30000 ms timeout, a context last used 45000
            // ms earlier has age 45000, so it is discarded and the loop takes another; one used
            // 10000 ms earlier is returned.
            long age = now - c.lastUse;
            if (age < cacheTimeout) {
                synchronized (holding) {
                    holding.put(c.ctx, c);
                }
                // Set again here because the thread calling hold may not be the one that created
                // the context.
                CustomSocketFactory.setThreadSocketFactory(socketFactory);
                return c.ctx;
            }
            pool.discard(c);
        }
    }
}
