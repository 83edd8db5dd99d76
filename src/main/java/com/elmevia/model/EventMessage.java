/*
 * Immutable event carried on the EventBus: a numeric type with its data, and a sender that may be
 * null.
 */
package com.elmevia.model;

public class EventMessage {
    public final Object sender;
    public final int type;
    public final Object data;

    public EventMessage(Object sender, int type, Object data) {
        this.sender = sender;
        this.type = type;
        this.data = data;
    }
}
