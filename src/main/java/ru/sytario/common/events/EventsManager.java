package ru.sytario.common.events;

import android.content.Intent;

/**
 * Event hub, normally the current activity. Listeners register under string keys, and callMain
 * passes each event to all of them.
 */
public interface EventsManager extends EventsListener {
    void addFrame(String key, EventsListener listener);

    void deleteFrame(String key);

    void callMain(String event, long value, Intent intent);
}
