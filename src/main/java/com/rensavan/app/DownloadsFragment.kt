/*
 * Shows two tabs: downloads and videos already on the device. The downloads tab lists watch
 * history, active downloads and completed downloads, each fed by a database flow collected for the
 * view's lifetime; the local tab lists MediaStore videos once read permission is granted.
 * Background work runs on Dispatchers.IO and hands its results back to action and block helpers on
 * the main thread. Those helpers fill the three adapters and the shared watchHistory list, which
 * download rows read at bind time. Row clicks start PlayerActivity or SeriesFolderActivity, and
 * menu actions go through DownloadManagerApp.
 */
package com.rensavan.app

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.DownloadManagerApp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlin.jvm.internal.Ref

/**
 * Every lateinit view below is assigned in onViewCreated, so any code that touches them must run
 * after that point and while a view exists.
 */
class DownloadsFragment : Fragment() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var rvDownloading: RecyclerView
    private lateinit var rvDownloaded: RecyclerView
    /**
     * These are internal rather than private so that other code in the module that is handed this
     * fragment can reach these views.
     */
    internal lateinit var tvDownloadingHeader: TextView
    internal lateinit var tvDownloadedHeader: TextView
    internal lateinit var tvStorageCache: TextView
    internal lateinit var tvStorageAvailable: TextView

    // Tabs
    private lateinit var tabDownloads: TextView
    private lateinit var tabLocalVideos: TextView
    private lateinit var indicatorDownloads: View
    private lateinit var indicatorLocal: View
    private lateinit var contentDownloads: View
    private lateinit var contentLocalVideos: View
    internal lateinit var rvLocalVideos: RecyclerView
    /**
     * On the local tab, the permission prompt, the video list and the empty-state view are toggled
     * as a group; the prompt branches here show only the prompt.
     */
    internal lateinit var layoutPermissionPrompt: View
    internal lateinit var layoutNoLocalVideos: View

    // Local video adapter
    internal val localVideoAdapter = LocalVideoAdapter()

    /**
     * The adapters are created with the fragment, not with its view, so they keep their lists when
     * the view is rebuilt and are simply attached again in onViewCreated.
     */
    internal val historyAdapter = HistoryAdapter()
    internal val downloadingAdapter = DownloadingAdapter()
    internal val downloadedAdapter = DownloadedAdapter()

    /**
     * Download rows read this at bind time to draw a watched-progress bar. It stays empty until
     * the first history emission, so until then those bars are hidden.
     */
    internal var watchHistory: List<HistoryEntity> = emptyList()

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment is started. Only one permission is ever requested, so "any granted" here means
     * that single permission was granted.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.any { it }) {
            loadLocalVideos()
        } else if (isAdded) {
            layoutPermissionPrompt.visibility = View.VISIBLE
            rvLocalVideos.visibility = View.GONE
            layoutNoLocalVideos.visibility = View.GONE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_downloads, container, false)
    }

    /**
     * Views are looked up first because the listeners, adapters and loaders below all use them.
     * Storage info and the database observers are started again for each new view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvHistory = view.findViewById(R.id.rv_watch_history)
        rvDownloading = view.findViewById(R.id.rv_downloading)
        rvDownloaded = view.findViewById(R.id.rv_downloaded)
        tvDownloadingHeader = view.findViewById(R.id.tv_downloading_header)
        tvDownloadedHeader = view.findViewById(R.id.tv_downloaded_header)
        tvStorageCache = view.findViewById(R.id.tv_storage_cache)
        tvStorageAvailable = view.findViewById(R.id.tv_storage_available)

        // Tab views
        tabDownloads = view.findViewById(R.id.tab_downloads)
        tabLocalVideos = view.findViewById(R.id.tab_local_videos)
        indicatorDownloads = view.findViewById(R.id.indicator_downloads)
        indicatorLocal = view.findViewById(R.id.indicator_local)
        contentDownloads = view.findViewById(R.id.content_downloads)
        contentLocalVideos = view.findViewById(R.id.content_local_videos)
        rvLocalVideos = view.findViewById(R.id.rv_local_videos)
        layoutPermissionPrompt = view.findViewById(R.id.layout_permission_prompt)
        layoutNoLocalVideos = view.findViewById(R.id.layout_no_local_videos)

        // Tab click listeners
        tabDownloads.setOnClickListener { switchTab(true) }
        tabLocalVideos.setOnClickListener { switchTab(false) }

        // Setup permission button
        view.findViewById<View>(R.id.btn_grant_permission).setOnClickListener {
            requestMediaPermissions()
        }

        // Opens the full watch history screen; the strip on this screen is filled by the same
        // history flow.
        view.findViewById<View>(R.id.btn_history_all).setOnClickListener {
            startActivity(Intent(requireContext(), WatchHistoryActivity::class.java))
        }

        // History RecyclerView setup with horizontal scrolling
        rvHistory.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // The history strip scrolls horizontally, while the other lists use the default vertical
        // layout.
        rvHistory.adapter = historyAdapter

        rvDownloading.layoutManager = LinearLayoutManager(requireContext())
        rvDownloading.adapter = downloadingAdapter

        rvDownloaded.layoutManager = LinearLayoutManager(requireContext())
        rvDownloaded.adapter = downloadedAdapter

        rvLocalVideos.layoutManager = LinearLayoutManager(requireContext())
        rvLocalVideos.adapter = localVideoAdapter

        updateStorageInfo()
        observeDatabase()
    }

    /**
     * Restyles both tabs together, so exactly one tab is bold and white with a cyan indicator and
     * the other is muted with a transparent one.
     */
    private fun switchTab(showDownloads: Boolean) {
        if (showDownloads) {
            contentDownloads.visibility = View.VISIBLE
            contentLocalVideos.visibility = View.GONE
            tabDownloads.setTextColor(Color.WHITE)
            tabDownloads.typeface = Typeface.DEFAULT_BOLD
            tabLocalVideos.setTextColor(requireContext().getColor(R.color.pica_muted))
            tabLocalVideos.typeface = Typeface.DEFAULT
            indicatorDownloads.setBackgroundColor(requireContext().getColor(R.color.pica_cyan))
            indicatorLocal.setBackgroundColor(Color.TRANSPARENT)
        } else {
            contentDownloads.visibility = View.GONE
            contentLocalVideos.visibility = View.VISIBLE
            tabDownloads.setTextColor(requireContext().getColor(R.color.pica_muted))
            tabDownloads.typeface = Typeface.DEFAULT
            tabLocalVideos.setTextColor(Color.WHITE)
            tabLocalVideos.typeface = Typeface.DEFAULT_BOLD
            indicatorDownloads.setBackgroundColor(Color.TRANSPARENT)
            indicatorLocal.setBackgroundColor(requireContext().getColor(R.color.pica_cyan))

            // Permission is checked each time the local tab opens, so a permission revoked in
            // settings brings back the prompt instead of a stale list.
            if (hasMediaPermission()) {
                loadLocalVideos()
            } else {
                layoutPermissionPrompt.visibility = View.VISIBLE
                rvLocalVideos.visibility = View.GONE
                layoutNoLocalVideos.visibility = View.GONE
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, videos need READ_MEDIA_VIDEO; older releases use
     * READ_EXTERNAL_STORAGE. requestMediaPermissions uses the same split.
     */
    private fun hasMediaPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            requireContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestMediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(arrayOf(Manifest.permission.READ_MEDIA_VIDEO))
        } else {
            permissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        }
    }

    /**
     * Queries MediaStore off the main thread, builds one LocalVideo per row and hands the whole
     * list to ShowLocalVideosAction on the main thread.
     */
    private fun loadLocalVideos() {
        // lifecycleScope and requireContext both need an attached fragment, so a call made after
        // detachment does nothing.
        if (!isAdded) return
        lifecycleScope.launch(Dispatchers.IO) {
            val videos = mutableListOf<LocalVideo>()
            val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATA
            )
            // Sorts by DATE_ADDED descending, so the most recently added videos come first.
            val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"

            // query can return null, in which case no rows are read and an empty list is passed
            // on. use closes the cursor even if reading throws.
            requireContext().contentResolver.query(collection, projection, null, null, sortOrder)?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val durationCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                // DATA is read with getColumnIndex, not the throwing variant, so a missing column
                // gives -1 and every path becomes an empty string.
                val dataCol = cursor.getColumnIndex(MediaStore.Video.Media.DATA) // -1 if the column is missing

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    // A null display name becomes "Unknown" so each row still has a title.
                    val name = cursor.getString(nameCol) ?: "Unknown"
                    val duration = cursor.getLong(durationCol)
                    val size = cursor.getLong(sizeCol)
                    val path = if (dataCol >= 0) (cursor.getString(dataCol) ?: "") else ""
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id
                    )
                    // The suffixes are stripped in sequence: "trip.mp4" becomes "trip", "show.mkv"
                    // becomes "show", and names with other extensions are kept unchanged.
                    videos.add(LocalVideo(uri, name.removeSuffix(".mp4").removeSuffix(".mkv").removeSuffix(".avi"), duration, size, path))
                }
            }

            // The list is built on IO and delivered on Main because adapters and views may only be
            // touched on the main thread.
            withContext(Dispatchers.Main) { ShowLocalVideosAction(this@DownloadsFragment, videos)() }
        }
    }

    /**
     * A local video found on the device via MediaStore.
     * [absolutePath] is the filesystem path, or empty when MediaStore does not provide one.
     */
    data class LocalVideo(
        val uri: Uri,
        val title: String,
        val durationMs: Long,
        val sizeBytes: Long,
        val absolutePath: String   // e.g. /storage/emulated/0/Movies/film.mp4
    )

    /**
     * Adapter for local videos found on the device.
     */
    inner class LocalVideoAdapter : RecyclerView.Adapter<LocalVideoAdapter.VH>() {
        private var items: List<LocalVideo> = emptyList()
        /**
         * Each new list replaces the old one and rebinds every row.
         */
        fun submitList(list: List<LocalVideo>) { items = list; notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_local_video, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val video = items[position]
            holder.title.text = video.title
            // Integer division drops milliseconds. For example, 3,725,000 ms gives 3725 s, so h=1,
            // m=2, s=5 and the text "1:02:05"; 65,000 ms gives "1:05" because the hour part is
            // omitted when it is zero.
            val totalSec = video.durationMs / 1000
            val h = totalSec / 3600
            val m = (totalSec % 3600) / 60
            val s = totalSec % 60
            holder.duration.text = if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
            // formatShortFileSize turns the byte count into a short localized size string.
            holder.size.text = Formatter.formatShortFileSize(requireContext(), video.sizeBytes)

            // Glide loads a frame from the content URI and shows a gray placeholder until it
            // arrives.
            Glide.with(holder.thumb)
                .load(video.uri)
                .centerCrop()
                .placeholder(android.R.color.darker_gray)
                .into(holder.thumb)

            // Shared by the row and its play button so both start the same intent. The movie_id
            // gets a "local_" prefix plus the MediaStore id taken from the URI's last path
            // segment.
            val playAction = {
                val intent = Intent(requireContext(), PlayerActivity::class.java)
                intent.putExtra("title", video.title)
                // Local videos get a synthetic movie id derived from the MediaStore id
                intent.putExtra("movie_id", "local_${video.uri.lastPathSegment}")
                intent.putExtra("is_series", false)
                if (video.absolutePath.isNotBlank()) {
                    // When a filesystem path is known it is sent together with the content URI;
                    // otherwise only the URI is sent.
                    intent.putExtra("local_file_path", video.absolutePath)
                    intent.putExtra("local_uri", video.uri.toString())  // fallback
                } else {
                    // No filesystem path known: pass only the content:// URI
                    intent.putExtra("local_uri", video.uri.toString())
                }
                startActivity(intent)
            }

            // Listeners are set again on every bind, so a recycled holder always plays the video
            // it currently shows.
            holder.itemView.setOnClickListener { playAction() }
            holder.btnPlay.setOnClickListener { playAction() }
        }
        override fun getItemCount() = items.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.iv_local_thumb)
            val title: TextView = v.findViewById(R.id.tv_local_title)
            val duration: TextView = v.findViewById(R.id.tv_local_duration)
            val size: TextView = v.findViewById(R.id.tv_local_size)
            val btnPlay: ImageView = v.findViewById(R.id.btn_local_play)
        }
    }

    /**
     * Measures free space and the total size of the app's Movies folder on IO, then hands both
     * values to UpdateStorageInfoBlock on Main.
     */
    private fun updateStorageInfo() {
        lifecycleScope.launch(Dispatchers.IO) {
            // The folder is created if it is missing so that StatFs and listFiles have a real path
            // to inspect.
            val dir = requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
            if (!dir.exists()) dir.mkdirs()

            val stat = StatFs(dir.path)
            // Free bytes are available blocks times block size; for example, 1000 blocks of 4096
            // bytes give 4,096,000 bytes.
            val bytesAvailable = stat.availableBlocksLong * stat.blockSizeLong

            // A mutable long box that the forEach lambda adds into. listFiles only lists direct
            // children, and a null result leaves the total at 0.
            val cacheSize = Ref.LongRef()
            dir.listFiles()?.forEach { file ->
                cacheSize.element += file.length()
            }

            // The box itself is passed, not a copied number, so the block reads the accumulated
            // total.
            withContext(Dispatchers.Main) { UpdateStorageInfoBlock(this@DownloadsFragment, cacheSize, bytesAvailable).updateStorageInfo() }
        }
    }

    /**
     * Starts three collectors on the view lifecycle scope, so they stop when the view is
     * destroyed. collectLatest drops any unfinished handling of an older list when a newer one
     * arrives.
     */
    private fun observeDatabase() {
        val dao = AppDatabase.getDatabase(requireContext()).appDao()
        // Collected for the view's lifetime, so a new view starts the only collectors.
        viewLifecycleOwner.lifecycleScope.launch {
            // The profile is read once per view, so a profile change shows up only after the view
            // is rebuilt.
            val isKidsProfile = UserProfileManager.isTvKidsProfile(requireContext())
            val profileType = if (isKidsProfile) "kids" else "adult"

            // watchHistory is also read by the download rows at bind time, so both lists rebind.
            dao.getWatchHistory(profileType).collectLatest { list -> ObserveHistoryAction(this@DownloadsFragment)(list) }
        }
        // Active downloads are observed through their own action object, in a separate coroutine
        // so that each flow runs independently.
        viewLifecycleOwner.lifecycleScope.launch { ObserveActiveDownloadsAction(dao, this@DownloadsFragment)() }
        viewLifecycleOwner.lifecycleScope.launch {
            // Completed downloads go to ShowCompletedDownloadsAction, which builds the mixed list
            // that DownloadedAdapter expects.
            dao.getCompletedDownloads().collectLatest { list -> ShowCompletedDownloadsAction(this@DownloadsFragment)(list) }
        }
    }

    /**
     * Binds the horizontal watch history strip; tapping an item looks up its download on IO before
     * opening it.
     */
    inner class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
        private var items = listOf<HistoryEntity>()

        fun submitList(list: List<HistoryEntity>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_watch_history, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvTitle.text = item.title
            holder.ivCover.loadThumbnail(item.movieId, item.coverUrl)

            if (item.duration > 0) {
                // Progress is a percentage of duration; for example, progress 1500 of duration
                // 6000 gives 25. A zero or negative duration shows 0 rather than dividing by zero.
                holder.pb.progress = (item.progress * 100 / item.duration).toInt()
            } else {
                holder.pb.progress = 0
            }

            holder.itemView.setOnClickListener {
                // The click starts IO work on the fragment's lifecycleScope, so the lookup is not
                // tied to this row staying on screen.
                lifecycleScope.launch(Dispatchers.IO) { LoadDownloadAndOpenAction(this@DownloadsFragment, item)() }
            }
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.iv_history_cover)
            val tvTitle: TextView = v.findViewById(R.id.tv_history_title)
            val pb: ProgressBar = v.findViewById(R.id.pb_history)
        }
    }

    /**
     * Binds in-progress downloads with size, speed, time left and play, pause or menu controls
     * chosen by status.
     */
    inner class DownloadingAdapter : RecyclerView.Adapter<DownloadingAdapter.ViewHolder>() {
        private var items = listOf<DownloadEntity>()

        fun submitList(list: List<DownloadEntity>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_download_active, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // Series episodes show "series title - episode name"; everything else shows the plain
            // title.
            holder.tvTitle.text = if (item.isSeries) "${item.seriesTitle} - ${item.episodeName}" else item.title
            holder.ivCover.loadThumbnail(item.movieId, item.coverUrl)

            val downloadedStr = Formatter.formatShortFileSize(requireContext(), item.progressBytes)
            val totalStr = Formatter.formatShortFileSize(requireContext(), item.totalBytes)
            // Shows progress as downloaded size over total size, for example "120 MB/800 MB".
            holder.tvSize.text = "$downloadedStr/$totalStr"

            if (item.totalBytes > 0) {
                // Download percentage: 200,000,000 of 800,000,000 bytes gives 25. A total of 0 or
                // less shows 0.
                holder.pb.progress = (item.progressBytes * 100 / item.totalBytes).toInt()
            } else {
                holder.pb.progress = 0
            }

            // Uses the first history entry whose movieId matches. If there is none, or the layout
            // has no history bar, the bar is hidden.
            val hist = watchHistory.find { it.movieId == item.movieId }
            val pbHistory = holder.pbHistory
            if (hist != null && hist.duration > 0 && pbHistory != null) {
                pbHistory.visibility = View.VISIBLE
                pbHistory.progress = (hist.progress * 100 / hist.duration).toInt()
            } else {
                pbHistory?.visibility = View.GONE
            }

            // Status 2 is shown as Paused and status 4 as Failed, and both show a play icon. Any
            // other status shows a pause icon, the live speed and an estimate of time left.
            if (item.status == 2) {
                holder.tvSpeed.text = "Paused"
                holder.tvTimeLeft.text = "Waiting"
                holder.btnPause.setImageResource(android.R.drawable.ic_media_play)
            } else if (item.status == 4) {
                holder.tvSpeed.text = "Failed"
                holder.tvTimeLeft.text = "Error"
                holder.btnPause.setImageResource(android.R.drawable.ic_media_play)
            } else {
                holder.btnPause.setImageResource(android.R.drawable.ic_media_pause)
                val speedStr = Formatter.formatShortFileSize(requireContext(), item.downloadSpeedBytes)
                holder.tvSpeed.text = "$speedStr/s"

                // Time left is remaining bytes divided by speed; for example, 90,000,000 bytes
                // left at 500,000 B/s gives 180 s, 3 minutes and 0 hours, so the text is "3 min 0
                // sec left". A speed of 0, or nothing left to fetch, shows "Calculating...".
                if (item.downloadSpeedBytes > 0 && item.totalBytes > item.progressBytes) {
                    val remainingBytes = item.totalBytes - item.progressBytes
                    val secondsLeft = remainingBytes / item.downloadSpeedBytes
                    val minutes = secondsLeft / 60
                    val hours = minutes / 60
                    if (hours > 0) {
                        holder.tvTimeLeft.text = "$hours h ${minutes % 60} min left"
                    } else if (minutes > 0) {
                        holder.tvTimeLeft.text = "$minutes min ${secondsLeft % 60} sec left"
                    } else {
                        holder.tvTimeLeft.text = "$secondsLeft sec left"
                    }
                } else {
                    holder.tvTimeLeft.text = "Calculating..."
                }
            }

            // Tapping an active row opens the player with its local file path, so playback can
            // start while the download is still running.
            holder.itemView.setOnClickListener {
                val intent = Intent(requireContext(), PlayerActivity::class.java)
                intent.putExtra("movie_id", item.movieId)
                intent.putExtra("title", item.title)
                intent.putExtra("is_series", item.isSeries)
                intent.putExtra("local_file_path", item.filePath)
                intent.putExtra("movie_cover", item.coverUrl)
                startActivity(intent)
            }

            holder.btnMenu.setOnClickListener { view ->
                val popup = PopupMenu(requireContext(), view)
                // The menu offers Retry / Resume for statuses 4 and 2 and Pause for status 1, and
                // Delete is always added. The item ids 1, 2 and 3 are dispatched in the listener
                // below.
                if (item.status == 4 || item.status == 2) {
                    popup.menu.add(0, 1, 0, "Retry / Resume")
                } else if (item.status == 1) {
                    popup.menu.add(0, 2, 0, "Pause")
                }
                popup.menu.add(0, 3, 0, "Delete")
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        1 -> DownloadManagerApp.resumeDownload(requireContext(), item.downloadId)
                        2 -> DownloadManagerApp.pauseDownload(requireContext(), item.downloadId)
                        3 -> showDeleteDialog(item.downloadId)
                    }
                    true
                }
                popup.show()
            }

            // Toggles by the status the row was bound with: statuses 2 and 4 resume, and every
            // other status pauses.
            holder.btnPause.setOnClickListener {
                if (item.status == 2 || item.status == 4) {
                    DownloadManagerApp.resumeDownload(requireContext(), item.downloadId)
                } else {
                    DownloadManagerApp.pauseDownload(requireContext(), item.downloadId)
                }
            }
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.iv_download_cover)
            val tvTitle: TextView = v.findViewById(R.id.tv_download_title)
            val tvTimeLeft: TextView = v.findViewById(R.id.tv_download_time_left)
            val tvSpeed: TextView = v.findViewById(R.id.tv_download_speed)
            val tvSize: TextView = v.findViewById(R.id.tv_download_size)
            val pb: ProgressBar = v.findViewById(R.id.pb_download)
            /**
             * Nullable because findViewById returns null when the inflated layout has no such
             * view.
             */
            val pbHistory: ProgressBar? = v.findViewById(R.id.pb_download_history)
            val btnPause: ImageView = v.findViewById(R.id.btn_download_pause)
            val btnMenu: ImageView = v.findViewById(R.id.btn_download_menu)
        }
    }

    /**
     * One completed series, grouped so that its episodes show as a single row that opens, deletes
     * or saves them together.
     */
    data class FolderItem(
        val seriesId: String,
        val title: String,
        val coverUrl: String,
        val episodeCount: Int,
        val totalSizeBytes: Long,
        val episodes: List<DownloadEntity>
    )

    /**
     * Binds completed downloads as either single movie rows or series folder rows, all using one
     * layout.
     */
    inner class DownloadedAdapter : RecyclerView.Adapter<DownloadedAdapter.ViewHolder>() {
        /**
         * Holds only FolderItem and DownloadEntity, as built in ShowCompletedDownloadsAction. The when in
         * onBindViewHolder binds nothing for any other type.
         */
        private var items = listOf<Any>()

        fun submitList(list: List<Any>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_download_completed, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Types other than these two bind nothing, so the holder would keep whatever a
            // previous bind left in it.
            when (val item = items[position]) {
                is DownloadEntity -> {
                    holder.tvTitle.text = item.title
                    holder.ivCover.loadThumbnail(item.movieId, item.coverUrl)

                    val fileSize = Formatter.formatShortFileSize(requireContext(), item.totalBytes)
                    holder.tvSize.text = fileSize
                    // Single rows always show this folder label and the status text "Not open".
                    holder.tvFolder.text = " RensaVan"
                    holder.tvStatus.text = "Not open"

                    holder.btnMenu.setOnClickListener { v ->
                        val popup = PopupMenu(requireContext(), v)
                        popup.menu.add(0, 1, 0, "Delete")
                        popup.setOnMenuItemClickListener { mi ->
                            if (mi.itemId == 1) {
                                showDeleteDialog(item.downloadId)
                            }
                            true
                        }
                        popup.show()
                    }

                    // The save button is optional in the layout, so it is wired and shown only
                    // when present.
                    holder.btnSaveTo?.setOnClickListener {
                        saveToGallery(item)
                    }
                    holder.btnSaveTo?.visibility = View.VISIBLE

                    // The same history lookup as the active rows: first match by movieId, with the
                    // bar hidden if there is no usable entry.
                    val hist = watchHistory.find { it.movieId == item.movieId }
                    val pbHistory = holder.pbHistory
                    if (hist != null && hist.duration > 0 && pbHistory != null) {
                        pbHistory.visibility = View.VISIBLE
                        pbHistory.progress = (hist.progress * 100 / hist.duration).toInt()
                    } else {
                        pbHistory?.visibility = View.GONE
                    }

                    holder.itemView.setOnClickListener {
                        val intent = Intent(requireContext(), PlayerActivity::class.java)
                        intent.putExtra("movie_id", item.movieId)
                        intent.putExtra("title", item.title)
                        intent.putExtra("is_series", item.isSeries)
                        intent.putExtra("local_file_path", item.filePath)
                        intent.putExtra("movie_cover", item.coverUrl)
                        startActivity(intent)
                    }
                }
                is FolderItem -> {
                    holder.tvTitle.text = item.title
                    // Folder thumbnails are keyed by seriesId, not by any episode's movieId.
                    holder.ivCover.loadThumbnail(item.seriesId, item.coverUrl)

                    val fileSize = Formatter.formatShortFileSize(requireContext(), item.totalSizeBytes)
                    holder.tvSize.text = fileSize
                    holder.tvFolder.text = " ${item.episodeCount} Episodes"
                    holder.tvStatus.text = "Series Folder"
                    holder.btnSaveTo?.visibility = View.VISIBLE
                    // Folder rows never show a watched-progress bar. Hiding it here clears one
                    // left by a recycled movie row.
                    holder.pbHistory?.visibility = View.GONE

                    holder.btnMenu.setOnClickListener { v ->
                        val popup = PopupMenu(requireContext(), v)
                        popup.menu.add(0, 1, 0, "Delete Folder")
                        popup.setOnMenuItemClickListener { mi ->
                            if (mi.itemId == 1) {
                                showDeleteFolderDialog(item)
                            }
                            true
                        }
                        popup.show()
                    }

                    holder.btnSaveTo?.setOnClickListener {
                        saveBatchToGallery(item)
                    }

                    // A folder opens SeriesFolderActivity with the series id and title instead of
                    // playing anything directly.
                    holder.itemView.setOnClickListener {
                        val intent = Intent(requireContext(), SeriesFolderActivity::class.java)
                        intent.putExtra("series_id", item.seriesId)
                        intent.putExtra("series_title", item.title)
                        startActivity(intent)
                    }
                }
            }
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.iv_completed_cover)
            val tvTitle: TextView = v.findViewById(R.id.tv_completed_title)
            val tvSize: TextView = v.findViewById(R.id.tv_completed_size)
            val tvFolder: TextView = v.findViewById(R.id.tv_completed_folder)
            val tvStatus: TextView = v.findViewById(R.id.tv_completed_status)
            val btnMenu: ImageView = v.findViewById(R.id.btn_completed_menu)
            val btnSaveTo: TextView? = v.findViewById(R.id.btn_save_to)
            val pbHistory: ProgressBar? = v.findViewById(R.id.pb_download_history)
        }
    }

    /**
     * Resolves the download's filePath inside the app's Movies folder and stops with a toast if
     * that file does not exist.
     */
    private fun saveToGallery(item: DownloadEntity) {
        val srcFile = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), item.filePath)
        if (!srcFile.exists()) {
            android.widget.Toast.makeText(requireContext(), "File not found", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        // A title-less dialog on a transparent window, stretched to full width, so the inflated
        // layout draws its own frame.
        val dialog = android.app.Dialog(requireContext())
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val v = layoutInflater.inflate(R.layout.dialog_save_to, null)
        dialog.setContentView(v)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvPath = v.findViewById<TextView>(R.id.tv_save_path)
        // Only the gallery path is shown here. The copy itself uses the DCIM/RensaVan
        // RELATIVE_PATH set in SaveToGalleryBlock.
        tvPath.text = "Path: DCIM/RensaVan/${srcFile.name}"

        val btnCancel = v.findViewById<View>(R.id.btn_cancel_save)
        val btnSave = v.findViewById<View>(R.id.btn_confirm_save)

        val llProgress = v.findViewById<View>(R.id.ll_saving_progress)
        val pbSaving = v.findViewById<android.widget.ProgressBar>(R.id.pb_saving)
        val ivSaved = v.findViewById<View>(R.id.iv_saved_check)
        val tvStatus = v.findViewById<TextView>(R.id.tv_saving_status)

        btnCancel.setOnClickListener { dialog.dismiss() }
        // Hides both buttons so the save cannot be started twice or cancelled midway, shows the
        // progress area and runs the copy on IO.
        btnSave.setOnClickListener {
            btnCancel.visibility = View.GONE
            btnSave.visibility = View.GONE
            llProgress.visibility = View.VISIBLE
            pbSaving.progress = 0

            lifecycleScope.launch(Dispatchers.IO) {
                // The block is given the progress, status and check views plus the dialog and
                // cancel button, which it needs for reporting progress and finishing the dialog.
                SaveToGalleryBlock(srcFile, this@DownloadsFragment, pbSaving, tvStatus, ivSaved, v, dialog, btnCancel).saveToGallery()
            }
        }

        dialog.show()
    }

    /**
     * Builds the same save dialog as saveToGallery, but for all episodes of a folder and without
     * first checking that the files exist.
     */
    private fun saveBatchToGallery(folder: FolderItem) {
        val dialog = android.app.Dialog(requireContext())
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val v = layoutInflater.inflate(R.layout.dialog_save_to, null)
        dialog.setContentView(v)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvPath = v.findViewById<TextView>(R.id.tv_save_path)
        // The dialog shows only the destination folder and the episode count, for example "(6
        // files)", not individual file names.
        tvPath.text = "Path: DCIM/RensaVan (${folder.episodeCount} files)"

        val btnCancel = v.findViewById<View>(R.id.btn_cancel_save)
        val btnSave = v.findViewById<View>(R.id.btn_confirm_save)

        val llProgress = v.findViewById<View>(R.id.ll_saving_progress)
        val pbSaving = v.findViewById<android.widget.ProgressBar>(R.id.pb_saving)
        val ivSaved = v.findViewById<View>(R.id.iv_saved_check)
        val tvStatus = v.findViewById<TextView>(R.id.tv_saving_status)

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            btnCancel.visibility = View.GONE
            btnSave.visibility = View.GONE
            llProgress.visibility = View.VISIBLE
            pbSaving.progress = 0

            lifecycleScope.launch(Dispatchers.IO) {
                // The whole folder is handed to the batch block in one IO coroutine, so all
                // episodes are handled within that single job.
                saveBatchToGalleryBlock(folder, tvStatus, btnCancel, pbSaving, ivSaved, v, dialog)
            }
        }

        dialog.show()
    }

    /**
     * Confirms and then removes one download through DownloadManagerApp.cancelDownload; the
     * database flows are then expected to refresh the lists.
     */
    private fun showDeleteDialog(downloadId: String) {
        val dialog = android.app.Dialog(requireContext())
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val v = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(v)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        v.findViewById<View>(R.id.btn_cancel_delete).setOnClickListener { dialog.dismiss() }
        v.findViewById<View>(R.id.btn_confirm_delete).setOnClickListener {
            // The dialog is dismissed before the removal call so it closes at once.
            dialog.dismiss()
            DownloadManagerApp.cancelDownload(requireContext(), downloadId)
        }

        dialog.show()
    }

    /**
     * Reuses the delete dialog layout and replaces its title and message with folder wording.
     */
    private fun showDeleteFolderDialog(folder: FolderItem) {
        val dialog = android.app.Dialog(requireContext())
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val v = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(v)

        val tvTitle = v.findViewById<TextView>(R.id.tv_delete_title)
        val tvMessage = v.findViewById<TextView>(R.id.tv_delete_message)
        // The safe calls leave the layout's default text in place if either view is missing.
        tvTitle?.text = "Delete Folder"
        tvMessage?.text = "Are you sure you want to delete this entire folder?"

        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        v.findViewById<View>(R.id.btn_cancel_delete).setOnClickListener { dialog.dismiss() }
        v.findViewById<View>(R.id.btn_confirm_delete).setOnClickListener {
            dialog.dismiss()
            // Each episode is cancelled by its own downloadId, one call per episode. An empty
            // folder therefore triggers no calls.
            for (ep in folder.episodes) {
                DownloadManagerApp.cancelDownload(requireContext(), ep.downloadId)
            }
        }

        dialog.show()
    }
}
