/*
 * Lazily caches greenrobot's default EventBus in a static field; getBus and getInstance return
 * that same bus, so posters and subscribers share it.
 */
package com.obmetra.utils;

/**
 * Holds the one event bus of the app.
 */
public class EventBus {

    private static org.greenrobot.eventbus.EventBus bus;

    public static synchronized org.greenrobot.eventbus.EventBus getBus() {
        if (bus == null) {
            bus = org.greenrobot.eventbus.EventBus.getDefault();
        }
        return bus;
    }

    public static org.greenrobot.eventbus.EventBus getInstance() {
        return getBus();
    }
}
