package com.welledex.qmf.service;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The service that downloads the app's expansion files from the app store. The app names no
 * expansion files, so it is never started.
 */
public class ExpansionDownloaderService extends DownloaderService {
}
