/*
 * Stand-in for Fabric's Kit (a crash-report service that is not served by any registry here):
 * the base type of what Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
