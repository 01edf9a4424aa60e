/*
 * Stand-in for the map-tile library's BitmapDecoder (not served by any registry here): turns a
 * tile or image name into a Bitmap for TileView, or null when it cannot.
 */
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapDecoder {
    Bitmap decode(String fileName, Context context);
}
