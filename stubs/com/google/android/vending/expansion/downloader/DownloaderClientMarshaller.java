// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// starts the download service when the main expansion file is missing, and turns the service's
// messages into client callbacks. In this stand-in the licence server always refuses, so a started
// download fails as unlicensed.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /**
     * In the library DOWNLOAD_REQUIRED is 2 and 1 means LVL_CHECK_REQUIRED. Here it is 1, and
     * there is no licence-check answer.
     */
    public static final int DOWNLOAD_REQUIRED = 1;

    static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;
    static final int MSG_ONDOWNLOADPROGRESS = 2;

    /**
     * NO_DOWNLOAD_REQUIRED when the main file for the current versionCode is in
     * <external storage>/Android/obb/<package>/; otherwise starts serviceClass with the
     * notification intent and answers DOWNLOAD_REQUIRED.
     */
    @SuppressWarnings("deprecation")
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        File mainFile = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName
                + "/" + Helpers.getExpansionAPKFileName(context, true, versionCode));
        // The library also checks the file against its recorded size; this stub only checks
        // whether the main file exists.
        if (mainFile.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                    client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                }
                return true;
            }));
            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            private boolean mBound;

            @Override
            public void connect(Context context) {
                mBound = context.bindService(new Intent(context, serviceClass), mConnection,
                        Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context context) {
                if (mBound) {
                    context.unbindService(mConnection);
                    mBound = false;
                }
            }

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }
        };
    }
}
