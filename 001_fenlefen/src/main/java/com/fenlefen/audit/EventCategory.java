/*
 * Holds a category name with its list of audit events, both fixed at construction; the list is
 * kept as passed, not copied.
 */
package com.fenlefen.audit;

import java.util.List;

/**
 * A named group of audit events.
 */
public class EventCategory {

    public EventCategory(String categoryName, List<Event> events) {
        this.categoryName = categoryName;
        this.events = events;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<Event> getEvents() {
        return events;
    }

    private final String categoryName;
    private final List<Event> events;
}
