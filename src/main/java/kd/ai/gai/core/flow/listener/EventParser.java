/*
 * Maps an event label back to its Event.
 */
package kd.ai.gai.core.flow.listener;

import kd.ai.gai.flow.flow.core.Event;

/**
 * Turns the label of an event being delivered (Execution.current().getLabel()) back into the
 * event.
 */
public class EventParser {

    private EventParser() {
    }

    /**
     * The event with this label, or null for a null or blank label.
     *
     * @throws IllegalArgumentException for a label no event has
     */
    public static Event parse(String label) {
        if (label == null || label.trim().isEmpty()) {
            return null;
        }
        // Surrounding spaces are trimmed before the lookup.
        return Event.valueOf(label.trim());
    }
}
