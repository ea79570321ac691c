package com.fenlefen.audit;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

/**
 * The AuditEvents class exposes the various event categories and their events.
 * The XmlType annotation tells us the ordering of values displayed in the API.
 * 
 */
@XmlType(propOrder={"categories"})
public class AuditEvents {

    /**
     * Create an AuditEvents instance with the given categories.
     * 
     * @param categories
     *            the event categories.
     */
    public AuditEvents(Set<EventCategory> categories) {
        // The set is stored as given, not copied.
        setCategories(categories);
    }

    /**
     * Create an empty AuditEvent instance.
     */
    public AuditEvents() {
        this(new HashSet<EventCategory>());
    }

    /**
     * Return the categories.
     * 
     * @return the categories.
     */
    public Set<EventCategory> getCategories() {
        return categories;
    }

    /**
     * Set the categories.
     * 
     * @param categories
     */
    public void setCategories(Set<EventCategory> categories) {
        this.categories = categories;
    }

    /**
     * Get a specific category.
     * 
     * @param categoryName
     *            the category name to retrieve.
     * @return the specific instance of EventCategory with the given name
     */
    public EventCategory getCategory(String categoryName) {
        // Returns the first category whose name matches, or null if none does. A null categoryName
        // throws NullPointerException.
        EventCategory result = null;
        for (EventCategory each: categories) {
            if (categoryName.equals(each.getCategoryName())) {
                result = each;
                break;
            }
        }
        return result;
    }

    /**
     * Return the specified enabled event.
     * 
     * @param eventID
     *            the ID of the specific event to get the enabled/disabled
     *            status for.
     * @return true if the identified event is enabled, false otherwise.
     */
    public boolean getEventEnabled(int eventID) {
        // The first category that holds the ID decides the result. An ID found in no category
        // counts as disabled.
        for (EventCategory category : categories) {
            Event e = isEventInCategory(category, eventID);
            if ( e != null ) {
                return e.isEnabled();
            }
        }

        // Could not find the requested event
        return false;
    }

    private Event isEventInCategory(EventCategory category, int eventID) {
        for ( Event e : category.getEvents() ) {
            if ( e.getId() == eventID ) {
                return e;
            }
        }
        
        // The requested event is not in this event category
        return null;
    }

    private Set<EventCategory> categories;

}
