/*
 * Wraps the number written to each message's "type" key. The named constants are shared instances,
 * and web bridge messages build their own, so compare types by getValue, because instances made
 * separately are distinct objects.
 */
package com.tl.uic.model;

/**
 * A message's type number. A web bridge message carries the number its own JSON names.
 */
public final class MessageType {
    public static final MessageType CLIENT_STATE = new MessageType(1);
    public static final MessageType SCREENVIEW = new MessageType(2);
    public static final MessageType CONTROL = new MessageType(4);
    public static final MessageType LAYOUT = new MessageType(10);
    public static final MessageType GESTURE = new MessageType(11);

    private final int value;

    public MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
