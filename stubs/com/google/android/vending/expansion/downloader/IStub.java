// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// the client's end of the link to the download service. In this stand-in the licence server always
// refuses.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    /** Binds to the download service; the client then gets onServiceConnected. */
    void connect(Context context);

    void disconnect(Context context);

    /** The messenger the service reports to; it calls the client back on the main thread. */
    Messenger getMessenger();
}
