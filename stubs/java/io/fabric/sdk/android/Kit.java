package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric crash-reporting SDK (not served by a registry here): a kit handed to Fabric.with.
 */
public abstract class Kit {
}
