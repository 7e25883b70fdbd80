/*
 * A type-11 message whose JSON adds {"event":{"tlEvent":name}}. The name is fixed at construction,
 * and the tests show the cache matching on it, for example by dropping a pinch that comes just
 * after a swipe.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Gesture extends ClientMessageHeader {
    private final EventInfo eventInfo;

    public Gesture(String tlEvent) {
        super(MessageType.GESTURE);
        this.eventInfo = new EventInfo(tlEvent);
    }

    public EventInfo getEventInfo() {
        return eventInfo;
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        return super.toJSON().put("event", new JSONObject().put("tlEvent", eventInfo.getTlEvent()));
    }
}
