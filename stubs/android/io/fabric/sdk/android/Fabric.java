/*
 * Stand-in for Fabric (a crash-report service that is not served by any registry here).
 * Fabric.with lets the app start its kits; nothing is collected or sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
