package com.renratia.utils

import android.content.res.AssetManager
import com.renratia.Logging
import com.unity3d.player.UnityPlayer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Copies files and folders out of the app's assets (Unity's StreamingAssets).
 */
object FileManager {

    private val TAG = FileManager::class.java.simpleName

    /**
     * Copies assetRoot to the same relative path under filesDir. Null when there is no activity.
     */
    fun copyAssetToInternalStorage(assetRoot: String): Boolean? {
        // Null means there is no activity, false means a failed copy, and true means success.
        val activity = UnityPlayer.currentActivity ?: return null
        return copyAsset(activity.assets, assetRoot, activity.filesDir)
    }

    /**
     * Copies assetRoot into the folder destination, e.g. "fonts" ends up as destination/fonts.
     */
    fun copyAssetToDestination(assetRoot: String, destination: String): Boolean? {
        val activity = UnityPlayer.currentActivity ?: return null
        return copyAsset(activity.assets, assetRoot, File(destination))
    }

    /**
     * AssetManager.list gives an empty array for a file and for a missing path; a missing path
     * then fails to open.
     */
    private fun copyAsset(assets: AssetManager, path: String, targetRoot: File): Boolean {
        return try {
            val children = assets.list(path)
            if (children.isNullOrEmpty()) {
                val target = File(targetRoot, path)
                // FileOutputStream does not create folders, so the target's folders are made
                // first.
                target.parentFile.mkdirs()
                // An existing file at the target is truncated and overwritten.
                assets.open(path).use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                }
                true
            } else {
                // all stops at the first failing child, so the children after it are not copied.
                // An empty asset folder takes the file branch and fails to open.
                children.all { copyAsset(assets, "$path/$it", targetRoot) }
            }
        } catch (e: IOException) {
            Logging.logErrorWithException(TAG, "Could not copy asset $path to $targetRoot", e)
            false
        }
    }
}
