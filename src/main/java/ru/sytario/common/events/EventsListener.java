package ru.sytario.common.events;

import android.content.Intent;

/**
 * Receiver of the events an EventsManager fans out. collEvent is the way back: the listener
 * hands an event of its own to the hub.
 */
public interface EventsListener {
    void onEvent(String event, long value, Intent intent);

    void collEvent(String event, long value, Intent intent);
}
