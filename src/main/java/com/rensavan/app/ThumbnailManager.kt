/*
 * Downloads a movie's thumbnail in the background and saves it once under the app's private
 * "thumbnails" directory as movieId.jpg. The call returns at once and gives the caller no result,
 * and failures are only printed.
 */
package com.rensavan.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Request

object ThumbnailManager {
    fun saveThumbnailAsync(context: Context, movieId: String, url: String) {
        // An empty URL returns before any coroutine is launched.
        if (url.isEmpty()) return

        // GlobalScope is not tied to the caller's lifecycle, so the download continues after the
        // calling screen goes away.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Store inside a dedicated private app directory
                val targetDir = context.getDir("thumbnails", Context.MODE_PRIVATE)
                val targetFile = File(targetDir, "$movieId.jpg")

                // Skip if already downloaded
                if (targetFile.exists() && targetFile.length() > 0) return@launch

                val request = Request.Builder().url(url).build()
                val response = NetworkModule.client.newCall(request).execute()
                // Non-successful and empty responses write no file, so a later call for the same
                // movie tries again.
                if (!response.isSuccessful) return@launch

                val bytes = response.body?.bytes() ?: return@launch
                if (bytes.isEmpty()) return@launch

                FileOutputStream(targetFile).use { fos ->
                    fos.write(bytes)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
