/*
 * Shows one hero row on a TV browse screen: it inflates a detail layout, fills it from the row's
 * heroModel, and wires up a muted, looping trailer, a My List toggle and a Play button. Binding
 * fills text and artwork first. It then swaps the poster for a trailer player when the trailer URL
 * qualifies. Finally it reads list state, either from the local store when no token is saved or
 * from the proxy endpoint on a coroutine. The token and profile type read at bind time are
 * captured by both the initial check and the click handler. Unbinding releases the player that
 * bind attached.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.leanback.widget.RowPresenter
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

class HeroPresenter : RowPresenter() {

    init {
        // With the select effect off, RowPresenter applies no selection dimming to this row.
        selectEffectEnabled = false
    }

    override fun createRowViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_tv_movie_hero, parent, false)
        return ViewHolder(view)
    }

    override fun onBindRowViewHolder(holder: ViewHolder, item: Any) {
        super.onBindRowViewHolder(holder, item)
        // Any item that is not a HeroRow throws ClassCastException here, so this presenter must
        // only be mapped to HeroRow items.
        val row = item as HeroRow
        val movie = row.heroModel
        val view = holder.view

        val poster = view.findViewById<ImageView>(R.id.detail_poster)
        val title = view.findViewById<TextView>(R.id.detail_title)
        val typeIcon = view.findViewById<ImageView>(R.id.detail_type_icon)
        val metadata = view.findViewById<TextView>(R.id.detail_metadata)
        val description = view.findViewById<TextView>(R.id.detail_description)
        val btnPlay = view.findViewById<Button>(R.id.btn_play_now)
        val btnAddToList = view.findViewById<Button>(R.id.btn_add_to_list)

        title.text = movie.movieTitle

        // Set type icon based on show or movie
        typeIcon.setImageResource(if (movie.isSeries) R.drawable.ic_type_tv_show else R.drawable.ic_type_movie)

        // Build metadata string (Rating | Year | Genre)
        val parts = ArrayList<String>()
        // Empty fields are skipped so no stray separators appear: rating "7.5", empty year and
        // genre "Drama" give "⭐️ 7.5 | Drama", and all three empty leave the metadata blank.
        if (movie.rating.isNotEmpty()) parts.add("⭐️ ${movie.rating}")
        if (movie.year.isNotEmpty()) parts.add(movie.year)
        if (movie.genre.isNotEmpty()) parts.add(movie.genre)
        metadata.text = parts.joinToString(" | ")

        description.text = movie.description

        // Load backdrop image (or cover as fallback) with Glide
        val imageToLoad = if (movie.backdropUrl.isNotEmpty()) movie.backdropUrl else movie.movieCover
        // Falls back to movieCover only when backdropUrl is empty; Glide's request is bound to the
        // view's context.
        Glide.with(view.context)
            .load(imageToLoad)
            .centerCrop()
            .into(poster)

        // Trailer presentation logic
        val playerView = view.findViewById<PlayerView>(R.id.detail_trailer_player)
        // Only a non-empty URL containing neither "youtube" nor "youtu.be" goes to ExoPlayer;
        // every other URL keeps the static poster.
        if (movie.trailerUrl.isNotEmpty() && !movie.trailerUrl.contains("youtube") && !movie.trailerUrl.contains("youtu.be")) {
            playerView.visibility = View.VISIBLE
            poster.visibility = View.GONE

            // A new player is built on every bind; onUnbindRowViewHolder finds it again through
            // playerView.player and releases it.
            val player = ExoPlayer.Builder(view.context).build()
            playerView.player = player
            val mediaItem = MediaItem.fromUri(movie.trailerUrl)
            player.setMediaItem(mediaItem)
            player.repeatMode = Player.REPEAT_MODE_ALL
            player.volume = 0f // Start muted

            // A playback error restores the same visibility as the else branch, so a broken stream
            // falls back to the poster while the player stays attached until unbind.
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    playerView.visibility = View.GONE
                    poster.visibility = View.VISIBLE
                }
            })

            // With playWhenReady set, playback starts once media is prepared, and REPEAT_MODE_ALL
            // loops it silently.
            player.prepare()
            player.playWhenReady = true
        } else {
            playerView.visibility = View.GONE
            poster.visibility = View.VISIBLE
        }

        // Set play button text
        if (movie.episodesCount > 0) {
            // For example, episodesCount 8 gives "Play in Full Screen (8)"; zero or less shows no
            // count.
            btnPlay.text = "Play in Full Screen (${movie.episodesCount})"
        } else {
            btnPlay.text = "Play in Full Screen"
        }

        // Sync MyList status (API when logged in, local list otherwise)
        val context = view.context
        val prefs = context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        // A missing or null token becomes "", and that empty value selects the local-list path
        // both here and in the click handler.
        val token = prefs.getString("user_token", "") ?: ""
        // Sent as the profile query parameter on both the check and the toggle request.
        val profileType = if (com.rensavan.app.UserProfileManager.isTvKidsProfile(context)) "kids" else "adult"

        // When the layout has no add-to-list button, all list logic is skipped.
        if (btnAddToList != null) {
            // One scope per bind, on the main dispatcher; with SupervisorJob, a failed child does
            // not cancel the scope, so later toggle launches still run.
            val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

            if (token.isEmpty()) {
                // The local lookup runs synchronously on the main thread.
                val inList = LocalMyListManager.isInList(context, movie.movieId)
                btnAddToList.text = if (inList) "Remove from list" else "Add to list"
            } else {
                scope.launch {
        try {
            // Only the HTTP call runs on IO; the label update after it runs on main. A missing
            // body yields "{}", which reads as in_list false.
            val response = withContext(Dispatchers.IO) {
                val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=check_my_list&token=$token&subject_id=${movie.movieId}&profile=$profileType"
                val request = Request.Builder().url(url).get().build()
                                val execResponse = NetworkModule.client.newCall(request).execute()
                                execResponse.body?.string() ?: "{}"
            }
            // Any exception, network or JSON, is swallowed and leaves the label unchanged.
            val json = JSONObject(response)
            val inList = json.optBoolean("in_list", false)
            btnAddToList.text = if (inList) "Remove from list" else "Add to list"
        } catch (_: Exception) {
        }
    }
            }

            // The path is chosen by the token captured at bind time, not by re-reading preferences
            // at click time.
            btnAddToList.setOnClickListener {
        if (token.isEmpty()) {
            // toggleList returns the new membership: true means the item is now in the list.
            val newState = LocalMyListManager.toggleList(
                context,
                movie.movieId,
                movie.movieTitle,
                movie.movieCover,
                movie.isSeries,
                ""
            )
            // The label is written only when it actually changes.
            if (newState) {
                if (btnAddToList.text != "Remove from list") btnAddToList.text = "Remove from list"
                Toast.makeText(context, "Added to list (Local)", Toast.LENGTH_SHORT).show()
            } else {
                if (btnAddToList.text != "Add to list") btnAddToList.text = "Add to list"
                Toast.makeText(context, "Removed from list (Local)", Toast.LENGTH_SHORT).show()
            }
        } else {
            scope.launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        val formBody = FormBody.Builder()
                            .add("subject_id", movie.movieId)
                            .add("title", movie.movieTitle)
                            .add("cover_url", movie.movieCover)
                            .add("subject_type", if (movie.isSeries) "2" else "1")
                            .add("vjname", "")
                            .build()
                        val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=toggle_my_list&token=$token&profile=$profileType"
                        val request = Request.Builder().url(url).post(formBody).build()
                        val execResponse = NetworkModule.client.newCall(request).execute()
                        execResponse.body?.string() ?: "{}"
                    }
                    val json = JSONObject(response)
                    // A missing code defaults to 1, so only an explicit 0 counts as success;
                    // in_list then sets the label, otherwise msg (or "Unknown error") is shown.
                    if (json.optInt("code", 1) == 0) {
                        val inList = json.optBoolean("in_list", false)
                        if (inList) {
                            if (btnAddToList.text != "Remove from list") btnAddToList.text = "Remove from list"
                            Toast.makeText(context, "Added to list", Toast.LENGTH_SHORT).show()
                        } else {
                            if (btnAddToList.text != "Add to list") btnAddToList.text = "Add to list"
                            Toast.makeText(context, "Removed from list", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        val msg = json.optString("msg", "Unknown error")
                        Toast.makeText(context, "Error: $msg", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // Network and parse failures surface as a long toast with the exception
                    // message.
                    Toast.makeText(context, "Failed to update list: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
        }

    // Focus handlers: black text and icon tint when focused, white otherwise
    val focusListener = android.view.View.OnFocusChangeListener { v, hasFocus ->
            if (v is Button) {
                // Black text and tint when focused, white when not; views that are not Buttons are
                // ignored.
                if (hasFocus) {
                    v.setTextColor(Color.BLACK)
                    v.compoundDrawableTintList = ColorStateList.valueOf(Color.BLACK)
                } else {
                    v.setTextColor(Color.WHITE)
                    v.compoundDrawableTintList = ColorStateList.valueOf(Color.WHITE)
                }
            }
        }
        // One shared listener instance serves both buttons.
        btnPlay.onFocusChangeListener = focusListener
        btnAddToList?.onFocusChangeListener = focusListener

        // Click handler for Play button
        btnPlay.setOnClickListener {
            val localPrefs = view.context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            // A missing status reads as "inactive", and any status other than "active" blocks
            // premium titles.
            val status = localPrefs.getString("subscription_status", "inactive") ?: "inactive"
            if (movie.isPremium && status != "active") {
                // Premium content without an active subscription goes to the payments screen
                val intent = Intent(view.context, TvPaymentsActivity::class.java)
                view.context.startActivity(intent)
                return@setOnClickListener
            }

            // Normal play route
            val sourceIntent = (view.context as? Activity)?.intent
            // The episode comes from the launching activity's "movie_episode" extra and defaults
            // to 1 when the context is not an Activity or the extra is absent.
            val episodeNum = sourceIntent?.getIntExtra("movie_episode", 1) ?: 1
            val intent = Intent(view.context, PlayerActivity::class.java).apply {
                putExtra("movie_id", movie.movieId)
                putExtra("movie_title", movie.movieTitle)
                putExtra("is_series", movie.isSeries)
                putExtra("movie_cover", movie.movieCover)
                putExtra("episode", episodeNum)
            }
            view.context.startActivity(intent)
        }
    }

    override fun onUnbindRowViewHolder(holder: ViewHolder) {
        val playerView = holder.view.findViewById<PlayerView>(R.id.detail_trailer_player)
        val player = playerView?.player
        // Release before nulling, because the player is reachable only through playerView;
        // clearing first would lose the reference, and the recycled view must not keep a released
        // player before the next bind attaches a fresh one.
        player?.release()
        playerView?.player = null
        super.onUnbindRowViewHolder(holder)
    }
}
