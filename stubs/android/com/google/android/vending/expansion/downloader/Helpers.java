/*
 * Stand-in for the app-store expansion-file downloader library (not served by any registry here).
 * The app names no expansion files, so no download is ever required and nothing is fetched.
 */
package com.google.android.vending.expansion.downloader;

public class Helpers {
    /** The library's own state texts are not part of this stand-in: every state reads as unknown. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        return android.R.string.unknownName;
    }
}
