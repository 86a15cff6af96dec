package ru.sytario.atvlib.View.playback;

import ru.sytario.atvlib.common.EventsLeanbackActivity;

/**
 * Base of the leanback screens (profile, settings, agreement, details, playback).
 */
public class LeanbackActivity extends EventsLeanbackActivity {
}
