/*
 * Stand-in: no registry serves com.u2020.sdk.eventbus. This is greenrobot's EventBus
 * (org.greenrobot:eventbus) under that name, with a default instance of its own; subscribers
 * register on it as on greenrobot's.
 */
package com.u2020.sdk.eventbus;

public class EventBus extends org.greenrobot.eventbus.EventBus {
    private static final EventBus defaultInstance = new EventBus();

    public static EventBus getDefault() {
        return defaultInstance;
    }
}
