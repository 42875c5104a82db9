package com.obmetra.utils;

/**
 * Another name for the holder in EventBus; it returns the same bus.
 */
public class GlobalBus {

    public static org.greenrobot.eventbus.EventBus getBus() {
        return EventBus.getBus();
    }
}
