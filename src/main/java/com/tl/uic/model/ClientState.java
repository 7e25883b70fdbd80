/*
 * Wraps a MobileState snapshot as a type-1 message with an optional event label such as
 * "orientationChange". Equality and hashing use only mobileState, so a check for a changed device
 * compares snapshots without their event, time or count. A state whose mobileState is null equals
 * only another such state.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * The device's state. Two states are equal when the device's are, whatever their event.
 */
public class ClientState extends ClientMessageHeader {
    private MobileState mobileState;
    private String event;

    public ClientState() {
        super(MessageType.CLIENT_STATE);
    }

    public MobileState getMobileState() {
        return mobileState;
    }

    public void setMobileState(MobileState mobileState) {
        this.mobileState = mobileState;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        // org.json's put removes a key when given null, so a missing mobileState or event leaves
        // that key out of the JSON.
        return super.toJSON().put("mobileState", mobileState == null ? null : mobileState.getJSON()).put("event", event);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClientState && Objects.equals(mobileState, ((ClientState) o).mobileState);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mobileState);
    }
}
