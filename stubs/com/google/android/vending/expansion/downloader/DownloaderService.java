// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// the download service an app extends. It also plays Google Play, which gives the file's address only
// to a licensed app while the licence server always refuses: a started download at once fails with
// STATE_FAILED_UNLICENSED, reported to the client, and nothing is ever fetched.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Has no abstract methods here, while the library's asks for getPublicKey, getSALT and
 * getAlarmReceiverClassName.
 */
public abstract class DownloaderService extends Service {
    /** The PendingIntent that reopens the app from the download notification. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static final String TAG = "DownloaderService";

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
            mClient = msg.replyTo;
            reportState();
        }
        return true;
    }));

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence server refuses, so Google Play gives no address to fetch.
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        reportState();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void reportState() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            Log.w(TAG, "Client gone", e);
            mClient = null;
        }
    }
}
