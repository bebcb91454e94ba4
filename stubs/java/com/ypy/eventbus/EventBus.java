package com.ypy.eventbus;

/**
 * The code's name for EventBus 2 (de.greenrobot:eventbus, served): hands on to its default bus,
 * which delivers a posted event to the registered subscribers' onEvent* methods.
 */
public class EventBus {

    private static final EventBus defaultBus = new EventBus();

    public static EventBus getDefault() {
        return defaultBus;
    }

    public void register(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        de.greenrobot.event.EventBus.getDefault().post(event);
    }
}
