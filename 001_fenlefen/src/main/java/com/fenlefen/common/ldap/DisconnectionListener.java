/*
 * Watches one pooled context's event context. It asks the ContextCache to discard that context
 * when the server sends a disconnection notice or the event source reports an exception.
 */
package com.fenlefen.common.ldap;

import com.fenlefen.trace.Trace;

import javax.naming.directory.DirContext;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.ldap.UnsolicitedNotificationEvent;
import javax.naming.ldap.UnsolicitedNotificationListener;

class DisconnectionListener implements UnsolicitedNotificationListener {
	static final String LDAP_NOTICE_OF_DISCONNECTION = "1.3.6.1.4.1.1466.20036";
	private final DirContext dirContext;
	private final ContextCache contextCache;
	
	DisconnectionListener(DirContext cachedCtx, ContextCache ctxCache) {
		this.dirContext = cachedCtx;
		this.contextCache = ctxCache;
	}
	
	@Override
	public void namingExceptionThrown(NamingExceptionEvent evt) {
		Trace.error("LDAP connection closed by server: ", evt.getException());
		close();
	}
	@Override
	public void notificationReceived(UnsolicitedNotificationEvent evt) {
		// Only the disconnection notice leads to a discard; every notification, this one included,
		// is still traced at debug.
		if (LDAP_NOTICE_OF_DISCONNECTION.equals(evt.getNotification().getID())) {
			Trace.info("LDAP connection closed by server");
			close();
		}
		Trace.debug("LDAP unsolicited event received: " + evt);
	}
	
	private void close() {
		// discard() only acts on a context currently handed out by hold(); for a context sitting
		// idle in the pool it returns without effect.
		contextCache.discard(dirContext);
	}
}
