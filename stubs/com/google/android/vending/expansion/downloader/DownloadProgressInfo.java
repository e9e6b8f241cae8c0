// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// how far a download has come, in bytes. In this stand-in the licence server always refuses, so no
// download makes progress.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallProgress;
    public long mOverallTotal;

    /**
     * Progress comes first here, while the library takes total first.
     */
    public DownloadProgressInfo(long overallProgress, long overallTotal) {
        mOverallProgress = overallProgress;
        mOverallTotal = overallTotal;
    }
}
