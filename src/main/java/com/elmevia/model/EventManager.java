/*
 * Posts an EventMessage with no sender to the default EventBus, where any EventMessage subscriber
 * receives it.
 */
package com.elmevia.model;

import org.greenrobot.eventbus.EventBus;

public class EventManager {
    private static final EventManager instance = new EventManager();

    public static EventManager getInstance() {
        return instance;
    }

    public void sendMessage(int type, Object data) {
        EventBus.getDefault().post(new EventMessage(null, type, data));
    }
}
