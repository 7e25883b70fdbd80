/*
 * Typed LAYOUT, so the slot it holds is where a Layout later goes.
 */
package com.tl.uic.model;

/**
 * Holds the place of a Layout.
 */
public class LayoutPlaceHolder extends MessagePlaceHolder {
    public LayoutPlaceHolder(String sessionId) {
        super(MessageType.LAYOUT, sessionId);
    }
}
