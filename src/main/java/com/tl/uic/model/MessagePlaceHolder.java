/*
 * Adds only a session id to the header, and each subclass fixes the type, so a holder that gets
 * flushed posts just the header keys with that type.
 */
package com.tl.uic.model;

/**
 * Holds a message's place in its session's queue until the message is ready.
 */
public abstract class MessagePlaceHolder extends ClientMessageHeader {
    private final String sessionId;

    protected MessagePlaceHolder(MessageType messageType, String sessionId) {
        super(messageType);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
