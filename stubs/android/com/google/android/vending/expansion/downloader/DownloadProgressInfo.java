/*
 * Stand-in for the app-store expansion-file downloader library (not served by any registry here).
 * The app names no expansion files, so no download is ever required and nothing is fetched.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
