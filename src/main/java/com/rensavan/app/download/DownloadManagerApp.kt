package com.rensavan.app.download

import android.content.Context
import android.content.Intent
import com.rensavan.app.ThumbnailManager
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Public API for the app to manage downloads.
 * Delegates the actual work to [DownloadService], started as a foreground service on API 26+.
 */
object DownloadManagerApp {

    /**
     * Enqueues a new download. If a record with status 1 or 3 already exists,
     * nothing happens.
     * Otherwise a DownloadEntity is inserted into Room and the Service is started.
     */
    fun enqueueDownload(
        context: Context,
        movieId: String,
        title: String,
        coverUrl: String,
        isSeries: Boolean,
        seriesId: String = "",
        seriesTitle: String = "",
        episodeName: String = "",
        url: String,
        filePath: String
    ) {
        // Episodes are keyed by series and episode, so seriesId "s1" with episode "E2" gives
        // "s1_E2"; movies use movieId alone.
        val downloadId = if (isSeries) "${seriesId}_${episodeName}" else movieId

        // Runs on IO because Room rejects main-thread queries; this scope has no lifecycle, so
        // callers cannot cancel the job.
        CoroutineScope(Dispatchers.IO).launch {
            val dao = AppDatabase.getDatabase(context).appDao()
            val existing = dao.getDownloadById(downloadId)

            // Skip if an entry with status 1 or 3 already exists
            if (existing != null && (existing.status == 1 ||
                        existing.status == 3)
            ) return@launch

            val entity = DownloadEntity(
                downloadId = downloadId,
                movieId = movieId,
                title = title,
                coverUrl = coverUrl,
                isSeries = isSeries,
                seriesId = if (isSeries) seriesId else movieId,
                seriesTitle = if (isSeries) seriesTitle else title,
                episodeName = if (isSeries) episodeName else "",
                status = 0,
                progressBytes = 0L,
                totalBytes = 0L,
                filePath = filePath,
                url = url,
                timestamp = System.currentTimeMillis(),
                0L
            )
            // The row is stored before the service starts, because the service is handed only the
            // id and reads everything else from this row.
            dao.insertDownload(entity)

            // Save thumbnail
            ThumbnailManager.saveThumbnailAsync(context, downloadId, coverUrl)
            // Series also save the cover under seriesId, giving the series entry its own thumbnail
            // besides the episode's.
            if (isSeries) ThumbnailManager.saveThumbnailAsync(context, seriesId, coverUrl)

            // Start the download service
            startService(context, downloadId, "ACTION_START")
        }
    }

    /**
     * Asks the Service to pause a download.
     */
    fun pauseDownload(context: Context, downloadId: String) {
        startService(context, downloadId, "ACTION_PAUSE")
    }

    /**
     * Asks the Service to resume a paused download.
     */
    fun resumeDownload(context: Context, downloadId: String) {
        startService(context, downloadId, "ACTION_RESUME")
    }

    /**
     * Asks the Service to cancel a download.
     */
    fun cancelDownload(context: Context, downloadId: String) {
        startService(context, downloadId, "ACTION_CANCEL")
    }

    private fun startService(context: Context, downloadId: String, action: String) {
        val intent = Intent(context, DownloadService::class.java).apply {
            this.action = action
            putExtra("EXTRA_DOWNLOAD_ID", downloadId)
        }
        // From API 26 a background start needs startForegroundService, and the service must then
        // call startForeground promptly or the system stops it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
