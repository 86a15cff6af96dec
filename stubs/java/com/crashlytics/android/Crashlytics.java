package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (not served by a registry here): reports nothing.
 */
public class Crashlytics extends Kit {
}
