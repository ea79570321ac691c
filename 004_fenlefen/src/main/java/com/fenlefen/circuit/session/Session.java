package com.fenlefen.circuit.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A server-side session: named values and an expiry time (milliseconds since the epoch). */
public class Session {
	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
	private volatile long expiryTime;

	public Session(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public boolean hasExpired() {
		return System.currentTimeMillis() >= expiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public void putValue(String name, Object value) {
		values.put(name, value);
	}
}
