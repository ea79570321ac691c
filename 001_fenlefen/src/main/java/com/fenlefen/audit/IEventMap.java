package com.fenlefen.audit;

/**
 * Tells which audit events are written; found in the {@code CoreServiceRegistry}
 * under this interface.
 */
public interface IEventMap {

	/**
	 * Returns true when events with this id are written.
	 */
	public boolean isEnabled(int eventId);
}
