package com.fenlefen.circuit.session;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The gateway's sessions by id. Expired sessions are dropped when a session is added. */
public class SessionManager {
	private static final SessionManager instance = new SessionManager();

	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public static SessionManager getInstance() {
		return instance;
	}

	/** @return the session with the id, or null */
	public Session get(String id) {
		return sessions.get(id);
	}

	public void put(String id, Session session) {
		for (Iterator<Session> i = sessions.values().iterator(); i.hasNext();) {
			if (i.next().hasExpired()) {
				i.remove();
			}
		}
		sessions.put(id, session);
	}

	public Session remove(String id) {
		return sessions.remove(id);
	}
}
