/*
 * Records the page the gesture happened on. The tests show that this page decides whether the
 * Gesture fills this slot, follows that page's screenview or is posted at once.
 */
package com.tl.uic.model;

/**
 * Holds the place of a Gesture made on the screen view it names.
 */
public class GesturePlaceHolder extends MessagePlaceHolder {
    private final String screenViewName;

    public GesturePlaceHolder(String sessionId, String screenViewName) {
        super(MessageType.GESTURE, sessionId);
        this.screenViewName = screenViewName;
    }

    public String getScreenViewName() {
        return screenViewName;
    }
}
