/*
 * Shows the detail screen for one movie or series, built from the intent extras that the
 * same-named keys in loadRelatedMovies also supply, and wires its play, My List, download, cast,
 * related, episode and trailer features. Background work runs in a Main-dispatcher scope with a
 * SupervisorJob that onDestroy cancels; watch history is collected separately in lifecycleScope so
 * episode rows can draw progress bars. Downloading goes from the download button to a quality
 * sheet (movies) or an episode-and-quality sheet (series), then to startDownload, which resolves a
 * stream URL through the proxy's quick_play action or PicaStreamResolver and hands it to
 * DownloadManagerApp.enqueueDownload. State is shared through mutable fields (availableQualities,
 * allFetchedEpisodes, qualitiesLoaded, watchHistory) that the dialogs and adapters read at the
 * moment they are built or bound.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.download.DownloadManagerApp
import com.rensavan.app.download.PicaStreamResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Expects string extras movie_id, movie_title, movie_cover, movie_desc, movie_year, movie_rating,
 * movie_vj and movie_genre, plus boolean extras movie_premium and movie_series; several methods
 * read the intent again later instead of caching these values.
 */
class MovieDetailActivity : AppCompatActivity() {

    // Shared client that tags every request with the signed-in user's e-mail
    internal val client: OkHttpClient = com.rensavan.app.HttpClientProvider.client.newBuilder()
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            // Preferences are read on every request, so an e-mail saved after this client was
            // built is still attached to the next call; the elvis guards the nullable return of
            // getString.
            val userEmail = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
                .getString("user_email", "") ?: ""
            // OkHttp requests are immutable, so the header is added to a copy built from the
            // original request.
            val builder = request.newBuilder()
            // With no stored e-mail the request goes on exactly as it came in, without the header.
            if (userEmail.isNotEmpty()) {
                // header() replaces any X-User-Email value already on the request instead of
                // adding a second one.
                builder.header("X-User-Email", userEmail)
            }
            // Only the rebuilt request is sent, so any header added above is what the server
            // receives.
            chain.proceed(builder.build())
        })
        .build()
    /**
     * Set once from the movie_series extra in onCreate; the download button and showDownloadDialog
     * use it to choose between the single-file sheet and the episode sheet.
     */
    internal var isSeries = false
    /**
     * Null until initTrailerPlayer runs; onPause, onResume and onDestroy all use safe calls so
     * they work whether or not a trailer was found.
     */
    private var trailerPlayer: ExoPlayer? = null
    /**
     * Starts true to match the zero volume set in initTrailerPlayer; the mute button flips it and
     * derives both volume and icon from it.
     */
    private var isTrailerMuted = true
    
    /**
     * The series download sheet binds its rows from this list and compares the number of selected
     * episodes with its size to decide when Select All is on.
     */
    internal var allFetchedEpisodes: MutableList<JSONObject> = mutableListOf()
    private var currentSeasonIndex = 0
    /**
     * Checked by the download button: while false, a blocking progress dialog is shown and
     * showDownloadDialogWhenReady is started instead of opening the sheet.
     */
    internal var qualitiesLoaded = false
    /**
     * Resolution values offered for download, where 0 is shown as Auto; both download sheets fall
     * back to a single Auto entry when this list is empty.
     */
    internal var availableQualities: MutableList<Int> = mutableListOf()
    private var isQualitiesSheetOpen = false
    /**
     * Replaced with each database emission; episode rows read it only when bound, so a row bound
     * before the first emission shows no progress bar until it is bound again.
     */
    internal var watchHistory: List<com.rensavan.app.db.HistoryEntity> = emptyList()

    /**
     * The SupervisorJob keeps one failed loader from cancelling the others; onDestroy cancels the
     * whole scope so pending work does not touch a destroyed activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Window flags are set before setContentView, extras are read into locals, static views are
     * filled, click listeners are wired, then the asynchronous loaders start and the play button
     * is placed after layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars so the poster and trailer reach the top edge;
        // the status bar itself is made transparent on the next line.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and above the system may add a contrast scrim behind a transparent status
            // bar; turning enforcement off keeps it fully see-through.
            window.isStatusBarContrastEnforced = false
        }
        setContentView(R.layout.activity_movie_detail)

        // Each missing string extra becomes an empty string, so the code below compares against
        // empty instead of handling null.
        val movieId = intent.getStringExtra("movie_id") ?: ""
        val title = intent.getStringExtra("movie_title") ?: ""
        val coverUrl = intent.getStringExtra("movie_cover") ?: ""
        val desc = intent.getStringExtra("movie_desc") ?: ""
        val year = intent.getStringExtra("movie_year") ?: ""
        val rating = intent.getStringExtra("movie_rating") ?: ""
        val vjName = intent.getStringExtra("movie_vj") ?: ""
        val isPremium = intent.getBooleanExtra("movie_premium", false)
        // Stored in the field rather than a local because the download button and later dialogs
        // read it after onCreate returns.
        isSeries = intent.getBooleanExtra("movie_series", false)
        val genre = intent.getStringExtra("movie_genre") ?: ""

        // Watch history for the episode progress bars
        lifecycleScope.launch {
            // The profile decides which history rows are collected, either the "kids" or the
            // "adult" set.
            val isKids = UserProfileManager.isTvKidsProfile(this@MovieDetailActivity)
            val profileType = if (isKids) "kids" else "adult"
            // collectLatest keeps running until lifecycleScope is cancelled on destroy, so each
            // database change replaces watchHistory.
            AppDatabase.getDatabase(this@MovieDetailActivity).appDao().getWatchHistory(profileType).collectLatest { history: List<com.rensavan.app.db.HistoryEntity> ->
                watchHistory = history
            }
        }

        // Both the button and its parent are raised in z-order so the back control stays above
        // overlapping siblings such as the trailer view.
        val btnBack = findViewById<View>(R.id.btn_back)
        (btnBack.parent as? View)?.bringToFront()
        btnBack.bringToFront()
        btnBack.setOnClickListener { finish() }

        Glide.with(this).load(coverUrl).centerCrop()
            .into(findViewById(R.id.detail_poster))
        findViewById<TextView>(R.id.detail_title).text = title
        
        findViewById<TextView?>(R.id.detail_date)?.text = if (year.isNotEmpty()) year else "Unknown Release"
        
        // Splits the comma-separated genre string and drops blank parts; for example "Drama, ,
        // Comedy" becomes ["Drama", "Comedy"].
        val genresList = genre.split(",").map { it.trim() }.filter { it.isNotBlank() }
        // With no parsed genre at all, the first pill still shows "Action".
        findViewById<TextView?>(R.id.pill_genre1)?.text = genresList.getOrNull(0) ?: "Action"
        findViewById<TextView?>(R.id.pill_genre2)?.apply {
            val secondGenre = genresList.getOrNull(1)
            // The second pill is removed from layout entirely when there is only one genre, so no
            // empty pill takes up space.
            if (secondGenre.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                text = secondGenre
            }
        }
        
        // Mock runtime derived from the id hash
        val mockHash = Math.abs(movieId.hashCode())
        // The runtime comes from the absolute id hash: a hash of 125 gives 125 % 2 + 1 = 2 hours
        // and 125 % 60 = 5 minutes, shown as "2h 5min". The same id always gives the same text.
        val h = (mockHash % 2) + 1
        val m = mockHash % 60
        findViewById<TextView?>(R.id.pill_runtime)?.text = "${h}h ${m}min"

        // Report problem button
        findViewById<View?>(R.id.btn_report_problem)?.setOnClickListener {
            showFeedbackDialog(title, movieId)
        }
        val ratingBadge = findViewById<TextView>(R.id.detail_rating_badge)
        // A rating of exactly "0.0" is handled like a missing rating and goes to the N/A branch.
        if (rating.isNotEmpty() && rating != "0.0") {
            ratingBadge.text = rating
            // Dynamic humans stats logic scaled with rating
            val ratingVal = rating.toFloatOrNull() ?: 5.0f
            val votesCount = (ratingVal * 12).toInt() // e.g. 7.5 rating -> 90k votes
            findViewById<TextView?>(R.id.detail_votes)?.text = "${votesCount}k votes"
            
            // Generate dynamic-looking human stats based on rating
            val likes = "1" + votesCount + "," + (mockHash.toString().takeLast(3))
            // Hearts wrap at 1000: 90 votes gives 90 * 42 = 3780, and 3780 % 1000 = 780.
            val hearts = (votesCount * 42 % 1000).toString()
            
            // Likes join "1", the vote count and the last three digits of the hash; 90 votes with
            // hash 48213 gives "190,213".
            findViewById<TextView?>(R.id.detail_thumbs_up)?.text = likes
            findViewById<TextView?>(R.id.detail_hearts)?.text = hearts
        } else {
            ratingBadge.text = "N/A"
            findViewById<TextView?>(R.id.detail_votes)?.text = "0 votes"
            findViewById<TextView?>(R.id.detail_thumbs_up)?.text = "0"
            findViewById<TextView?>(R.id.detail_hearts)?.text = "0"
        }

        // An empty description shows a fixed placeholder instead of an empty text view.
        findViewById<TextView>(R.id.detail_desc).text =
            if (desc.isNotEmpty()) desc else "No synopsis available."

        // Play button logic
        val watchAction = View.OnClickListener {
            // Preferences are read at click time, so a subscription activated while this screen is
            // open is seen on the next tap.
            val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            val status = prefs.getString("subscription_status", "inactive")
            val userToken = prefs.getString("user_token", "") ?: ""
            // Content counts as gated when the movie_vj extra is non-empty; startDownload also
            // treats the literal string "null" as empty, but this check does not.
            val isUgandan = !intent.getStringExtra("movie_vj").isNullOrEmpty()
            
            // Only gated content needs an "active" status; when no status is stored the default
            // "inactive" blocks it. Everything else opens the player whatever the status.
            if (isUgandan && status != "active") {
                showPremiumLockedDialog(userToken, "This content requires an active subscription to access. Would you like to get a plan now?")
            } else {
                // The player gets the id, title, cover, the series flag and the gated flag; no
                // episode is passed from this button.
                val i = Intent(this, PlayerActivity::class.java)
                i.putExtra("movie_id", movieId)
                i.putExtra("movie_title", title)
                i.putExtra("movie_cover", coverUrl)
                i.putExtra("is_series", isSeries)
                i.putExtra("is_ugandan", isUgandan)
                startActivity(i)
            }
        }
        
        // One listener serves the main button, the floating play button and taps on the trailer
        // view, so all three start playback the same way.
        findViewById<View?>(R.id.btn_watch)?.setOnClickListener(watchAction)
        findViewById<View?>(R.id.detail_floating_play)?.setOnClickListener(watchAction)
        findViewById<View?>(R.id.detail_trailer_player)?.setOnClickListener(watchAction)

        // ── My List ──────────────────────────────────────────────────────────
        val btnList = findViewById<View>(R.id.btn_list)
        // Does nothing without a stored user token; otherwise the list state is fetched in the
        // background for this button.
        checkListStatus(movieId, btnList)
        btnList.setOnClickListener { toggleList(movieId, title, coverUrl, vjName, isSeries, btnList) }

        // ── Download ─────────────────────────────────────────────────────────
        val btnDownload = findViewById<View>(R.id.btn_download)
        // The same subscription gate as playback is checked first; only then does the code pick
        // between waiting for qualities and opening the sheet at once.
        btnDownload.setOnClickListener {
            val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            val status = prefs.getString("subscription_status", "inactive")
            val userToken = prefs.getString("user_token", "") ?: ""
            val isUgandan = !intent.getStringExtra("movie_vj").isNullOrEmpty()
            if (isUgandan && status != "active") {
                showPremiumLockedDialog(userToken, "This content requires an active subscription to download. Upgrade now?")
                return@setOnClickListener
            }
            // The quality list is not ready yet, so a progress dialog is shown and the wait runs
            // in the activity scope.
            if (!qualitiesLoaded) {
                // setCancelable(false) stops back presses and outside taps from closing this
                // dialog; it is passed to showDownloadDialogWhenReady with the title and id.
                val pd = AlertDialog.Builder(this, R.style.Theme_RensaVan)
                    .setView(ProgressBar(this).apply { setPadding(50, 50, 50, 50) })
                    .setTitle("Loading Resources")
                    .setCancelable(false)
                    .show()
                scope.launch(Dispatchers.Main) {
                    showDownloadDialogWhenReady(pd, title, movieId)
                }
            } else {
                // Uses the isSeries field, so a series opens the episode sheet and a movie opens
                // the single-quality sheet.
                showDownloadDialog(movieId, title, isSeries)
            }
        }

        // ── Cast ─────────────────────────────────────────────────────────────
        val detailCastTitle = findViewById<TextView>(R.id.detail_cast_title)
        val rvCast = findViewById<RecyclerView>(R.id.rv_cast)
        // The adapter starts empty and is handed, with the title and list views, to the cast
        // loader that runs in the scope.
        val castAdapter = CastAdapter(emptyList())
        rvCast.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvCast.adapter = castAdapter
        loadCast(movieId, detailCastTitle, rvCast, castAdapter)

        // ── Related ──────────────────────────────────────────────────────────
        loadRelatedMovies(movieId, vjName, genre)

        // ── Episodes & Quality ───────────────────────────────────────────────
        loadEpisodesAndQuality(movieId)

        // ── Trailer ──────────────────────────────────────────────────────────
        loadTrailer(movieId)

        // Position the play button at the notch center's X position
        val notchedCard = findViewById<NotchedCardView?>(R.id.detail_notched_card)
        val playButton = findViewById<ImageView?>(R.id.detail_floating_play)
        
        // post waits until the card has been laid out, because before layout notchCenterX, the
        // widths and the heights can all still be zero.
        notchedCard?.post {
            val notchX = notchedCard.notchCenterX
            // Example: a card at x = 0 with notchCenterX = 540 and a 120 px wide button places the
            // button at x = 480, so its center lands on the notch.
            playButton?.let { btn ->
                // Align button so its center is exactly at the notch center
                btn.x = notchedCard.x + notchX - (btn.width / 2f)
                // Position vertically at the bottom of the card
                btn.y = notchedCard.y + notchedCard.height - notchedCard.paddingBottom - (btn.height / 2f)
            }
        }
    }

    /**
     * Hides the quality badge, then starts quality loading and episode loading as two separate
     * coroutines so neither waits on the other.
     */
    private fun loadEpisodesAndQuality(movieId: String) {
        val sectionEpisodes = findViewById<View>(R.id.layout_seasons)
        val rvEpisodes = findViewById<RecyclerView>(R.id.rv_episodes)
        val btnLoadMore = findViewById<View>(R.id.btn_load_more_episodes)
        val tvQuality = findViewById<TextView>(R.id.detail_quality_badge)
        // Hide quality badge for both movies and series
        (tvQuality.parent as? View)?.visibility = View.GONE
        
        scope.launch {
            // This loader runs in its own coroutine, so episode loading starts without waiting for
            // it.
            loadQualities(movieId)
        }
        scope.launch {
            // Calls the five-argument overload with the activity and the episode views; this
            // one-argument method only sets up and launches.
            loadEpisodesAndQuality(movieId, this@MovieDetailActivity, sectionEpisodes, rvEpisodes, btnLoadMore)
        }
    }

    /**
     * Position 0 is always the load-all row and episodes start at position 1, so the count is
     * eps.size + 1; an empty list still shows the load-all row.
     */
    internal fun createEpisodesAdapter(eps: List<JSONObject>, onLoadAll: (() -> Unit)? = null): RecyclerView.Adapter<RecyclerView.ViewHolder> {
        return object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = layoutInflater.inflate(R.layout.item_episode_card, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
                val llEp = holder.itemView.findViewById<View>(R.id.ll_episode_content)
                val llAll = holder.itemView.findViewById<View>(R.id.ll_all_content)
                
                if (pos == 0) {
                    llEp.visibility = View.GONE
                    llAll.visibility = View.VISIBLE
                    
                    holder.itemView.setOnClickListener {
                        // With a callback, a tap on the load-all row invokes it; without one, the
                        // row only reports that everything is already loaded.
                        if (onLoadAll != null) {
                            onLoadAll.invoke()
                            Toast.makeText(this@MovieDetailActivity, "Loading all episodes...", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@MovieDetailActivity, "All episodes loaded.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    llEp.visibility = View.VISIBLE
                    llAll.visibility = View.GONE
                    
                    // Positions are shifted past the load-all row: position 3 shows eps[2].
                    val idx = pos - 1
                    val epObj = eps[idx]
                    val tvEpNum = holder.itemView.findViewById<TextView>(R.id.tv_episode_num)
                    val tvEpTitle = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
                    
                    // An episode object without an "episode" key is shown and played as episode 1.
                    val ep = epObj.optInt("episode", 1)
                    val globalEpNum = epObj.optString("globalEpisode", "")
                    var rawTitle = epObj.optString("title")
                    // optString gives the text "null" for a JSON null, so that value and a blank
                    // title both become "Episode N".
                    if (rawTitle.isBlank() || rawTitle == "null") rawTitle = "Episode $ep"
                    
                    // Pads to two digits: 7 shows as "07", 12 as "12".
                    tvEpNum.text = String.format("%02d", ep)
                    tvEpTitle.text = rawTitle
                    
                    val progBar = holder.itemView.findViewById<ProgressBar?>(R.id.episode_progress)
                    val epMovieId = intent.getStringExtra("movie_id") ?: ""
                    // History rows for episodes use "<movie_id>_<episode>" as the key, so movie
                    // "abc" episode 3 is looked up as "abc_3".
                    val histId = "${epMovieId}_$ep"
                    val hist = watchHistory.find { it.movieId == histId }
                    // Requiring duration > 0 prevents division by zero; without a matching history
                    // row the bar is hidden so a recycled row does not keep an old value.
                    if (hist != null && hist.duration > 0 && progBar != null) {
                        progBar.visibility = View.VISIBLE
                        // Gives a percentage: progress 1200 of duration 4800 is 1200 * 100 / 4800
                        // = 25.
                        progBar.progress = ((hist.progress * 100) / hist.duration).toInt()
                    } else {
                        progBar?.visibility = View.GONE
                    }
                    
                    holder.itemView.setOnClickListener {
                        val i = Intent(this@MovieDetailActivity, PlayerActivity::class.java)
                        i.putExtra("movie_id", intent.getStringExtra("movie_id"))
                        i.putExtra("movie_title", intent.getStringExtra("movie_title"))
                        i.putExtra("movie_cover", intent.getStringExtra("movie_cover"))
                        i.putExtra("is_series", true)
                        i.putExtra("episode", ep)
                        // global_episode is added only when the episode object has a non-empty
                        // globalEpisode value.
                        if (globalEpNum.isNotEmpty()) {
                            i.putExtra("global_episode", globalEpNum)
                        }
                        startActivity(i)
                    }
                }
            }

            override fun getItemCount() = eps.size + 1
        }
    }

    /**
     * Bottom sheet with a custom message; the upgrade button sends users without a token to
     * AuthActivity with redirect_to_payment set, and signed-in users to SubscriptionActivity.
     */
    private fun showPremiumLockedDialog(userToken: String, message: String) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_premium_locked, null)
        dialog.setContentView(view)
        
        val tvMessage = view.findViewById<TextView>(R.id.tv_premium_dialog_message)
        tvMessage.text = message
        
        view.findViewById<View>(R.id.btn_premium_cancel).setOnClickListener {
            dialog.dismiss()
        }
        
        view.findViewById<View>(R.id.btn_premium_upgrade).setOnClickListener {
            dialog.dismiss()
            if (userToken.isEmpty()) {
                val intent = Intent(this, AuthActivity::class.java)
                intent.putExtra("redirect_to_payment", true)
                startActivity(intent)
            } else {
                val intent = Intent(this, SubscriptionActivity::class.java)
                startActivity(intent)
            }
        }
        
        // Set transparent background for the bottom sheet to show rounded corners
        val bottomSheetInternal = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        // The safe call skips the transparent background when the sheet container is not found;
        // otherwise the layout's own rounded corners show through.
        bottomSheetInternal?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        
        dialog.show()
    }

    /**
     * Movies get a single-choice quality list whose Start button calls startDownload for episode
     * 1; series are sent to showSeriesDownloadDialog.
     */
    internal fun showDownloadDialog(movieId: String, title: String, isSeries: Boolean) {
        if (!isSeries) {
            val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this)
            val sheetView = layoutInflater.inflate(R.layout.dialog_download_quality_mb, null)
            dialog.setContentView(sheetView)
            
            val btnClose = sheetView.findViewById<View>(R.id.btn_close)
            btnClose.setOnClickListener { dialog.dismiss() }
            
            val rvOptions = sheetView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_quality_options)
            rvOptions.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
            
            // The fallback ensures at least one row, "Auto Quality", whose value 0 is passed to
            // startDownload as the resolution.
            val qualities = if (availableQualities.isNotEmpty()) availableQualities else listOf(0)
            // A local shared by the row click listeners and the Start button, so the button
            // downloads whichever row was tapped last; it starts on the first quality.
            var selectedIndex = 0
            
            val adapter = object : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
                    val v = layoutInflater.inflate(R.layout.item_movie_option_mb, parent, false)
                    return object : androidx.recyclerview.widget.RecyclerView.ViewHolder(v) {}
                }

                override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
                    val q = qualities[position]
                    val tvName = holder.itemView.findViewById<TextView>(R.id.tv_option_name)
                    val tvSize = holder.itemView.findViewById<TextView>(R.id.tv_option_size)
                    val ivRadio = holder.itemView.findViewById<android.widget.ImageView>(R.id.iv_radio)
                    
                    // A value of 0 shows "Auto Quality"; any other value is shown with a suffix,
                    // so 720 becomes "720P".
                    tvName.text = if (q == 0) "Auto Quality" else "${q}P"
                    tvSize.text = title
                    
                    val isSelected = position == selectedIndex
                    ivRadio.setImageResource(if (isSelected) R.drawable.ic_radio_selected_mb else R.drawable.ic_radio_unselected_mb)
                    
                    holder.itemView.isSelected = isSelected
                    
                    holder.itemView.setOnClickListener {
                        // Only the previously selected row and the new one are rebound, which is
                        // enough to move the radio icon.
                        val oldIdx = selectedIndex
                        selectedIndex = position
                        notifyItemChanged(oldIdx)
                        notifyItemChanged(selectedIndex)
                    }
                }

                override fun getItemCount() = qualities.size
            }
            
            rvOptions.adapter = adapter
            
            val btnStart = sheetView.findViewById<android.widget.Button>(R.id.btn_start_download)
            btnStart.setOnClickListener {
                dialog.dismiss()
                // Captures the chosen resolution after the sheet is dismissed and starts a single
                // download with default popup and snackbar behaviour.
                if (qualities.isNotEmpty()) {
                    val selectedQuality = qualities[selectedIndex]
                    // Movies are always queued as episode 1 with an empty episode title.
                    startDownload(
                        movieId = movieId,
                        title = title,
                        episode = 1,
                        episodeTitle = "",
                        resolution = selectedQuality
                    )
                }
            }
            
            dialog.show()
        } else {
            showSeriesDownloadDialog(movieId, title)
        }
    }

    /**
     * Full-height sheet that combines one row of quality pills with a multi-select list of
     * allFetchedEpisodes; the batch button passes the selected episode numbers and the chosen
     * quality to downloadSelectedEpisodes.
     */
    private fun showSeriesDownloadDialog(movieId: String, title: String) {
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.dialog_download_episodes_mb, null)
        dialog.setContentView(sheetView)
        
        val bottomSheetInternal = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        if (bottomSheetInternal != null) {
            // Expanded state, skipCollapsed and a screen-height peek together make the sheet open
            // fully, and dragging it down dismisses it instead of stopping at a collapsed height.
            val behavior = com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheetInternal)
            behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            behavior.peekHeight = resources.displayMetrics.heightPixels
        }
        
        sheetView.findViewById<View>(R.id.btn_close).setOnClickListener { dialog.dismiss() }
        
        val uploaders = listOf("YIFY", "RARBG", "QxR", "Tigole", "PSA", "GalaxyRG", "Joy", "ETRG", "MeGusta", "Ghost")
        // The label is picked from the absolute id hash modulo the list size, so the same title
        // always shows the same name.
        val uploader = uploaders[Math.abs(movieId.hashCode()) % uploaders.size]
        sheetView.findViewById<TextView?>(R.id.tv_uploaded_by)?.text = " Uploaded by $uploader"

        val llQualityPills = sheetView.findViewById<LinearLayout>(R.id.ll_quality_pills)
        val qualities = if (availableQualities.isNotEmpty()) availableQualities else listOf(0)
        var selectedQualityIdx = 0

        // Each quality becomes a pill with zero width and weight 1, so the pills share the row
        // equally; every pill but the first gets an 8 dp start margin, which is 22 px at density
        // 2.75.
        qualities.forEachIndexed { idx, q ->
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f).apply {
                    if (idx > 0) {
                        marginStart = (8 * resources.displayMetrics.density).toInt()
                    }
                }
                text = if (q == 0) "Auto" else "${q}P"
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                textSize = 12f
                setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, (8 * resources.displayMetrics.density).toInt())
            }
            llQualityPills.addView(tv)
        }

        // Restyles every pill from selectedQualityIdx alone, so it must be called after each
        // change to that index.
        fun updateQualityPills() {
            for (i in 0 until llQualityPills.childCount) {
                val tv = llQualityPills.getChildAt(i) as TextView
                if (i == selectedQualityIdx) {
                    tv.setBackgroundResource(R.drawable.bg_pill_selected)
                    tv.setTextColor(android.graphics.Color.parseColor("#00E676"))
                } else {
                    tv.setBackgroundResource(R.drawable.bg_border_gray)
                    tv.setTextColor(android.graphics.Color.parseColor("#AAAAAA"))
                }
            }
        }
        updateQualityPills()
        // Each listener captures its own loop index, so tapping the third pill selects
        // qualities[2].
        for (i in 0 until llQualityPills.childCount) {
            llQualityPills.getChildAt(i).setOnClickListener {
                selectedQualityIdx = i
                updateQualityPills()
            }
        }

        val rvEpisodes = sheetView.findViewById<RecyclerView>(R.id.rv_episodes)
        rvEpisodes.layoutManager = LinearLayoutManager(this)
        // The selection holds episode numbers, not list positions, so it keeps meaning the same
        // episodes when rows are recycled.
        val selectedEpisodesSet = mutableSetOf<Int>()
        var isAllSelected = false
        
        val ivSelectAll = sheetView.findViewById<android.widget.ImageView>(R.id.iv_select_all)
        
        val adapter = object : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
                val v = layoutInflater.inflate(R.layout.item_movie_option_mb, parent, false)
                return object : androidx.recyclerview.widget.RecyclerView.ViewHolder(v) {}
            }

            override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
                val epObj = allFetchedEpisodes[position]
                val epNum = epObj.optInt("episode", position + 1)
                // Every "null" substring is removed and the result trimmed; a title of "null"
                // becomes empty and shows as "Episode N".
                val rawTitle = epObj.optString("title", "").replace("null", "").trim()
                val epTitle = if (rawTitle.isEmpty()) "Episode $epNum" else rawTitle
                
                // The season is always written as S01; episode 4 titled "Pilot" shows as "S01 -
                // E04 - Pilot".
                holder.itemView.findViewById<TextView>(R.id.tv_option_name).text = "S01 - E${String.format("%02d", epNum)} - $epTitle"
                holder.itemView.findViewById<TextView>(R.id.tv_option_size).text = "S01 - E${String.format("%02d", epNum)}"
                
                val isSelected = selectedEpisodesSet.contains(epNum)
                val ivRadio = holder.itemView.findViewById<android.widget.ImageView>(R.id.iv_radio)
                ivRadio.setImageResource(if (isSelected) R.drawable.ic_radio_selected_mb else R.drawable.ic_radio_unselected_mb)
                
                holder.itemView.isSelected = isSelected
                
                // Deselecting any episode turns Select All off; selecting one turns it on once the
                // set is as large as the episode list.
                holder.itemView.setOnClickListener {
                    if (selectedEpisodesSet.contains(epNum)) {
                        selectedEpisodesSet.remove(epNum)
                        isAllSelected = false
                        ivSelectAll.setImageResource(R.drawable.ic_radio_unselected_mb)
                    } else {
                        selectedEpisodesSet.add(epNum)
                        if (selectedEpisodesSet.size == allFetchedEpisodes.size) {
                            isAllSelected = true
                            ivSelectAll.setImageResource(R.drawable.ic_radio_selected_mb)
                        }
                    }
                    // Only the tapped row is rebound; the Select All icon is updated directly
                    // above.
                    notifyItemChanged(position)
                }
            }

            override fun getItemCount() = allFetchedEpisodes.size
        }
        rvEpisodes.adapter = adapter
        
        // Select All handler
        sheetView.findViewById<View>(R.id.iv_select_all).setOnClickListener {
            // Toggling fills the set with every episode number or empties it, then redraws every
            // row because any radio may have changed.
            isAllSelected = !isAllSelected
            ivSelectAll.setImageResource(if (isAllSelected) R.drawable.ic_radio_selected_mb else R.drawable.ic_radio_unselected_mb)
            if (isAllSelected) {
                allFetchedEpisodes.forEach { selectedEpisodesSet.add(it.optInt("episode")) }
            } else {
                selectedEpisodesSet.clear()
            }
            adapter.notifyDataSetChanged()
        }
        
        // Also make the Select All row clickable
        (sheetView.findViewById<View>(R.id.iv_select_all).parent as View).setOnClickListener {
            // Taps on the whole Select All row are sent through the icon's click handler, so both
            // paths share one piece of logic.
            sheetView.findViewById<View>(R.id.iv_select_all).performClick()
        }

        sheetView.findViewById<View>(R.id.btn_start_download_batch).setOnClickListener {
            // With nothing selected the sheet stays open and only a toast is shown.
            if (selectedEpisodesSet.isEmpty()) {
                Toast.makeText(this, "Select at least one episode", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The quality is read before the dismiss; the indefinite snackbar is handed to
            // downloadSelectedEpisodes along with the live selection set.
            val selectedQuality = qualities[selectedQualityIdx]
            
            dialog.dismiss()
            val snackbar = com.google.android.material.snackbar.Snackbar.make(findViewById(android.R.id.content), "Preparing downloads...", com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE)
            snackbar.show()
            scope.launch {
                downloadSelectedEpisodes(selectedEpisodesSet, movieId, title, selectedQuality, snackbar)
            }
        }
        
        dialog.show()
    }

    /**
     * Asks the system to exempt the app from battery optimisation only while it is not exempt yet;
     * if no activity can handle the request the exception is swallowed and the download goes on.
     */
    private fun requestBatteryOptimization() {
        val pm = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = android.net.Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } catch (e: Exception) {
                // Ignore if fails
            }
        }
    }

    /**
     * Returns the launched Job so callers can wait for or cancel it. The battery request runs
     * first; then the stream URL is resolved and queued. Batch callers can turn off the popup and
     * the snackbar.
     */
    internal fun startDownload(movieId: String, title: String, episode: Int, episodeTitle: String, resolution: Int, showPopup: Boolean = true, showSnackbar: Boolean = true, globalEpisode: String = ""): kotlinx.coroutines.Job {
        requestBatteryOptimization()
        
        var snackbar: com.google.android.material.snackbar.Snackbar? = null
        // With showSnackbar false no progress message appears, and the no-URL branch below shows
        // nothing either.
        if (showSnackbar) {
            snackbar = com.google.android.material.snackbar.Snackbar.make(
                findViewById(android.R.id.content), "Preparing download...", com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE
            )
            snackbar.show()
        }
        
        return scope.launch {
        
        
        
        var streamUrl = ""
        var quickPlayBody = ""
        var quickPlayUrl = ""

        try {
            val vjName = intent.getStringExtra("movie_vj")
            // Disambiguate: Check if the item is Ugandan based on data presence (not membership status)
            val isUgandan = !vjName.isNullOrEmpty() && vjName != "null"

            // Gated content must have a vj name that is neither empty nor the text "null"; it
            // resolves only through the proxy, while other titles try PicaStreamResolver first.
            if (isUgandan) {
                // ── Ugandan Stream Resolution via Proxy ──────────────────
                val queryEp = if (globalEpisode.isNotEmpty()) globalEpisode else episode.toString()
                // A non-empty globalEpisode replaces the episode number in the query; for example
                // subjectId=m1, episode 3, resolution 720 gives quick_play with
                // episode=3&resolution=720&app_version=2.
                quickPlayUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=quick_play&subjectId=$movieId&episode=$queryEp&resolution=$resolution&app_version=2"
                // The network call runs on the IO dispatcher and the result comes back as the raw
                // body string.
                quickPlayBody = withContext(Dispatchers.IO) { fetchUgandanQuickPlayBody(this@MovieDetailActivity, quickPlayUrl) }
                // A body that is not JSON throws here, and the catch below turns that into the
                // "Download failed" toast.
                val json = JSONObject(quickPlayBody)
                val data = json.optJSONObject("data")
                // Lookup order is data.streamUrl, data.url, top-level streamUrl, then top-level
                // url; the first non-empty one wins.
                streamUrl = data?.optString("streamUrl", "") ?: ""
                if (streamUrl.isEmpty()) streamUrl = data?.optString("url", "") ?: ""
                if (streamUrl.isEmpty()) streamUrl = json.optString("streamUrl", "")
                if (streamUrl.isEmpty()) streamUrl = json.optString("url", "")
            } else {
                // ── Hollywood Stream Resolution ──────────────────────────────
                streamUrl = PicaStreamResolver.resolveHollywoodUrl(movieId, episode, resolution)
                
                // When the resolver returns nothing, the proxy is asked for a resourceId, and that
                // id is resolved before any direct URL in the response is used.
                if (streamUrl.isEmpty()) {
                    // Fallback: ask the proxy for a resourceId and resolve that
                    quickPlayUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=quick_play&subjectId=$movieId&episode=$episode&resolution=$resolution&app_version=2"
                    quickPlayBody = withContext(Dispatchers.IO) { fetchHollywoodQuickPlayBody(this@MovieDetailActivity, quickPlayUrl) }
                    val json = JSONObject(quickPlayBody)
                    val data = json.optJSONObject("data")
                    val resourceId = data?.optString("resourceId", "") ?: ""
                    if (resourceId.isNotEmpty()) {
                        streamUrl = PicaStreamResolver.resolveUrlByResourceId(resourceId, movieId, episode)
                    }
                    if (streamUrl.isEmpty()) {
                        // The last resort is data.streamUrl, or data.url when streamUrl is
                        // missing.
                        streamUrl = data?.optString("streamUrl", data?.optString("url", "") ?: "") ?: ""
                    }
                }
            }

            if (streamUrl.isNotEmpty()) {
                var finalDownloadUrl = streamUrl
                // Pipe URLs get the download flag once: "...action=pipe&id=5" becomes
                // "...action=pipe&id=5&dl=1", and a URL that already has it is left alone.
                if (finalDownloadUrl.contains("action=pipe") && !finalDownloadUrl.contains("&dl=1")) {
                    finalDownloadUrl += "&dl=1"
                }

                val parentMovieId = intent.getStringExtra("movie_id") ?: ""
                val isSeriesFromIntent = intent.getBooleanExtra("movie_series", false)
                val vjName = intent.getStringExtra("movie_vj") ?: ""

                var baseTitle = title
                // The vj name is appended unless the title already contains it; a leading "vj" and
                // its spaces are rewritten, so title "Avatar" with vj "vj alpha" becomes "Avatar -
                // VJ alpha".
                if (vjName.isNotBlank() && vjName != "null" && !baseTitle.contains(vjName, ignoreCase = true)) {
                    val formattedVj = vjName.replace(Regex("(?i)^vj\\s*"), "VJ ")
                    baseTitle = "$baseTitle - $formattedVj"
                }

                // Everything except letters, digits, dots and hyphens becomes an underscore, so
                // "Avatar - VJ alpha" becomes "Avatar_-_VJ_alpha".
                val safeTitle = baseTitle.replace(Regex("[^a-zA-Z0-9.\\-]"), "_")
                // Series files carry the episode number, as in "Avatar_-_VJ_alpha_E3.mp4"; movies
                // use the bare safe title.
                val filename = if (isSeriesFromIntent) "${safeTitle}_E${episode}.mp4" else "$safeTitle.mp4"
                val episodeTitleToSet = if (isSeriesFromIntent) episodeTitle else ""

                // The series id and series title come from the intent, while movieId and the
                // display title come from the parameters.
                DownloadManagerApp.enqueueDownload(
                    applicationContext,
                    movieId = movieId,
                    title = baseTitle,
                    coverUrl = intent.getStringExtra("movie_cover") ?: "",
                    isSeries = isSeriesFromIntent,
                    seriesId = parentMovieId,
                    seriesTitle = intent.getStringExtra("movie_title") ?: title,
                    episodeName = episodeTitleToSet,
                    url = finalDownloadUrl,
                    filePath = filename
                )
                
                // The snackbar is dismissed only after the download is enqueued; the popup reports
                // one file.
                withContext(Dispatchers.Main) {
                    snackbar?.dismiss()
                    if (showPopup) {
                        showDownloadStartedPopup(1)
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    // With no URL found, the existing indefinite snackbar is reused to show the
                    // failure text.
                    snackbar?.let { sb ->
                        sb.setText("Unable to start download")
                        sb.show()
                    }
                }

            }
        } catch (e: Exception) {
            // Any exception, including a network error or bad JSON, ends with a toast and removes
            // the progress snackbar.
            withContext(Dispatchers.Main) {
                Toast.makeText(this@MovieDetailActivity, "Download failed", Toast.LENGTH_SHORT).show()
                snackbar?.dismiss()
            }
        }
    }
    }

    /**
     * Bottom sheet confirming how many files were queued, with buttons to close it, open the
     * downloads tab or start playback.
     */
    internal fun showDownloadStartedPopup(count: Int = 1) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_download_started, null)
        dialog.setContentView(view)
        
        val tvTitle = view.findViewById<TextView?>(R.id.tv_download_started_title)
        tvTitle?.text = "Downloading $count file(s)"
        
        view.findViewById<View>(R.id.btn_close_popup).setOnClickListener {
            dialog.dismiss()
        }
        
        view.findViewById<View>(R.id.btn_view_downloads).setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("OPEN_TAB", "downloads")
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and hands it
            // this intent instead of stacking a new one; this screen then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()
        }
        
        view.findViewById<View>(R.id.btn_watch_now).setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, PlayerActivity::class.java).apply {
                putExtra("movie_id", this@MovieDetailActivity.intent.getStringExtra("movie_id"))
                putExtra("movie_title", this@MovieDetailActivity.intent.getStringExtra("movie_title"))
                putExtra("is_series", this@MovieDetailActivity.intent.getBooleanExtra("movie_series", false))
                // The gated flag here uses only the emptiness check on movie_vj, as the play
                // button does.
                putExtra("is_ugandan", !this@MovieDetailActivity.intent.getStringExtra("movie_vj").isNullOrEmpty())
            }
            startActivity(intent)
        }
        
        dialog.show()
    }

    /**
     * Launches the four-argument loadCast overload, which takes the same values in a different
     * order, inside the activity scope.
     */
    private fun loadCast(movieId: String, detailCastTitle: TextView, rvCast: RecyclerView, castAdapter: CastAdapter) {
        scope.launch {
            loadCast(movieId, castAdapter, detailCastTitle, rvCast)
        }
    }

    /**
     * Related items open another instance of this screen, passing the same extras that onCreate
     * reads, so each related title gets a full detail page.
     */
    private fun loadRelatedMovies(currentMovieId: String, vjName: String, genre: String) {
        val relatedTitle = findViewById<TextView>(R.id.detail_related_title)
        val rvRelated = findViewById<RecyclerView>(R.id.rv_related)
        val relatedAdapter = MovieAdapter { movie ->
            val relIntent = Intent(this, MovieDetailActivity::class.java).apply {
                putExtra("movie_id", movie.id)
                putExtra("movie_title", movie.title)
                putExtra("movie_cover", movie.coverUrl)
                putExtra("movie_desc", movie.description)
                putExtra("movie_year", movie.year)
                putExtra("movie_rating", movie.rating)
                putExtra("movie_vj", movie.vjName)
                putExtra("movie_genre", movie.genre)
                putExtra("movie_premium", movie.isPremium)
                putExtra("movie_series", movie.isSeries)
            }
            startActivity(relIntent)
        }
        rvRelated.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvRelated.adapter = relatedAdapter
        
        scope.launch {
            // The adapter and views are set up first so the background loader only has to fill the
            // list.
            loadRelatedMovies(vjName, relatedTitle, genre, currentMovieId, relatedAdapter, rvRelated)
        }
    }

    /**
     * Turns a JSON array into Movie objects, skipping entries that are not objects and trying
     * alternate key names for most fields.
     */
    internal fun parseMovieList(arr: org.json.JSONArray): List<Movie> {
        val list = mutableListOf<Movie>()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            // Cover priority is cover.url, then cover_url, then a plain cover string.
            val cover = m.optJSONObject("cover")?.optString("url", "") ?: m.optString("cover_url", m.optString("cover", ""))
            // Absolute URLs are kept, blanks stay empty, and relative paths are joined to the base
            // URL, so "uploads/a.jpg" becomes "<base>/uploads/a.jpg".
            val fullCover = when {
                cover.isBlank() -> ""
                cover.startsWith("http") -> cover
                else -> "${SecurityUtils.getBaseUrl()}/$cover".replace("streamhub.example//", "streamhub.example/")
            }
            val dateStr = m.optString("releaseDate", m.optString("release_date", ""))
            // The year is the first four characters of the release date, so "2021-05-04" gives
            // "2021"; shorter dates fall back to the year field.
            val yearStr = if (dateStr.length >= 4) dateStr.substring(0, 4) else m.optString("year", "")

            val isFreeInt = m.optInt("is_free", 0)
            val statusStr = m.optString("status", "")
            // An entry counts as free when is_free is 1 or status is "free".
            val isMovieFree = isFreeInt == 1 || statusStr == "free"

            // Parse cast
            val castList = mutableListOf<com.rensavan.app.CastMember>()
            // The cast comes from staffList or, failing that, cast; members without a name are
            // skipped, and the avatar tries cover_url, avatar, then image.
            val staffArr = m.optJSONArray("staffList") ?: m.optJSONArray("cast")
            if (staffArr != null) {
                for (j in 0 until staffArr.length()) {
                    val staff = staffArr.optJSONObject(j)
                    if (staff != null) {
                        val staffName = staff.optString("name", "")
                        if (staffName.isNotEmpty()) {
                            val avatar = staff.optString("cover_url", staff.optString("avatar", staff.optString("image", "")))
                            castList.add(com.rensavan.app.CastMember(staffName, avatar))
                        }
                    }
                }
            }

            // subjectId falls back to id for both id and subjectId, and an entry is a series when
            // series_status is positive or type is "series".
            list.add(
                Movie(
                    id = m.optString("subjectId", m.optString("id", "")),
                    title = m.optString("title", ""),
                    coverUrl = fullCover,
                    description = m.optString("introduction", m.optString("description", "")),
                    year = yearStr,
                    rating = m.optString("imdbRatingValue", m.optString("score", "")),
                    isPremium = m.optInt("is_premium", 0) == 1,
                    isFree = isMovieFree,
                    isNew = m.optInt("is_new", 0) == 1,
                    vjName = m.optString("vj_name", ""),
                    streamUrl = m.optString("video_url", ""),
                    subjectId = m.optString("subjectId", m.optString("id", "")),
                    genre = m.optString("genre", ""),
                    cast = castList,
                    isSeries = m.optInt("series_status", 0) > 0 || m.optString("type", "") == "series"
                )
            )
        }
        return list
    }

    /**
     * Without a stored token no request is made and the button keeps its layout state.
     */
    private fun checkListStatus(movieId: String, btn: View) {
        val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val userToken = prefs.getString("user_token", "") ?: ""
        if (userToken.isEmpty()) return
        scope.launch {
            fetchListStatus(userToken, movieId, btn)
        }
    }

    /**
     * A guest gets a toast and nothing is sent; signed-in users have the list toggled in the
     * background with the button passed along.
     */
    private fun toggleList(movieId: String, title: String, coverUrl: String, vjName: String, isSeries: Boolean, btn: View) {
        val userToken = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            .getString("user_token", "") ?: ""
        if (userToken.isEmpty()) { Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show(); return }
        scope.launch {
            toggleMyList(this@MovieDetailActivity, movieId, title, coverUrl, isSeries, vjName, userToken, btn)
        }
    }

    /**
     * Safe calls make these no-ops until a trailer player has been created.
     */
    override fun onPause() { super.onPause(); trailerPlayer?.pause() }
    override fun onResume() { super.onResume(); trailerPlayer?.play() }

    /**
     * The player is released and nulled, then the scope is cancelled so unfinished loaders stop.
     */
    override fun onDestroy() {
        super.onDestroy()
        trailerPlayer?.release()
        trailerPlayer = null
        scope.cancel()
    }

    private fun loadTrailer(movieId: String) {
        scope.launch {
            loadTrailerUrl(movieId)
        }
    }

    /**
     * Builds a looping, muted ExoPlayer for the trailer; when playback first reaches READY the
     * view fades in over 1.2 s and the poster is removed, and the mute button toggles the volume
     * between 0 and 1.
     */
    internal fun initTrailerPlayer(trailerUrl: String) {
        val trailerPlayerView = findViewById<PlayerView>(R.id.detail_trailer_player)
        val btnMute = findViewById<ImageButton>(R.id.btn_trailer_mute)
        val poster = findViewById<ImageView>(R.id.detail_poster)

        trailerPlayer = ExoPlayer.Builder(this).build().apply {
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f
            setMediaItem(MediaItem.fromUri(trailerUrl))
            prepare()
            play()
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY) {
                        // Smooth transition: show video, hide poster
                        trailerPlayerView.visibility = View.VISIBLE
                        trailerPlayerView.alpha = 0f
                        trailerPlayerView.animate().alpha(1f).setDuration(1200).start()
                        poster.visibility = View.GONE
                    }
                }
            })
        }

        trailerPlayerView.player = trailerPlayer
        // Fill mode plus a 1.35 scale enlarges the video past the view's bounds so its edges are
        // cropped.
        trailerPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        trailerPlayerView.scaleX = 1.35f
        trailerPlayerView.scaleY = 1.35f

        btnMute.setOnClickListener {
            isTrailerMuted = !isTrailerMuted
            trailerPlayer?.volume = if (isTrailerMuted) 0f else 1f
            btnMute.setImageResource(
                if (isTrailerMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
            )
        }
    }

    /**
     * Feedback sheet with the subject prefilled; sending needs a non-empty subject and a trimmed
     * message of at least 10 characters.
     */
    private fun showFeedbackDialog(movieTitle: String, movieId: String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_feedback, null)
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        dialog.setContentView(dialogView)

        // Set background transparent to show rounded corners properly
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }

        val etSubject = dialogView.findViewById<EditText>(R.id.et_dialog_subject)
        etSubject.setText("Problem with: $movieTitle")

        dialogView.findViewById<View>(R.id.btn_dialog_send).setOnClickListener {
            val subject = etSubject.text.toString().trim()
            val message = dialogView.findViewById<EditText>(R.id.et_dialog_message).text.toString().trim()

            if (subject.isEmpty()) {
                Toast.makeText(this, "Please enter a subject", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (message.length < 10) {
                Toast.makeText(this, "Please describe the problem in more detail", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            // Blank stored values fall back to placeholder e-mail and name strings, so the request
            // always has both.
            val userEmail = prefs.getString("user_email", "")?.takeIf { it.isNotBlank() } ?: "unknown@feedback.example"
            val userName = prefs.getString("user_name", "")?.takeIf { it.isNotBlank() } ?: "Android User"
            
            val deviceModel = android.os.Build.MODEL
            val deviceManuf = android.os.Build.MANUFACTURER
            val androidVer = android.os.Build.VERSION.RELEASE
            // Built from manufacturer, model and release string, in the form "<maker> <model>
            // (Android <release>)".
            val deviceInfo = "$deviceManuf $deviceModel (Android $androidVer)"

            val btnSend = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.btn_dialog_send)
            // The button is disabled and relabelled before sending so it cannot be tapped twice;
            // the dialog and button go to sendFeedback, which runs on the IO dispatcher.
            btnSend.isEnabled = false
            btnSend.text = "Sending..."

            lifecycleScope.launch(Dispatchers.IO) {
                sendFeedback(this@MovieDetailActivity, userEmail, subject, message, movieTitle, movieId, userName, deviceInfo, dialog, btnSend)
            }
        }

        dialog.show()
    }

}
