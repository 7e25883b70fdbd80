/*
 * Typed CLIENT_STATE; the tests show it staying in place, and so stopping a flush, while the
 * device is unchanged.
 */
package com.tl.uic.model;

/**
 * Holds the place of a ClientState.
 */
public class OrientationPlaceHolder extends MessagePlaceHolder {
    public OrientationPlaceHolder(String sessionId) {
        super(MessageType.CLIENT_STATE, sessionId);
    }
}
