// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// turns a client's requests into messages to the download service. In this stand-in the licence
// server always refuses.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    static final int MSG_CLIENT_UPDATED = 1;

    /**
     * Forwards only onClientUpdated. The library's service interface also pauses, continues and
     * aborts.
     */
    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return clientMessenger -> {
            Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
            msg.replyTo = clientMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.w("DownloaderService", "Service gone", e);
            }
        };
    }
}
