/*
 * Runs start, resume, pause and cancel commands for a download id, each in a coroutine on a
 * main-thread scope. It streams files into app storage and records progress in the database. jobs
 * maps each id to its coroutine and decides when the service stops. calls holds the open HTTP
 * call, so pause and cancel can abort a blocked read. A started job waits for transferLock, then
 * transfer reads the row, sends a Range request when a partial file exists, writes the data in
 * chunks and marks the row completed or failed.
 */
package com.rensavan.app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.rensavan.app.NetworkModule
import com.rensavan.app.db.AppDatabase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Request
import kotlin.coroutines.coroutineContext

/**
 * Foreground service started by [DownloadManagerApp]. Each command carries a download id; the row in
 * Room holds everything else. Status codes: 0 queued, 1 downloading, 2 paused, 3 completed, 4 failed.
 * Files go to getExternalFilesDir(DIRECTORY_MOVIES)/filePath, where the Downloads screen and the
 * player look for them. Transfers run one at a time; the others wait as queued.
 */
class DownloadService : Service() {

    /**
     * The Main dispatcher keeps every jobs access on one thread, and SupervisorJob stops one
     * failed download from cancelling the rest.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val jobs = HashMap<String, Job>() // touched on the main thread only
    private val calls = ConcurrentHashMap<String, Call>() // open HTTP calls, cancelled to unblock a read
    /**
     * While one coroutine holds the lock, the waiting jobs stay in jobs and keep the service
     * alive.
     */
    private val transferLock = Mutex()
    private val dao by lazy { AppDatabase.getDatabase(this).appDao() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService call must be answered with startForeground.
        startForeground(NOTIFICATION_ID, buildNotification())
        val id = intent?.getStringExtra("EXTRA_DOWNLOAD_ID")
        if (intent == null || id == null) { stopIfIdle(); return START_NOT_STICKY }
        val action = intent.action
        when (action) {
            "ACTION_START", "ACTION_RESUME" -> if (jobs[id]?.isActive != true) {
                // A second start for an id whose job is still active is ignored, so one id never
                // runs two transfers.
                jobs[id] = scope.launch {
                    try {
                        // Resume first sets status 0, so the row shows as queued while it waits
                        // for the lock.
                        if (action == "ACTION_RESUME") dao.updateDownloadStatus(id, 0)
                        transferLock.withLock { withContext(Dispatchers.IO) { transfer(id) } }
                    } finally {
                        // The entry is removed only if it still belongs to this coroutine. This
                        // keeps a newer job for the same id, started after a pause, from being
                        // dropped.
                        if (jobs[id] === coroutineContext[Job]) jobs.remove(id)
                        stopIfIdle()
                    }
                }
            }
            // Pause keeps the partial file, so a resume continues from its length.
            "ACTION_PAUSE" -> scope.launch {
                // The job is cancelled and awaited before status 2 is written, so no later write
                // from the transfer can overwrite the paused status.
                jobs.remove(id)?.let { calls[id]?.cancel(); it.cancelAndJoin() }
                dao.updateDownloadStatus(id, 2)
                stopIfIdle()
            }
            "ACTION_CANCEL" -> scope.launch {
                jobs.remove(id)?.let { calls[id]?.cancel(); it.cancelAndJoin() }
                // The file is deleted before the row, while its filePath can still be read; if the
                // row is missing, no file is deleted.
                dao.getDownloadById(id)?.let { File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), it.filePath).delete() }
                dao.deleteDownload(id)
                stopIfIdle()
            }
            else -> stopIfIdle()
        }
        return START_NOT_STICKY
    }

    private suspend fun transfer(id: String) {
        // A deleted row ends the transfer quietly, and a completed row with status 3 is not
        // downloaded again.
        var row = dao.getDownloadById(id) ?: return
        if (row.status == 3) return
        val file = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), row.filePath)
        file.parentFile?.mkdirs()
        try {
            // The length of a partial file is the resume offset. With 5,000,000 bytes on disk, the
            // request asks for bytes=5000000-.
            val existing = if (file.exists()) file.length() else 0L
            val request = Request.Builder().url(row.url)
                .apply { if (existing > 0) header("Range", "bytes=$existing-") }
                .build()
            val call = NetworkModule.client.newCall(request).also { calls[id] = it }
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty body")
                // 206 continues the partial file; 200 means the server sent it whole, so start over.
                val append = response.code == 206
                var done = if (append) existing else 0L
                // contentLength counts only the remaining bytes, so the offset is added: 5,000,000
                // on disk plus 15,000,000 sent gives 20,000,000. An unknown length of -1 leaves
                // total at 0.
                val total = if (body.contentLength() > 0) done + body.contentLength() else 0L
                row = row.copy(status = 1, progressBytes = done, totalBytes = total, downloadSpeedBytes = 0L)
                dao.updateDownload(row)
                var lastTime = System.currentTimeMillis()
                var lastBytes = done
                FileOutputStream(file, append).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            done += read
                            val now = System.currentTimeMillis()
                            // Progress and speed are written about once a second.
                            if (now - lastTime >= 1000) {
                                // Speed is bytes per second over the interval, so 3,000,000 bytes
                                // in 1,500 ms gives 2,000,000.
                                row = row.copy(progressBytes = done, downloadSpeedBytes = (done - lastBytes) * 1000 / (now - lastTime))
                                dao.updateDownload(row)
                                lastTime = now
                                lastBytes = done
                            }
                        }
                    }
                }
                // maxOf keeps totalBytes at least as large as the bytes written, so an unknown
                // total of 0 becomes the final size.
                dao.updateDownload(row.copy(status = 3, progressBytes = done, totalBytes = maxOf(total, done), downloadSpeedBytes = 0L))
            }
        } catch (e: Exception) {
            // A pause or cancel rethrows here as cancellation; only real errors mark the row failed.
            coroutineContext.ensureActive()
            // Any other exception, such as an HTTP error status or a lost connection, sets status
            // 4 and leaves the partial file on disk.
            dao.updateDownloadStatus(id, 4)
        } finally {
            calls.remove(id)
        }
    }

    private fun stopIfIdle() {
        // Any entry in jobs, including one still waiting for transferLock, keeps the service in
        // the foreground.
        if (jobs.isNotEmpty()) return
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID).also {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("Downloading")
        .setOngoing(true)
        .build()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 1001
    }
}
