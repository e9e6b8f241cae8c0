package com.renratia.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * In this class we can put all the hacky code if absolutely necessary..
 */
public class TerriblyHackyFixes {
    private static final String TAG = TerriblyHackyFixes.class.getSimpleName();

    /**
     * Adds a nearly transparent x86 image at the bottom left on top of the game's views.
     */
    public static void viewOverlayAlphaBug(final Activity context) {
        Logging.log(TAG, "viewOverlayAlphaBug");
        // A 10%-alpha image pinned bottom-left over the topmost view; it must stay visible enough
        // to be drawn, which is why alpha is not zero.
        final ImageView view = new ImageView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 0, 0, 0);
        view.setPadding(0, 0, 0, 0);
        view.setImageResource(R.drawable.x86);
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setAlpha(0.1f); // nearly transparent
        view.setLayoutParams(layoutParams);

        final ViewGroup container;
        ViewGroup root = ViewUtil.getRootContainer(context);
        View topMostView = ViewUtil.getLeafView(root);
        // The view tree is read on the calling thread, but the add is posted to the UI thread
        // because views may only be changed there.
        container = (ViewGroup) topMostView.getParent();

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.log(TAG, "x86 hack pixel added");
                container.addView(view);
            }
        });
    }

    /**
     * This method is used to resolve where Thales puts the OBB file on external storage.
     *
     * @param activity Main activity of the device.
     * @return Scans Thales specific extension file locations, and returns the path of the main
     * OBB file of this package, or an empty string if none was found
     */
    public static String findThalesExpansionFile(Activity activity) throws IOException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, PackageManager.NameNotFoundException {
        String foundPath = "";

        String packageName = activity.getPackageName();
        int version = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;

        List<String> paths = new ArrayList<>();

        // External storage paths are searched only when it is mounted; the system and root paths
        // below are always tried afterwards.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String extStorageDir = Environment.getExternalStorageDirectory().getCanonicalPath();
            paths.add(extStorageDir + "/Android/obb/thales/content");
            paths.add(extStorageDir + "/Android/thales/content");
            paths.add(extStorageDir + "/thales/content/Android/obb");
            paths.add(extStorageDir + "/Android/obb");
            paths.add(extStorageDir + "/thales/content/Android");
            paths.add(extStorageDir + "/Android");
            paths.add(extStorageDir + "/thales/content");
            paths.add(extStorageDir + "/thales");

            File extFilesDirFile = activity.getExternalFilesDir(null);
            if (extFilesDirFile != null) {
                String extFilesDir = extFilesDirFile.getCanonicalPath();
                paths.add(extFilesDir + "/Android/obb/thales/content");
                paths.add(extFilesDir + "/Android/thales/content");
                paths.add(extFilesDir + "/thales/content/Android/obb");
                paths.add(extFilesDir + "/Android/obb");
                paths.add(extFilesDir + "/thales/content/Android");
                paths.add(extFilesDir + "/Android");
                paths.add(extFilesDir + "/thales/content");
                paths.add(extFilesDir + "/thales");
                // The app's own external files directory itself is searched last among the storage
                // candidates.
                paths.add(extFilesDir);
            }
        }

        paths.add("/system/glibc/Android/obb/thales/content");
        paths.add("/system/glibc/Android/thales/content");
        paths.add("/system/glibc/thales/content/Android/obb");
        paths.add("/system/glibc/thales/content/Android");
        paths.add("/system/glibc/thales/content");
        paths.add("/system/glibc/thales");
        paths.add("/thales/content/Android/obb");
        paths.add("/thales/content");
        paths.add("/thales");

        // The file name follows the expansion naming scheme, for example version 12 of com.example
        // gives main.12.com.example.obb.
        String obbFileName = "main" + '.' + version + '.' + packageName + ".obb";

        for (String searchPath : paths) {
            Log.d(TAG, "***** Looking for " + obbFileName + " in: " + searchPath);
            String obbPath = findFirstFileRecursively(searchPath, obbFileName);

            if (obbPath == null) {
                Log.d(TAG, "***** Looking for " + obbFileName + " in: " + searchPath + '/' + packageName);
                // Each candidate is also searched under a folder named after the package, so both
                // flat and per-package layouts are found.
                obbPath = findFirstFileRecursively(searchPath + '/' + packageName + '/', obbFileName);
            }

            if (obbPath != null) {
                foundPath = obbPath;
                Log.d(TAG, "***** Found OBB at: " + foundPath);
                // Paths are tried in list order and the first match wins, so earlier entries take
                // priority.
                break;
            }
        }

        // Returns an empty string, never null, when no candidate holds the file.
        return foundPath;
    }

    /**
     * Searches a folder and its subfolders for a file with the given name.
     *
     * @param folder   is a path we'll search in
     * @param fileName is exact name of the file we're searching for.
     * @return canonical path of the file, or null if it was not found
     * @throws IOException if resolving a canonical path fails
     */
    private static String findFirstFileRecursively(String folder, String fileName) throws IOException {
        File currentDirectory = new File(folder);

        if (currentDirectory.exists() && currentDirectory.isDirectory()) {
            Log.i(TAG, "***** Directory [" + currentDirectory.getCanonicalPath() + "] exists, scanning for obb.");
            File[] files = currentDirectory.listFiles();
            // listFiles returns null when the directory cannot be read; that folder is skipped
            // rather than failing the whole search.
            if (files == null) {
                Log.w(TAG, "Could not list directory: [" + currentDirectory.getCanonicalPath() + "] read permission might be missing.");
            } else {
                // Depth-first: a match inside an earlier subfolder is returned before files later
                // in this folder are checked.
                for (File f : files) {
                    if (f.exists()) {
                        if (f.isFile() && f.getName().equals(fileName)) {
                            return f.getCanonicalPath();
                        } else if (f.isDirectory()) {
                            String found = findFirstFileRecursively(f.getCanonicalPath(), fileName);
                            if (found != null) {
                                return found;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

}
