// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// what a client asks of the download service. In this stand-in the licence server always refuses.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Tells the service where to report; it answers with the download's state. */
    void onClientUpdated(Messenger clientMessenger);
}
