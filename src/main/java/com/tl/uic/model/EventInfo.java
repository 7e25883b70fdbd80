/*
 * Immutable holder of a gesture's event name, which Gesture nests under "event".
 */
package com.tl.uic.model;

public class EventInfo {
    private final String tlEvent;

    public EventInfo(String tlEvent) {
        this.tlEvent = tlEvent;
    }

    /**
     * The gesture's name: "tap", "swipe", "pinch" …
     */
    public String getTlEvent() {
        return tlEvent;
    }
}
