package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting SDK (not served by a registry here): with() starts nothing.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
