package ru.sytario.common.events;

/**
 * Shared by all listeners of the process: each one increments nKey before it builds its
 * registration key (getId() + "_" + nKey), so two fragments with the same id still get distinct
 * keys.
 */
public class EventsListenerObject {
    public static int nKey = 0;
}
