package com.renratia.plugin

import android.app.Activity
import android.media.MediaScannerConnection
import android.os.Environment
import com.renratia.Logging
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saves images into the public Pictures folder so the gallery shows them.
 */
object AndroidGallery {

    private val TAG = AndroidGallery::class.java.simpleName

    /**
     * Copies path to Pictures/albumName/<prefix><time stamp>.<extension> and has the media
     * scanner index the copy.
     */
    fun SavePhoto(activity: Activity, path: String, prefix: String, albumName: String) {
        val source = File(path)
        if (!source.exists()) {
            Logging.logError(TAG, "SavePhoto: $path does not exist")
            return
        }
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName)
        album.mkdirs()
        // The stamp is to the second, so two saves in the same second get the same name, and the
        // later overwrites the earlier.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // extension is the text after the last dot. A source with no dot gives a name that ends in
        // a dot.
        val target = File(album, "$prefix$timeStamp.${source.extension}")
        source.copyTo(target, true)
        Logging.log(TAG, "SavePhoto: saved $target")
        // Without this scan the gallery would not list the copy until the next media scan.
        MediaScannerConnection.scanFile(activity, arrayOf(target.absolutePath), null, null)
    }
}
