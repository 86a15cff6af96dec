package ru.sytario.atvlib.common;

import ru.sytario.common.events.EventsActivity;

/**
 * Event hub of the leanback screens. The hub itself (listener registry, callMain, action,
 * restoreView, registration with GlobalVar and WinTools on resume) is EventsActivity.
 */
public class EventsLeanbackActivity extends EventsActivity {
}
