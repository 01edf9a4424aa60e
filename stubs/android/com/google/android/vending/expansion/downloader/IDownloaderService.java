/*
 * Stand-in for the app-store expansion-file downloader library (not served by any registry here).
 * The app names no expansion files, so no download is ever required and nothing is fetched.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);
}
