/*
 * Copies a folder's downloaded episode files into the device's video gallery while a dialog shows
 * progress. Each file gets a MediaStore video entry and is streamed into it. If the insert returns
 * null, the file is written straight into DCIM/RensaVan and then scanned. One shared byte count
 * runs across all files, so the percentage covers the whole batch. Every UI change runs on the
 * main dispatcher.
 */
package com.rensavan.app

import android.app.Dialog
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies every existing episode of the folder into the gallery under DCIM/RensaVan. Any
 * exception stops the batch and shows the error, and files already copied stay.
 */
internal suspend fun DownloadsFragment.saveBatchToGalleryBlock(folder: DownloadsFragment.FolderItem, tvStatus: TextView, btnCancel: View, pbSaving: ProgressBar, ivSaved: View, view: View, dialog: Dialog) {
    try {
        // Episode paths are relative to the app's external Movies directory; missing files are
        // dropped, so they neither count toward the total size nor get copied.
        val validFiles = folder.episodes.map { File(requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), it.filePath) }.filter { it.exists() }
        // The empty message is shown on the main thread, then the function returns without
        // touching MediaStore.
        if (validFiles.isEmpty()) { withContext(Dispatchers.Main) { showEmptyBatch(tvStatus, btnCancel) }; return }
        
        // The sum of all file lengths is the denominator for progress.
        val totalSize = validFiles.sumOf { it.length() }
        var copied = 0L
        var lastUpdate = System.currentTimeMillis()

        // The local function updates the enclosing copied and lastUpdate variables.
        fun copyStream(input: InputStream, output: OutputStream) {
            val data = ByteArray(8192)
            var count: Int
            while (input.read(data).also { count = it } != -1) {
                output.write(data, 0, count)
                copied += count
                val now = System.currentTimeMillis()
                // Progress is posted only once more than 100 ms have passed since the last post,
                // so a fast copy does not flood the main thread.
                if (now - lastUpdate > 100) {
                    lastUpdate = now
                    // For example, 3,000,000 of 12,000,000 bytes gives 25.
                    val p = ((copied.toDouble() / totalSize) * 100).toInt()
                    lifecycleScope.launch(Dispatchers.Main) { updateSaveProgress(pbSaving, p, tvStatus) }
                }
            }
        }

        for (sourceFile in validFiles) {
            val contentValues = ContentValues().apply { put(MediaStore.Video.Media.DISPLAY_NAME, sourceFile.name); put(MediaStore.Video.Media.MIME_TYPE, "video/mp4") }
            // Before Android Q no relative path is set, so the entry's location is left to
            // MediaStore.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/RensaVan") }
            val savedUri = requireContext().contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            
            if (savedUri == null) {
                val targetDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RensaVan")
                if (!targetDir.exists()) targetDir.mkdirs()
                val targetFile = File(targetDir, sourceFile.name)
                // MediaStore insert failed: write straight into the public DCIM folder instead
                FileOutputStream(targetFile).use { out -> sourceFile.inputStream().use { input -> copyStream(input, out) } }
                // The scan makes the directly written file visible to gallery apps.
                MediaScannerConnection.scanFile(requireContext(), arrayOf(targetFile.toString()), null, null)
            } else {
                val out = requireContext().contentResolver.openOutputStream(savedUri)
                if (out != null) out.use { o -> sourceFile.inputStream().use { input -> copyStream(input, o) } }
            }
        }
        // This runs only after every file has been copied without an exception.
        withContext(Dispatchers.Main) { showSaveSuccess(pbSaving, ivSaved, tvStatus, view, dialog) }
    } catch (e: Exception) { withContext(Dispatchers.Main) { showSaveError(tvStatus, e, btnCancel) } }
}

/**
 * No episode file is left to copy: says so and offers the cancel button as CLOSE.
 */
private fun DownloadsFragment.showEmptyBatch(tvStatus: TextView, btnCancel: View) {
    // If the fragment is no longer added, the views are left alone.
    if (!isAdded) return; tvStatus.text = "No downloaded files found"; btnCancel.visibility = View.VISIBLE; (btnCancel as TextView).text = "CLOSE"
}
