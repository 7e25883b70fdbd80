/*
 * Base of every queued message. Subclasses extend toJSON and call super.toJSON for the shared
 * keys, while callers use getJSON, which turns a JSONException into a logged error and a null
 * result. The time is fixed when the object is built, and count is filled in later by whatever
 * numbers the post.
 */
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The part every queued message shares: its type, when it was made, and its number in the post.
 */
public abstract class ClientMessageHeader {
    private final MessageType messageType;
    /**
     * Taken from System.currentTimeMillis at construction, so it records when the message was
     * built, not when it was queued or posted.
     */
    private final long offset = System.currentTimeMillis();
    /**
     * 0 until setCount runs; the tests show counts running from 1 in post order.
     */
    protected int count;

    protected ClientMessageHeader(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * When the message was made, in ms.
     */
    public long getOffset() {
        return offset;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The message as it is posted; null when it can't be written.
     */
    public JSONObject getJSON() {
        try {
            return toJSON();
        } catch (JSONException e) {
            LogInternal.logException(e, "Tealeaf library error:  Trying to write a message's JSON.");
            return null;
        }
    }

    protected JSONObject toJSON() throws JSONException {
        return new JSONObject().put("type", messageType.getValue()).put("offset", offset).put("count", count)
                .put("fromWeb", false);
    }
}
