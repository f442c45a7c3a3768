/*
 * Lists the completed downloads of one series, sorted by an episode number parsed from their
 * names, and shows watch progress for each row. In onCreate, two coroutines collect database
 * flows: watch history for the current kids or adult profile, and the series' completed episodes.
 * Each emission refreshes the adapter. The adapter is an inner class, so at bind time it reads the
 * activity's watchHistory field and calls back into the activity. From there a row can open the
 * player, raise a delete confirmation, or copy its file to DCIM/RensaVan through MediaStore,
 * falling back to a direct file write.
 */
package com.rensavan.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.download.DownloadManagerApp
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Shows all downloaded episodes for a specific series — like Downloads → Series folder.
 * Receives series_id + series_title as intent extras.
 */
class SeriesFolderActivity : AppCompatActivity() {

    private lateinit var rvEpisodes: RecyclerView
    /**
     * Built as the activity is constructed, so it can be attached in onCreate before either flow
     * has emitted; the list stays empty until the first episodes arrive.
     */
    private val adapter = EpisodeAdapter()

    /**
     * Replaced wholesale by the history collector and read by onBindViewHolder. While it is still
     * empty, no row can match an entry, so every progress bar stays hidden.
     */
    private var watchHistory: List<com.rensavan.app.db.HistoryEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_folder)

        val seriesId = intent.getStringExtra("series_id") ?: ""
        // A missing title extra falls back to "Episodes".
        val seriesTitle = intent.getStringExtra("series_title") ?: "Episodes"

        findViewById<TextView>(R.id.tv_folder_title).text = seriesTitle
        findViewById<android.view.View>(R.id.btn_folder_back).setOnClickListener { finish() }

        rvEpisodes = findViewById(R.id.rv_folder_episodes)
        rvEpisodes.layoutManager = LinearLayoutManager(this)
        rvEpisodes.adapter = adapter

        val dao = AppDatabase.getDatabase(this).appDao()

        // collectLatest cancels any unfinished handling when a newer history list arrives. A full
        // notifyDataSetChanged is needed because any row's progress may come from any entry in the
        // new list.
        lifecycleScope.launch {
            val isKids = UserProfileManager.isTvKidsProfile(this@SeriesFolderActivity)
            val profile = if (isKids) "kids" else "adult"
            dao.getWatchHistory(profile).collectLatest { history ->
                watchHistory = history
                adapter.notifyDataSetChanged()
            }
        }

        // The two collectors run independently, and neither waits for the other. Rows read
        // watchHistory when they are bound, so whichever flow emits last leaves the screen
        // consistent.
        lifecycleScope.launch {
            dao.getCompletedEpisodesForSeries(seriesId).collectLatest { episodes ->
                // Sort by episode number
                val sorted = episodes.sortedBy { extractEpisodeNumber(it) }
                adapter.submitList(sorted)
            }
        }
    }

    /**
     * Tries three patterns in order: "Episode N" in episodeName, then "Episode N" in title, then
     * the first run of digits in episodeName; otherwise it returns 1. Because matching is
     * case-sensitive, "episode 4" misses the first two patterns but the third still yields 4. A
     * digit run too long for Int fails toIntOrNull and also yields 1.
     */
    private fun extractEpisodeNumber(entity: DownloadEntity): Int {
        // Try to extract from episodeName, e.g. "Episode 3"
        val match = Regex("Episode (\\d+)").find(entity.episodeName)
        if (match != null) return match.groupValues[1].toIntOrNull() ?: 1
        val match2 = Regex("Episode (\\d+)").find(entity.title)
        if (match2 != null) return match2.groupValues[1].toIntOrNull() ?: 1
        val match3 = Regex("(\\d+)").find(entity.episodeName)
        if (match3 != null) return match3.groupValues[1].toIntOrNull() ?: 1
        return 1
    }

    /**
     * The dialog is dismissed before handing the id to cancelDownload. The row leaves the list
     * only if the completed-episodes flow emits again afterwards.
     */
    private fun showDeleteDialog(downloadId: String) {
        val dialog = Dialog(this@SeriesFolderActivity)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val v = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(v)
        // A transparent window background lets the inflated layout draw its own shape, and
        // MATCH_PARENT stretches the dialog to the screen width.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        
        v.findViewById<android.view.View>(R.id.btn_cancel_delete).setOnClickListener { dialog.dismiss() }
        v.findViewById<android.view.View>(R.id.btn_confirm_delete).setOnClickListener {
            dialog.dismiss()
            DownloadManagerApp.cancelDownload(this@SeriesFolderActivity, downloadId)
        }
        dialog.show()
    }

    private fun saveToGallery(item: DownloadEntity) {
        // filePath is resolved against the app-specific Movies directory on external storage.
        val srcFile = File(getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES), item.filePath)
        // The file is checked before any dialog is built, so a missing file produces only a toast.
        if (!srcFile.exists()) {
            Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val v = layoutInflater.inflate(R.layout.dialog_save_to, null)
        dialog.setContentView(v)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT)

        val tvPath = v.findViewById<TextView>(R.id.tv_save_path)
        // Shows the intended destination before anything is written; no file exists there yet.
        tvPath.text = "Path: ${android.os.Environment.DIRECTORY_DCIM}/RensaVan/${srcFile.name}"

        val btnCancel = v.findViewById<android.view.View>(R.id.btn_cancel_save)
        val btnConfirm = v.findViewById<android.view.View>(R.id.btn_confirm_save)
        val llProgress = v.findViewById<android.view.View>(R.id.ll_saving_progress)
        val pbSaving = v.findViewById<android.widget.ProgressBar>(R.id.pb_saving)
        val ivSaved = v.findViewById<android.view.View>(R.id.iv_saved_check)
        val tvStatus = v.findViewById<TextView>(R.id.tv_saving_status)

        btnCancel.setOnClickListener { dialog.dismiss() }
        
        // Both buttons are hidden for the duration of the copy. Only Cancel comes back, and only
        // on failure, relabelled as CLOSE.
        btnConfirm.setOnClickListener {
            btnCancel.visibility = android.view.View.GONE
            btnConfirm.visibility = android.view.View.GONE
            llProgress.visibility = android.view.View.VISIBLE
            pbSaving.progress = 0

            // Runs on the IO dispatcher inside lifecycleScope, so the copy is cancelled along with
            // the activity's lifecycle.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val totalBytes = srcFile.length()
                    var copiedBytes = 0L
                    var lastProgressUpdate = System.currentTimeMillis()

                    // A local function, so the byte counter and the throttle timestamp are shared
                    // by whichever branch calls it. It reads 8 KiB at a time and posts progress to
                    // the main thread at most about every 100 ms. An empty source file returns -1
                    // on the first read, so no progress is ever computed.
                    fun copyStream(input: java.io.InputStream, out: java.io.OutputStream) {
                        val buf = ByteArray(8192)
                        var len: Int
                        while (input.read(buf).also { len = it } != -1) {
                            out.write(buf, 0, len)
                            copiedBytes += len
                            val now = System.currentTimeMillis()
                            if (now - lastProgressUpdate > 100) {
                                lastProgressUpdate = now
                                // Dividing as Double avoids Long truncation; for example,
                                // 1,500,000 bytes copied of 6,000,000 gives 25.
                                val prog = (copiedBytes.toDouble() / totalBytes * 100).toInt()
                                lifecycleScope.launch(Dispatchers.Main) {
                                    pbSaving.progress = prog
                                    tvStatus.text = "Saving to gallery... $prog%"
                                }
                            }
                        }
                    }

                    val values = android.content.ContentValues().apply {
                        put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, srcFile.name)
                        put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                        // RELATIVE_PATH is set only from Android Q on; on older versions the
                        // insert carries just the display name and MIME type.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DCIM + "/RensaVan")
                        }
                    }
                    val uri = contentResolver.insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    // A null uri means the insert failed. The copy then goes directly to
                    // DCIM/RensaVan, and the file is scanned so the gallery can list it.
                    if (uri != null) {
                        contentResolver.openOutputStream(uri)?.use { out ->
                            FileInputStream(srcFile).use { input -> copyStream(input, out) }
                        }
                    } else {
                        // MediaStore insert failed: copy straight into the public DCIM folder
                        val dcimDir = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "RensaVan")
                        if (!dcimDir.exists()) dcimDir.mkdirs()
                        val destFile = File(dcimDir, srcFile.name)
                        FileOutputStream(destFile).use { out ->
                            FileInputStream(srcFile).use { input -> copyStream(input, out) }
                        }
                        android.media.MediaScannerConnection.scanFile(this@SeriesFolderActivity, arrayOf(destFile.toString()), null, null)
                    }

                    // The UI is touched only while the activity is alive. On success the dialog
                    // closes itself 1.5 seconds later.
                    withContext(Dispatchers.Main) {
                        if (!isFinishing && !isDestroyed) {
                            pbSaving.progress = 100
                            ivSaved.visibility = android.view.View.VISIBLE
                            tvStatus.text = "Saved successfully!"
                            tvStatus.setTextColor(android.graphics.Color.parseColor("#00E676"))
                            v.postDelayed({ dialog.dismiss() }, 1500)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the insert, the streams or the scan ends up here, and
                    // AppErrors.friendly turns it into the status text. Confirm stays hidden, so a
                    // retry means reopening the dialog.
                    withContext(Dispatchers.Main) {
                        if (!isFinishing && !isDestroyed) {
                            tvStatus.text = AppErrors.friendly(e)
                            tvStatus.setTextColor(android.graphics.Color.RED)
                            btnCancel.visibility = android.view.View.VISIBLE
                            (btnCancel as TextView).text = "CLOSE"
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Holds its own list, which submitList replaces wholesale; every update redraws all rows.
     */
    inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {
        private var items: List<DownloadEntity> = emptyList()

        fun submitList(list: List<DownloadEntity>) {
            items = list
            notifyDataSetChanged()
        }

        inner class ViewHolder(v: android.view.View) : RecyclerView.ViewHolder(v) {
            val ivCover: android.widget.ImageView = v.findViewById(R.id.iv_completed_cover)
            val tvTitle: TextView = v.findViewById(R.id.tv_completed_title)
            val tvSize: TextView = v.findViewById(R.id.tv_completed_size)
            val tvFolder: TextView = v.findViewById(R.id.tv_completed_folder)
            val tvStatus: TextView = v.findViewById(R.id.tv_completed_status)
            val btnMenu: android.widget.ImageView = v.findViewById(R.id.btn_completed_menu)
            /**
             * Looked up as nullable and used only through safe calls, so binding still works on a
             * layout without these views.
             */
            val btnSaveTo: TextView? = v.findViewById(R.id.btn_save_to)
            val pbHistory: android.widget.ProgressBar? = v.findViewById(R.id.pb_download_history)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_download_completed, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // Computed on every bind and used three ways: as the fallback title, as part of the
            // history key, and as the player's episode extra.
            val epNum = extractEpisodeNumber(item)
            val displayTitle = if (item.episodeName.isNotBlank()) {
                "${item.seriesTitle} - ${item.episodeName}"
            } else {
                "${item.seriesTitle} - Episode $epNum"
            }
            holder.tvTitle.text = displayTitle
            holder.ivCover.loadThumbnail(item.movieId, item.coverUrl)
            holder.tvSize.text = Formatter.formatShortFileSize(this@SeriesFolderActivity, item.totalBytes)
            holder.tvFolder.text = " RensaVan"
            holder.tvStatus.text = "Downloaded"

            // History progress
            val histMovieId = if (item.isSeries) "${item.seriesId}_$epNum" else item.movieId
            val hist = watchHistory.firstOrNull { it.movieId == histMovieId || it.movieId == item.movieId }
            // Requiring duration > 0 avoids dividing by zero. For example, progress 45000 with
            // duration 90000 sets the bar to 50.
            if (hist != null && hist.duration > 0 && holder.pbHistory != null) {
                val percent = (hist.progress * 100 / hist.duration).toInt()
                holder.pbHistory.visibility = android.view.View.VISIBLE
                holder.pbHistory.progress = percent
            } else {
                holder.pbHistory?.visibility = android.view.View.GONE
            }
            
            // Visibility and listeners are set on every bind because holders are recycled between
            // rows.
            holder.btnSaveTo?.visibility = android.view.View.VISIBLE
            holder.btnSaveTo?.setOnClickListener { saveToGallery(item) }

            // Menu ids 1 and 2 map to delete and save, and returning true marks the click as
            // consumed.
            holder.btnMenu.setOnClickListener { btn ->
                val popup = PopupMenu(this@SeriesFolderActivity, btn)
                popup.menu.add(0, 1, 0, "Delete")
                popup.menu.add(0, 2, 0, "Save to...")
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        1 -> showDeleteDialog(item.downloadId)
                        2 -> saveToGallery(item)
                    }
                    true
                }
                popup.show()
            }
            holder.itemView.setOnClickListener {
                // movie_id prefers seriesId and falls back to movieId. is_series is passed as true
                // for every row, and local_file_path carries filePath as stored, in the same form
                // saveToGallery resolves against the Movies directory.
                startActivity(Intent(this@SeriesFolderActivity, PlayerActivity::class.java).apply {
                    putExtra("movie_id", if (item.seriesId.isNotEmpty()) item.seriesId else item.movieId)
                    putExtra("movie_title", item.seriesTitle.ifEmpty { item.title })
                    putExtra("title", displayTitle)
                    putExtra("episode", epNum)
                    putExtra("is_series", true)
                    putExtra("local_file_path", item.filePath)
                    putExtra("movie_cover", item.coverUrl)
                })
            }
        }

        /**
         * Counts only the last submitted list, so the screen is empty until the episodes flow
         * first emits.
         */
        override fun getItemCount() = items.size
    }
}
