package com.fenlefen.audit;

/**
 * An audit event of the catalogue: its id and whether it is written.
 */
public class Event {

    /**
     * An event is immutable; enabled tells whether events with this id are written.
     */
    public Event(int id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private final int id;
    private final boolean enabled;
}
