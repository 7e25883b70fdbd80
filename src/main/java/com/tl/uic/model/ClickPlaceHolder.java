/*
 * Typed CONTROL, so a flushed holder posts as a bare type 4 with no target.
 */
package com.tl.uic.model;

/**
 * Holds the place of a Control.
 */
public class ClickPlaceHolder extends MessagePlaceHolder {
    public ClickPlaceHolder(String sessionId) {
        super(MessageType.CONTROL, sessionId);
    }
}
