/*
 * Copies a video file into the shared gallery under DCIM/RensaVan and reports progress and the
 * outcome through the owning fragment. saveToGallery first tries a MediaStore insert and streams
 * into the returned URI. If the insert gives no URI, it writes into the public DCIM folder
 * directly and asks the media scanner to index the file. Both paths share one copy loop that
 * throttles progress posts. The blocking I/O runs on the caller's dispatcher, and the method
 * switches to Main only to report the result.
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
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies srcFile into the shared DCIM/RensaVan gallery folder, reporting progress and the result
 * on the main thread.
 */
internal class SaveToGalleryBlock(
    private val srcFile: File,
    private val fragment: DownloadsFragment,
    private val pbSaving: ProgressBar,
    private val tvStatus: TextView,
    private val ivSaved: View,
    private val view: View,
    private val dialog: Dialog,
    private val btnCancel: View) {

        /**
         * An exception from the insert, open, copy or scan steps falls into the single catch and
         * goes to showSaveError. showSaveSuccess runs only when the whole block finishes.
         */
        suspend fun saveToGallery() {
            try {
                val values = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, srcFile.name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // RELATIVE_PATH exists only from Android 10, so older releases insert
                        // without a folder hint.
                        put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/RensaVan")
                    }
                }

                // copiedBytes and lastUpdate are captured by the local copyStream, so their values
                // carry across its loop.
                val totalBytes = srcFile.length()
                var copiedBytes = 0L

                var lastUpdate = System.currentTimeMillis()

                // Manual copy loop so progress can be reported
                fun copyStream(input: InputStream, out: OutputStream) {
                    // Reads in 8 KiB chunks. read returns -1 only at end of stream.
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        out.write(buffer, 0, bytesRead)
                        copiedBytes += bytesRead
                        
                        val now = System.currentTimeMillis()
                        // One post per 100 ms at most, so a fast copy does not flood the main
                        // thread with coroutines.
                        if (now - lastUpdate > 100) { // UI update at most every 100ms
                            lastUpdate = now
                            // Share of bytes written so far, e.g. 26,214,400 of 52,428,800 bytes
                            // gives 50.
                            val percent = (copiedBytes.toDouble() / totalBytes * 100).toInt()
                            // Each update is launched into the fragment's lifecycle scope rather
                            // than awaited, so the copy keeps going. These launches are cancelled
                            // when that lifecycle is destroyed.
                            fragment.lifecycleScope.launch(Dispatchers.Main) {
                                updateSaveProgress(pbSaving, percent, tvStatus)
                            }
                        }
                    }
                }

                val uri = fragment.requireContext().contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    // use closes both streams even if the copy throws, and the output is closed
                    // before success is reported.
                    fragment.requireContext().contentResolver.openOutputStream(uri)?.use { out ->
                        srcFile.inputStream().use { input ->
                            copyStream(input, out)
                        }
                    }
                } else {
                    // Fall back to writing the file directly when the MediaStore insert fails
                    @Suppress("DEPRECATION")
                    val moviesDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RensaVan")
                    // Creates DCIM/RensaVan on first use. outputStream overwrites any existing
                    // file with the same name.
                    if (!moviesDir.exists()) moviesDir.mkdirs()
                    val destFile = File(moviesDir, srcFile.name)
                    destFile.outputStream().use { out ->
                        srcFile.inputStream().use { input ->
                            copyStream(input, out)
                        }
                    }
                    // Direct writes bypass MediaStore, so this scan is what makes the file show up
                    // in the gallery.
                    MediaScannerConnection.scanFile(fragment.requireContext(), arrayOf(destFile.toString()), null, null)
                }

                withContext(Dispatchers.Main) {
                    fragment.showSaveSuccess(pbSaving, ivSaved, tvStatus, view, dialog)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    fragment.showSaveError(tvStatus, e, btnCancel)
                }
            }
        }
    }
