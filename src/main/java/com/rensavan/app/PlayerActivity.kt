/*
 * Plays a movie or a series episode full screen with a Media3 ExoPlayer, taking its source from a
 * "local_uri" extra, a downloaded file, or a stream URL resolved through a backend proxy and
 * PicaStreamResolver. onCreate reads the intent, turns away isUgandan titles without an active
 * subscription, wires the controls, loads a saved resume position from the history database on the
 * IO dispatcher, and then calls loadStream on the main thread. loadStream picks the source and
 * hands the URL and subtitle JSON to initPlayer, which builds the player once and reuses it for
 * every later item. The episode, quality and subtitle side panels change shared fields such as
 * currentEpisode, currentResolution, localFilePath and savedPlaybackPosition, then call loadStream
 * again. Watch progress is written to the database on pause and on destroy.
 */
package com.rensavan.app

import android.app.PictureInPictureParams
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.PicaStreamResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder

/**
 * Lifecycle owner of the player, its network client and its coroutine scope; every view lookup
 * assumes the activity_player layout.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Created lazily by initPlayer on its first call, then reused for every later stream;
     * onDestroy releases it and sets it back to null.
     */
    internal var player: ExoPlayer? = null
    /**
     * Derived from the shared NetworkModule client, with IPv4 DNS and an interceptor added; every
     * proxy call in this activity goes through it.
     */
    internal val client = NetworkModule.client.newBuilder()
        .dns(HttpClientProvider.ipv4Dns)
        .addInterceptor { chain ->
            val request = chain.request()
            // Preferences are read on each request, so a change to the stored email shows up on
            // the next call without rebuilding the client.
            val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            val userEmail = prefs.getString("user_email", "") ?: ""
            val newRequestBuilder = request.newBuilder()
            // With no stored email the request goes out unchanged, without the header.
            if (userEmail.isNotEmpty()) {
                newRequestBuilder.header("X-User-Email", userEmail)
            }
            chain.proceed(newRequestBuilder.build())
        }
        .build()
    /**
     * Main-thread scope; SupervisorJob keeps one failing child from cancelling its siblings, and
     * onDestroy cancels the whole scope, pending hide timers included.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var movieId: String = ""
    var movieTitle: String = ""
    /**
     * Starts from the "episode" extra, default 1; the next-episode button and the episode panel
     * change it before calling loadStream.
     */
    var currentEpisode: Int = 1
    /**
     * 0 stands for the "Auto / Default" row of the quality panel; the value is passed to the
     * resolver and to the quick_play request.
     */
    var currentResolution: Int = 0
    private var isSeries = false
    private var isUgandan = false
    /**
     * When not empty, it takes the place of currentEpisode in the play token for isUgandan titles.
     */
    private var globalEpisode: String = ""
    /**
     * Refilled from server responses; a size of 0 or 1 makes loadStream and the quality panel ask
     * fetchTrueResolutions for more.
     */
    private var availableResolutions: List<Int> = emptyList()
    /**
     * Path relative to the app's external Movies directory; null means the episode is streamed.
     */
    internal var localFilePath: String? = null

    private var hideUnlockJob: Job? = null

    /**
     * localPath is set only for entries built from downloaded episodes, so tapping one of those
     * plays the file instead of a stream.
     */
    data class EpisodeItem(
        val number: Int,
        val season: Int,
        val title: String,
        val localPath: String? = null
    )

    /**
     * Shows the unlock button for 3 seconds. Cancelling the previous timer restarts the countdown,
     * so the button hides 3 seconds after the last tap.
     */
    private fun showUnlockButtonTemporarily() {
        val unlockBtn = findViewById<View>(R.id.btn_unlock) ?: return
        unlockBtn.visibility = View.VISIBLE

        hideUnlockJob?.cancel()
        hideUnlockJob = scope.launch {
            delay(3000L)
            unlockBtn.visibility = View.GONE
        }
    }

    /**
     * Holds the last resolved stream URL; every successful resolution branch in loadStream writes
     * it.
     */
    private var currentStreamUrl: String = ""
    /**
     * Episode number to resourceId, filled once by loadStream. Numbers are not per season, so a
     * later season's entry overwrites an earlier one: season 1 episode 1 and season 2 episode 1
     * keep season 2's resourceId.
     */
    private val episodeResourceMap = mutableMapOf<Int, String>()
    /**
     * Milliseconds. Set to 0 when the episode changes and to the current position when the quality
     * changes, so initPlayer either starts over or seeks back to the same point.
     */
    internal var savedPlaybackPosition: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keeps the screen on during playback; the sticky immersive flags hide the system bars
        // again after the user swipes them in.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        setContentView(R.layout.activity_player)

        movieId = intent.getStringExtra("movie_id") ?: ""
        // Prefers a non-empty "movie_title", then "title", then an empty string.
        movieTitle = intent.getStringExtra("movie_title")?.takeIf { it.isNotEmpty() } ?: intent.getStringExtra("title") ?: ""
        currentEpisode = intent.getIntExtra("episode", 1)
        globalEpisode = intent.getStringExtra("global_episode") ?: ""
        isSeries = intent.getBooleanExtra("is_series", false)
        isUgandan = intent.getBooleanExtra("is_ugandan", false)
        // An id starting with "ug_" marks the title as isUgandan even when the extra is false.
        val isUgandanPrefix = movieId.startsWith("ug_")
        if (isUgandanPrefix) isUgandan = true
        localFilePath = intent.getStringExtra("local_file_path")

        val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val subStatus = prefs.getString("subscription_status", "inactive")

        // A missing status defaults to "inactive" and is denied. finish() plus return stops setup
        // before any view wiring or loading.
        if (isUgandan && subStatus != "active") {
            Toast.makeText(this, "Subscription expired or unavailable. Access Denied.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val playerView = findViewById<PlayerView>(R.id.exo_player_view)
        // Wiring is deferred to the view's message queue. Every lookup inside uses a safe call, so
        // a control absent from the layout is simply skipped.
        playerView.post {
            findViewById<TextView>(R.id.player_title_text)?.text = movieTitle
            findViewById<View>(R.id.player_back_btn)?.setOnClickListener { finish() }
            val progress = findViewById<DefaultTimeBar>(R.id.exo_progress)
            // One key press on the time bar moves 10 seconds, the same step as the player's own
            // seek increments.
            progress?.setKeyTimeIncrement(10000L)
            val btnMute = findViewById<ImageButton>(R.id.player_mute_btn)
            btnMute?.setOnClickListener {
                player?.let { p ->
                    if (p.volume > 0f) {
                        p.volume = 0f
                        btnMute.setImageResource(R.drawable.ic_volume_off)
                    } else {
                        p.volume = 1f
                        btnMute.setImageResource(R.drawable.ic_volume_up)
                    }
                }
            }

            val btnLock = findViewById<View>(R.id.player_lock_btn)
            val btnEpisodes = findViewById<View>(R.id.player_episodes_btn)
            val btnSubtitles = findViewById<View>(R.id.player_subtitles_btn)
            val btnNext = findViewById<View>(R.id.player_next_ep_btn)

            // Movies lose the episode and next buttons entirely; their click listeners are only
            // set for series.
            if (!isSeries) {
                btnEpisodes?.visibility = View.GONE
                btnNext?.visibility = View.GONE
            } else {
                btnEpisodes?.setOnClickListener { showEpisodesBottomSheet() }
                btnNext?.setOnClickListener {
                    // loadStream resolves whatever number results, through the episode map or the
                    // quick_play fallback.
                    currentEpisode++
                    // The next episode streams; the local file was this episode's only.
                    localFilePath = null
                    // A new episode starts from the beginning instead of reusing the previous
                    // episode's resume point.
                    savedPlaybackPosition = 0L
                    loadStream()
                }
            }

            val btnQuality = findViewById<View>(R.id.player_quality_btn)
            btnQuality?.setOnClickListener { showQualityBottomSheet() }

            // Focus feedback for remote or D-pad navigation. Every focused view scales to 1.15. A
            // TextView also turns its text and icon tint black, and an ImageButton gets a
            // translucent white oval with a cyan stroke. Losing focus undoes each change.
            val focusScaleListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.15f).scaleY(1.15f).setDuration(150).start()
                    if (v is TextView) {
                        v.setTextColor(Color.BLACK)
                        v.compoundDrawableTintList = ColorStateList.valueOf(Color.BLACK)
                    } else if (v is ImageButton) {
                        v.background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.parseColor("#99FFFFFF"))
                            setStroke(4, Color.parseColor("#00FFFF"))
                        }
                    }
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    if (v is TextView) {
                        v.setTextColor(Color.WHITE)
                        v.compoundDrawableTintList = ColorStateList.valueOf(Color.WHITE)
                    } else if (v is ImageButton) {
                        v.background = null
                    }
                }
            }

            // The time bar only stretches vertically, doubling its height, and gets a glow
            // background while it has focus.
            val seekerFocusListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleY(2.0f).setDuration(150).start()
                    v.setBackgroundResource(R.drawable.bg_ambient_glow)
                } else {
                    v.animate().scaleY(1.0f).setDuration(150).start()
                    v.background = null
                }
            }

            btnEpisodes?.onFocusChangeListener = focusScaleListener
            btnQuality?.onFocusChangeListener = focusScaleListener
            btnSubtitles?.onFocusChangeListener = focusScaleListener
            btnLock?.onFocusChangeListener = focusScaleListener
            btnNext?.onFocusChangeListener = focusScaleListener
            findViewById<View>(R.id.exo_progress)?.onFocusChangeListener = seekerFocusListener
            findViewById<View>(R.id.exo_play_pause)?.onFocusChangeListener = focusScaleListener
            findViewById<View>(R.id.exo_rew)?.onFocusChangeListener = focusScaleListener
            findViewById<View>(R.id.exo_ffwd)?.onFocusChangeListener = focusScaleListener
            findViewById<View>(R.id.player_back_btn)?.onFocusChangeListener = focusScaleListener

            btnSubtitles?.setOnClickListener { showSubtitleSidePanel() }

            // Locking turns off the controller so touches no longer bring up controls; the
            // full-screen overlay then takes taps instead.
            btnLock?.setOnClickListener {
                playerView.useController = false
                findViewById<View>(R.id.lock_overlay)?.visibility = View.VISIBLE
                showUnlockButtonTemporarily()
            }
        }

        val lockOverlay = findViewById<View>(R.id.lock_overlay)
        // Any tap on the lock overlay brings the unlock button back for another 3 seconds.
        lockOverlay?.setOnClickListener {
            showUnlockButtonTemporarily()
        }
        
        val btnUnlock = findViewById<View>(R.id.btn_unlock)
        // The hide timer is cancelled first so it can't hide the button later, and the controller
        // is enabled and shown right away.
        btnUnlock?.setOnClickListener {
            hideUnlockJob?.cancel()
            lockOverlay?.visibility = View.GONE
            findViewById<PlayerView>(R.id.exo_player_view)?.useController = true
            findViewById<PlayerView>(R.id.exo_player_view)?.showController()
        }

        val sidePanel = findViewById<View>(R.id.player_side_panel)
        // This empty listener consumes taps on the panel so they don't reach the player view
        // beneath it.
        sidePanel?.setOnClickListener { /* block clicks */ }
        findViewById<View>(R.id.side_panel_close)?.setOnClickListener {
            hideSidePanel()
        }

        // The same key format that saveWatchHistory writes, e.g. movie "abc" episode 3 gives
        // "abc_3", so each episode resumes on its own.
        val resumeFromDbId = if (isSeries) "${movieId}_$currentEpisode" else movieId
        // A failed lookup is swallowed and playback starts at 0; loadStream runs on the main
        // thread in both cases. The profile string keeps kids and adult histories apart.
        scope.launch(Dispatchers.IO) {
            try {
                val db = AppDatabase.getDatabase(this@PlayerActivity)
                val profileStr = if (UserProfileManager.isTvKidsProfile(this@PlayerActivity)) "kids" else "adult"
                val historyEntity = db.appDao().getHistorySync(resumeFromDbId, profileStr)
                // A missing row or a progress of 0 leaves the position at 0.
                if (historyEntity != null && historyEntity.progress > 0) {
                    savedPlaybackPosition = historyEntity.progress
                }
            } catch (e: Exception) {}
            withContext(Dispatchers.Main) {
                loadStream()
            }
        }
    }

    /**
     * Shows the spinner and then picks a source in this order: the "local_uri" extra, then
     * localFilePath, then a network resolution in a coroutine. Every successful path ends in
     * initPlayer, and every failure ends in showError.
     */
    fun loadStream() {
        findViewById<View>(R.id.player_loading).visibility = View.VISIBLE
        findViewById<View>(R.id.player_error).visibility = View.GONE
        
        val displayTitle = if (isSeries) "$movieTitle - Episode $currentEpisode" else movieTitle
        findViewById<TextView>(R.id.player_title_text)?.text = displayTitle
        
        // Stops the old item so it doesn't keep playing while the new URL resolves; the player
        // object itself is reused.
        player?.stop()

        // The extra is read on every call, so while it is set it wins over localFilePath and over
        // any episode change.
        val localUri = intent.getStringExtra("local_uri")
        if (localUri != null) {
            initPlayer(localUri, null)
            findViewById<View>(R.id.player_loading).visibility = View.GONE
            findViewById<View>(R.id.player_quality_btn)?.visibility = View.GONE
            findViewById<View>(R.id.player_episodes_btn)?.visibility = View.GONE
            findViewById<View>(R.id.btn_download)?.visibility = View.GONE
            return
        }

        if (localFilePath != null) {
            // Resolved against the external Movies directory, e.g. "show/ep1.mp4" becomes a file
            // inside Movies/show; File.toURI then gives the file: URI that ExoPlayer plays.
            val file = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), localFilePath!!)
            val uriStr = file.toURI().toString()
            initPlayer(uriStr, null)
            findViewById<View>(R.id.player_loading).visibility = View.GONE
            findViewById<View>(R.id.player_quality_btn)?.visibility = View.GONE
            findViewById<View>(R.id.player_episodes_btn)?.visibility = View.GONE
            return
        }

        // Runs on Main, with each blocking network call moved to IO. Any exception thrown inside
        // ends in the catch below.
        scope.launch {
            try {
                var streamUrl = ""
                var subtitlesArray: JSONArray? = null
                
                // Asks for a fuller resolution list when at most one is known; later branches may
                // still replace the list with their own response.
                if (availableResolutions.size <= 1 && movieId.isNotEmpty()) {
                    fetchTrueResolutions()
                }

                if (isUgandan) {
                    // globalEpisode, when present, wins over the numeric episode.
                    val episodeStr = if (globalEpisode.isNotEmpty()) globalEpisode else currentEpisode.toString()
                    // replace removes every "ug_" in the id, not only the leading one.
                    val cleanMovieId = movieId.replace("ug_", "")
                    // Play requests carry the movie and episode as a Base64 JSON token
                    val tokenPayload = JSONObject().apply {
                        put("m", cleanMovieId)
                        put("e", episodeStr)
                    }
                    // The payload is UTF-8 JSON, Base64-encoded without line breaks, after a fixed
                    // prefix; e.g. id "ug_42" with episode 3 encodes {"m":"42","e":"3"}.
                    val tokenBytes = tokenPayload.toString().toByteArray(Charsets.UTF_8)
                    val tokenString = "muno___" + Base64.encodeToString(tokenBytes, Base64.NO_WRAP)
                    
                    val proxyUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=play&token=$tokenString&app_version=2"
                    // A null body becomes "{}", which has no "code"; optInt then returns 1, and
                    // the error branch shows "{}" itself as the message.
                    val ugandanResponse = withContext(Dispatchers.IO) {
                        client.newCall(Request.Builder().url(proxyUrl).build()).execute().body?.string() ?: "{}"
                    }
                    val ugandanJson = JSONObject(ugandanResponse)
                    
                    // Only code 0 counts as success.
                    if (ugandanJson.optInt("code", 1) == 0) {
                        val dataObj = ugandanJson.optJSONObject("data")
                        // optString returns its fallback when the key is missing, so "streamUrl"
                        // is tried first, then "url", then an empty string.
                        streamUrl = dataObj?.optString("streamUrl", dataObj.optString("url", "")) ?: ""
                        currentStreamUrl = streamUrl
                        
                        // Replaces the list outright: a missing "resolution" adds 0, and no
                        // "qualities" array leaves the list empty.
                        availableResolutions = mutableListOf<Int>().apply {
                            val qs = dataObj?.optJSONArray("qualities")
                            if (qs != null) {
                                for (i in 0 until qs.length()) {
                                    val qObj = qs.optJSONObject(i)
                                    if (qObj != null) {
                                        add(qObj.optInt("resolution"))
                                    }
                                }
                            }
                        }
                    } else {
                        // Tries "msg", then "message", and falls back to the whole response text.
                        val errMessage = ugandanJson.optString("msg", ugandanJson.optString("message", ""))
                        withContext(Dispatchers.Main) {
                            showError(errMessage.ifEmpty { ugandanJson.toString() })
                        }
                        // Ends the coroutine so initPlayer is never reached; showError has already
                        // hidden the spinner.
                        return@launch
                    }
                } else {
                    var resourceId: String? = null

                    // Movies ask the resolver first. A null result, an empty URL or a URL
                    // containing ".cms" leaves streamUrl empty, which sends the code to the
                    // quick_play fallback.
                    if (!isSeries) {
                        val hollywoodDetails = PicaStreamResolver.resolveHollywoodDetails(
                            movieId,
                            currentEpisode,
                            currentResolution
                        )
                        if (hollywoodDetails != null && hollywoodDetails.streamUrl.isNotEmpty() && !hollywoodDetails.streamUrl.contains(".cms")) {
                            streamUrl = hollywoodDetails.streamUrl
                            currentStreamUrl = streamUrl
                            subtitlesArray = hollywoodDetails.subtitles
                            
                            // A null resolution array from the resolver leaves the list empty.
                            availableResolutions = mutableListOf<Int>().apply {
                                hollywoodDetails.availableResolutions?.let { array ->
                                    for (i in 0 until array.length()) {
                                        add(array.optInt(i))
                                    }
                                }
                            }
                        }
                    } else {
                        // The map is fetched only while it is empty; after a failure it stays
                        // empty, so the next loadStream tries again.
                        if (episodeResourceMap.isEmpty() && movieId.isNotEmpty()) {
                            try {
                                val epsUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=episodes&subjectId=$movieId"
                                val epsResponse = withContext(Dispatchers.IO) {
                                    client.newCall(Request.Builder().url(epsUrl).build()).execute().body?.string() ?: "{}"
                                }
                                val epsJson = JSONObject(epsResponse)
                                if (epsJson.optInt("code", 1) == 0) {
                                    val dataObj = epsJson.optJSONObject("data")
                                    // "list" is preferred over "seasons" when both are present.
                                    val listArray = dataObj?.optJSONArray("list") ?: dataObj?.optJSONArray("seasons")
                                    if (listArray != null) {
                                        for (i in 0 until listArray.length()) {
                                            val seasonObj = listArray.optJSONObject(i) ?: continue
                                            // Two shapes are accepted: season objects holding an
                                            // "episodes" array, or flat episode objects. A missing
                                            // or non-numeric "episode" falls back to position + 1,
                                            // e.g. the third entry with "episode":"x" becomes 3.
                                            val eps = seasonObj.optJSONArray("episodes")
                                            if (eps != null) {
                                                for (j in 0 until eps.length()) {
                                                    val obj = eps.optJSONObject(j) ?: continue
                                                    val epNum = obj.optString("episode", (j + 1).toString()).toIntOrNull() ?: (j + 1)
                                                    val rId = obj.optString("resourceId", "")
                                                    // Entries without a resourceId are left out, so
                                                    // their episodes go through quick_play.
                                                    if (rId.isNotEmpty()) {
                                                        episodeResourceMap[epNum] = rId
                                                    }
                                                }
                                            } else {
                                                val epNum = seasonObj.optString("episode", (i + 1).toString()).toIntOrNull() ?: (i + 1)
                                                val rId = seasonObj.optString("resourceId", "")
                                                if (rId.isNotEmpty()) {
                                                    episodeResourceMap[epNum] = rId
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("PlayerActivity", "Failed to fetch episodes map", e)
                            }
                        }
                        
                        // With no entry for the episode, resourceId stays null and quick_play
                        // receives an empty resourceId.
                        resourceId = episodeResourceMap[currentEpisode]
                        if (!resourceId.isNullOrEmpty()) {
                            val resolvedUrl = PicaStreamResolver.resolveUrlByResourceId(
                                resourceId,
                                movieId,
                                currentEpisode
                            )
                            if (resolvedUrl.isNotEmpty() && !resolvedUrl.contains(".cms")) {
                                streamUrl = resolvedUrl
                                currentStreamUrl = streamUrl
                                // URLs resolved by resourceId come without subtitles here;
                                // quick_play can still add them if this URL is rejected.
                                subtitlesArray = null
                            }
                        }
                    }

                    // Common fallback for movies and series whenever the earlier steps produced no
                    // URL.
                    if (streamUrl.isEmpty()) {
                        val quickPlayUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=quick_play&subjectId=$movieId&episode=$currentEpisode&resolution=$currentResolution&resourceId=${resourceId ?: ""}&app_version=2"
                        val quickPlayResponse = withContext(Dispatchers.IO) {
                            client.newCall(Request.Builder().url(quickPlayUrl).build()).execute().body?.string() ?: "{}"
                        }
                        val quickPlayJson = JSONObject(quickPlayResponse)
                        val quickPlayData = quickPlayJson.optJSONObject("data")
                        
                        // Success here depends only on a "data" object being present, not on
                        // "code". Data without either URL key leaves streamUrl empty, which ends
                        // in "Stream not available" below.
                        if (quickPlayData != null) {
                            streamUrl = quickPlayData.optString("streamUrl", quickPlayData.optString("url", ""))
                            currentStreamUrl = streamUrl
                            
                            val quickPlaySubs = quickPlayData.optJSONArray("subtitles")
                            // Subtitles found earlier are kept when quick_play returns none.
                            if (quickPlaySubs != null) subtitlesArray = quickPlaySubs
                            
                            availableResolutions = mutableListOf<Int>().apply {
                                val qs = quickPlayData.optJSONArray("qualities")
                                if (qs != null) {
                                    for (i in 0 until qs.length()) {
                                        val qObj = qs.optJSONObject(i)
                                        if (qObj != null) {
                                            add(qObj.optInt("resolution"))
                                        }
                                    }
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                showError("Stream not available")
                            }
                            return@launch
                        }
                    }
                }

                // Back on Main for the view work; an empty URL at this point means no source
                // worked.
                withContext(Dispatchers.Main) {
                    if (streamUrl.isNotEmpty()) {
                        initPlayer(streamUrl, subtitlesArray)
                        findViewById<View>(R.id.player_loading).visibility = View.GONE
                    } else {
                        showError("Stream not available")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showError("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * Slides the panel out by its own width and sets it to GONE once the animation ends;
     * showSidePanel slides it back to 0.
     */
    fun hideSidePanel() {
        val sidePanel = findViewById<View>(R.id.player_side_panel)
        sidePanel?.let {
            it.animate().translationX(it.width.toFloat()).setDuration(250).withEndAction {
                it.visibility = View.GONE
            }.start()
        }
    }

    /**
     * One shared panel and RecyclerView serve the episode, quality and subtitle lists. Each call
     * replaces the title, layout manager and adapter. Focus is requested after the slide-in so
     * D-pad navigation lands in the list.
     */
    fun showSidePanel(title: String, adapter: RecyclerView.Adapter<*>) {
        val sidePanel = findViewById<View>(R.id.player_side_panel)
        val sidePanelTitle = findViewById<TextView>(R.id.side_panel_title)
        val sidePanelRv = findViewById<RecyclerView>(R.id.side_panel_rv)
        
        sidePanelTitle?.text = title
        sidePanelRv?.layoutManager = LinearLayoutManager(this)
        sidePanelRv?.adapter = adapter
        
        sidePanel?.visibility = View.VISIBLE
        sidePanel?.animate()?.translationX(0f)?.setDuration(250)?.withEndAction {
            sidePanelRv?.requestFocus()
        }?.start()
    }

    /**
     * Builds the episode list from the server first, then from downloaded episodes, then from 24
     * placeholders for series. Each later source is tried only when the earlier ones gave nothing.
     */
    private fun showEpisodesBottomSheet() {
        scope.launch {
            try {
                val episodesList = mutableListOf<EpisodeItem>()

                // Fetched again every time the panel opens, separately from the resourceId map in
                // loadStream, because this list also needs season and title.
                if (movieId.isNotEmpty()) {
                    try {
                        val epsUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=episodes&subjectId=$movieId"
                        val epsResponse = withContext(Dispatchers.IO) {
                            client.newCall(Request.Builder().url(epsUrl).build()).execute().body?.string() ?: "{}"
                        }
                        val epsJson = JSONObject(epsResponse)
                        if (epsJson.optInt("code", 1) == 0) {
                            val dataObj = epsJson.optJSONObject("data")
                            val listArray = dataObj?.optJSONArray("list") ?: dataObj?.optJSONArray("seasons")

                            if (listArray != null) {
                                for (i in 0 until listArray.length()) {
                                    val seasonObj = listArray.optJSONObject(i) ?: continue
                                    val eps = seasonObj.optJSONArray("episodes")
                                    if (eps != null) {
                                        for (j in 0 until eps.length()) {
                                            val obj = eps.optJSONObject(j) ?: continue
                                            val epNum = obj.optString("episode", (j + 1).toString()).toIntOrNull() ?: (j + 1)
                                            // The season comes from "se", default 1; the title
                                            // defaults to "Episode N".
                                            val seNum = obj.optInt("se", 1)
                                            val title = obj.optString("title", "Episode $epNum")
                                            episodesList.add(EpisodeItem(epNum, seNum, title))
                                        }
                                    } else {
                                        val epNum = seasonObj.optString("episode", (i + 1).toString()).toIntOrNull() ?: (i + 1)
                                        val seNum = seasonObj.optInt("se", 1)
                                        val title = seasonObj.optString("title", "Episode $epNum")
                                        episodesList.add(EpisodeItem(epNum, seNum, title))
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {}
                }

                // Falls back to whatever downloadedEpisodesFor returns for this title, queried on
                // IO.
                if (episodesList.isEmpty()) {
                    try {
                        val db = AppDatabase.getDatabase(this@PlayerActivity)
                        val downloadedEps = withContext(Dispatchers.IO) {
                            downloadedEpisodesFor(db)
                        }
                        if (downloadedEps.isNotEmpty()) {
                            // Sorts by the first "Episode <digits>" in the title, with unnumbered
                            // titles last. E.g. "Episode 10", "Episode 2", "Extra" sort to 2, 10,
                            // Extra, and "Extra" at index 2 is then numbered 3.
                            val sorted = downloadedEps.sortedBy {
                                val match = Regex("Episode\\s*(\\d+)").find(it.title)
                                match?.groupValues?.get(1)?.toIntOrNull() ?: Int.MAX_VALUE
                            }
                            sorted.forEachIndexed { index, entity ->
                                val match = Regex("Episode\\s*(\\d+)").find(entity.title)
                                val epInt = match?.groupValues?.get(1)?.toIntOrNull() ?: (index + 1)
                                // The episode name is preferred for display when it is set.
                                val displayTitle = if (entity.episodeName.isNotEmpty()) entity.episodeName else entity.title
                                episodesList.add(EpisodeItem(epInt, 1, displayTitle, entity.filePath))
                            }
                        }
                    } catch (e: Exception) {}
                }

                // Placeholders 1 to 24 appear only for series; a movie with no data gets an empty
                // panel.
                if (episodesList.isEmpty() && isSeries) {
                    for (i in 1..24) {
                        episodesList.add(EpisodeItem(i, 1, "Episode $i"))
                    }
                }

                withContext(Dispatchers.Main) {
                    showSidePanel("Episodes", object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                            val view = layoutInflater.inflate(R.layout.item_episode, parent, false)
                            return object : RecyclerView.ViewHolder(view) {}
                        }

                        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                            val episode = episodesList[position]
                            val tvTitle = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
                            tvTitle.text = episode.title

                            // Highlights the playing episode; every entry sharing the number is
                            // highlighted, across seasons too.
                            if (episode.number == currentEpisode) tvTitle.setTextColor(Color.parseColor("#00D2F5"))
                            else tvTitle.setTextColor(Color.WHITE)

                            holder.itemView.setOnClickListener {
                                hideSidePanel()
                                currentEpisode = episode.number
                                // A downloaded episode plays its file, any other one streams.
                                localFilePath = episode.localPath
                                savedPlaybackPosition = 0L
                                loadStream()
                            }
                        }

                        override fun getItemCount() = episodesList.size
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Merges the known positive resolutions with "availableResolutions" and each
     * qualities[].resolution, drops duplicates through the set, and sorts in descending order.
     * E.g. known [720], top-level [1080, 720] and qualities [{resolution: 480}] give [1080, 720,
     * 480]. A non-zero code, an error or an empty set leaves the list unchanged.
     */
    private suspend fun fetchTrueResolutions() {
        if (movieId.isEmpty()) return
        try {
            val qualUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=qualities&subjectId=$movieId"
            val qualResponse = withContext(Dispatchers.IO) {
                client.newCall(Request.Builder().url(qualUrl).build()).execute().body?.string() ?: "{}"
            }
            val qualJson = JSONObject(qualResponse)
            if (qualJson.optInt("code", 1) == 0) {
                val dataObj = qualJson.optJSONObject("data")
                val qualitiesArr = dataObj?.optJSONArray("qualities")
                val topResArr = dataObj?.optJSONArray("availableResolutions")

                val resSet = mutableSetOf<Int>()
                resSet.addAll(availableResolutions.filter { it > 0 })

                if (topResArr != null && topResArr.length() > 0) {
                    for (i in 0 until topResArr.length()) {
                        val r = topResArr.optInt(i)
                        if (r > 0) resSet.add(r)
                    }
                }

                if (qualitiesArr != null && qualitiesArr.length() > 0) {
                    for (i in 0 until qualitiesArr.length()) {
                        val qObj = qualitiesArr.optJSONObject(i)
                        if (qObj != null) {
                            val r = qObj.optInt("resolution", 0)
                            if (r > 0) resSet.add(r)
                        }
                    }
                }

                if (resSet.isNotEmpty()) {
                    availableResolutions = resSet.toList().sortedDescending()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rows are "Auto / Default" (0) and then one row per resolution; the fixed 1080/720/480/360
     * list is used only when nothing is known.
     */
    private fun showQualityBottomSheet() {
        scope.launch {
            if (availableResolutions.size <= 1 && movieId.isNotEmpty()) {
                fetchTrueResolutions()
            }

            val resSorted: List<Int> = if (availableResolutions.isNotEmpty()) {
                availableResolutions
            } else {
                listOf(1080, 720, 480, 360)
            }

            val qualitiesList = mutableListOf<Pair<String, Int>>().apply {
                add(Pair("Auto / Default", 0))
                resSorted.forEach { res -> add(Pair("${res}p", res)) }
            }

            withContext(Dispatchers.Main) {
                showSidePanel("Select Quality", object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                        val view = layoutInflater.inflate(R.layout.item_episode, parent, false)
                        return object : RecyclerView.ViewHolder(view) {}
                    }

                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                        val quality = qualitiesList[position]
                        val tvTitle = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
                        tvTitle.text = quality.first

                        if (quality.second == currentResolution) tvTitle.setTextColor(Color.parseColor("#00D2F5"))
                        else tvTitle.setTextColor(Color.WHITE)

                        holder.itemView.setOnClickListener {
                            hideSidePanel()
                            currentResolution = quality.second
                            // Remembers the current position so the re-resolved stream resumes
                            // where the old quality stopped; no player means starting at 0.
                            savedPlaybackPosition = player?.currentPosition ?: 0L
                            loadStream()
                        }
                    }

                    override fun getItemCount() = qualitiesList.size
                })
            }
        }
    }

    /**
     * Does nothing until a player exists. Options are "Off" plus one per track of every text group
     * in the current tracks.
     */
    private fun showSubtitleSidePanel() {
        val p = player ?: return
        
        val subtitleOptions = mutableListOf<Pair<String, TrackSelectionOverride?>>()
        subtitleOptions.add(Pair("Off", null))
        
        val tracks = p.currentTracks.groups
        for (group in tracks) {
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    // The label falls back to the language, then to "Subtitle" plus the index
                    // within its own group, so two groups can both show "Subtitle 1".
                    val label = format.label ?: format.language ?: "Subtitle ${i + 1}"
                    subtitleOptions.add(Pair(label, TrackSelectionOverride(group.mediaTrackGroup, listOf(i))))
                }
            }
        }

        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = layoutInflater.inflate(R.layout.item_episode, parent, false)
                return object : RecyclerView.ViewHolder(view) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val optionPair = subtitleOptions[position]
                val tvTitle = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
                tvTitle.text = optionPair.first
                
                // A track row is highlighted when its index in its group is selected; "Off" is
                // highlighted when no text group is selected at all.
                val isSelected = optionPair.second?.let { override ->
                    p.currentTracks.groups.find { it.mediaTrackGroup == override.mediaTrackGroup }?.isTrackSelected(override.trackIndices[0]) == true
                } ?: (p.currentTracks.groups.none { it.type == C.TRACK_TYPE_TEXT && it.isSelected })
                
                if (isSelected) tvTitle.setTextColor(Color.parseColor("#00D2F5"))
                else tvTitle.setTextColor(Color.WHITE)

                holder.itemView.setOnClickListener {
                    hideSidePanel()
                    // "Off" disables the text type; choosing a track enables it and replaces any
                    // earlier text override with this single one.
                    if (optionPair.second == null) {
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .build()
                    } else {
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .addOverride(optionPair.second!!)
                            .build()
                    }
                }
            }

            override fun getItemCount() = subtitleOptions.size
        }
        
        showSidePanel("Select Subtitle", adapter)
    }

    /**
     * The first call builds the player, its data sources and the subtitle listener; every call
     * then sets the new media item, seeks to savedPlaybackPosition when it is positive, and starts
     * playback.
     */
    fun initPlayer(streamUrl: String, subtitlesArray: JSONArray?) {
        if (player == null) {
            val mediaCache = ExoPlayerCache.getInstance(this)
            val httpDataSourceFactory = DefaultHttpDataSource.Factory().apply {
                // Every media HTTP request sends this fixed User-Agent.
                setUserAgent("com.community.oneroom/2066 (Linux; U; Android 12; en_US; SM-G920F; Build/BP2A.250605.031.A3; Cronet/151.0.7922.71)")
                
                // The email header is captured once, when the player is built; a later email
                // change doesn't reach media requests until a new player is created.
                val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
                val userEmail = prefs.getString("user_email", "") ?: ""
                
                if (userEmail.isNotEmpty()) {
                    setDefaultRequestProperties(mapOf("X-User-Email" to userEmail))
                }
            }
            // DefaultDataSource handles file and content URIs itself and hands HTTP to the factory
            // above, so local and streamed items share this chain.
            val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(mediaCache)
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(cacheDataSourceFactory)

            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setSeekForwardIncrementMs(10_000L)
                .setSeekBackIncrementMs(10_000L)
                .build()
            val playerView = findViewById<PlayerView>(R.id.exo_player_view)
            playerView.player = player

            if (savedPlaybackPosition > 0) {
                player?.seekTo(savedPlaybackPosition)
            }
            player?.prepare()
            playerView.useController = true
            
            // The built-in subtitle view is hidden; cues reach the custom view through onCues,
            // drawn as white text with a black outline on a transparent background and window.
            val exoSubView = playerView.subtitleView
            exoSubView?.visibility = View.GONE
            
            val customSubView = findViewById<SubtitleView>(R.id.custom_subtitle_view)
            val customStyle = CaptionStyleCompat(
                Color.WHITE, 
                Color.TRANSPARENT, 
                Color.TRANSPARENT, 
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, 
                Color.BLACK, 
                null
            )
            customSubView?.setStyle(customStyle)

            player?.addListener(object : Player.Listener {
                override fun onCues(cueGroup: CueGroup) {
                    customSubView?.setCues(cueGroup.cues)
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Hides the spinner once the player is ready, including for local sources,
                    // where loadStream already hid it.
                    if (playbackState == Player.STATE_READY) {
                        findViewById<View>(R.id.player_loading)?.visibility = View.GONE
                    }
                }
            })
        }
        
        val mediaItemBuilder = MediaItem.Builder()
            .setUri(streamUrl)
            
        // Each entry with a non-empty "url" is routed through the proxy's srt2vtt action and
        // declared as WebVTT. An absent or empty "lang" becomes "Subtitle", used as both language
        // and label, and every track is flagged default.
        if (subtitlesArray != null && subtitlesArray.length() > 0) {
            val subtitleConfigs = mutableListOf<MediaItem.SubtitleConfiguration>()
            for (i in 0 until subtitlesArray.length()) {
                val subObj = subtitlesArray.optJSONObject(i) ?: continue
                val subUrl = subObj.optString("url")
                var subLang = subObj.optString("lang", "Subtitle")
                if (subLang.isEmpty()) subLang = "Subtitle"

                if (subUrl.isNotEmpty()) {
                    // Form-encodes the URL so it survives as one query parameter; spaces become
                    // "+".
                    val encodedUrl = URLEncoder.encode(subUrl, "UTF-8")
                    val proxiedSubUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=srt2vtt&url=$encodedUrl"

                    val subConfig = MediaItem.SubtitleConfiguration.Builder(Uri.parse(proxiedSubUrl))
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(subLang)
                        .setLabel(subLang)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build()
                    subtitleConfigs.add(subConfig)
                }
            }
            if (subtitleConfigs.isNotEmpty()) {
                mediaItemBuilder.setSubtitleConfigurations(subtitleConfigs)
            }
        }
        
        // setMediaItem replaces the current item, so the seek that follows targets the new stream
        // before prepare and autoplay.
        player?.setMediaItem(mediaItemBuilder.build())
        if (savedPlaybackPosition > 0) {
            player?.seekTo(savedPlaybackPosition)
        }
        player?.prepare()
        player?.playWhenReady = true
    }

    /**
     * Hides the spinner and shows the message in place of playback.
     */
    fun showError(msg: String) {
        findViewById<View>(R.id.player_loading)?.visibility = View.GONE
        val tv = findViewById<TextView>(R.id.player_error)
        tv.text = msg
        tv.visibility = View.VISIBLE
    }

    /**
     * Skips "local_" ids, a missing player, position 0 and an empty id. The key matches the one
     * onCreate reads back, and duration is C.TIME_UNSET while unknown.
     */
    private fun saveWatchHistory() {
        if (movieId.startsWith("local_")) return
        val p = player ?: return
        val pos = p.currentPosition
        val dur = p.duration
        if (pos <= 0 || movieId.isEmpty()) return
        
        // The stored title uses "Ep N", e.g. "Show - Ep 3", not the "Episode N" shown on screen.
        val title = if (isSeries) "$movieTitle - Ep $currentEpisode" else movieTitle
        val coverUrl = intent.getStringExtra("movie_cover") ?: ""
        
        val history = HistoryEntity(
            if (isSeries) "${movieId}_$currentEpisode" else movieId,
            title,
            coverUrl,
            isSeries,
            pos,
            dur,
            System.currentTimeMillis(),
            if (UserProfileManager.isTvKidsProfile(this)) "kids" else "adult"
        )
        // The database insert and the thumbnail save run on IO.
        scope.launch(Dispatchers.IO) {
            val db = AppDatabase.getDatabase(this@PlayerActivity)
            db.appDao().insertHistory(history)
            ThumbnailManager.saveThumbnailAsync(this@PlayerActivity, history.movieId, coverUrl)
        }
    }

    override fun onPause() {
        super.onPause()
        saveWatchHistory()
        // Playback continues while in picture-in-picture; otherwise pausing the activity pauses
        // the player.
        if (!isInPictureInPictureMode) {
            player?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes playback on every resume, whether or not the user had paused before leaving.
        player?.play()
    }

    /**
     * Leaving with the home button enters 16:9 picture-in-picture on Android O and later; any
     * failure to enter is ignored.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
                enterPictureInPictureMode(params)
            } catch (e: Exception) {}
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        val playerView = findViewById<PlayerView>(R.id.exo_player_view)
        // In picture-in-picture the controller, side panel and lock overlay are all hidden. Since
        // the overlay is hidden, leaving picture-in-picture always restores the controller.
        if (isInPictureInPictureMode) {
            playerView?.useController = false
            findViewById<View>(R.id.player_side_panel)?.visibility = View.GONE
            findViewById<View>(R.id.lock_overlay)?.visibility = View.GONE
        } else {
            val isLocked = findViewById<View>(R.id.lock_overlay)?.visibility == View.VISIBLE
            playerView?.useController = !isLocked
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes an open side panel first and only leaves the activity when no panel is
        // showing.
        val sidePanel = findViewById<View>(R.id.player_side_panel)
        if (sidePanel?.visibility == View.VISIBLE) {
            hideSidePanel()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // History is saved before the player is released, because it reads the player's position
        // and duration.
        saveWatchHistory()
        super.onDestroy()
        player?.release()
        player = null
        // Cancels any loads and timers still pending so they don't touch views after destroy.
        scope.cancel()
    }
}
