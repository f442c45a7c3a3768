/*
 * Shows a leanback row as a rotating hero banner that cycles through up to four movies. Binding a
 * HeroMovies item starts the slideshow, and unbinding stops it. A main-looper Handler reposts
 * slideRunnable every 5 seconds. Each run moves currentIndex forward and calls updateUI to redraw
 * the banner and highlight the matching thumbnail. When the container gains focus, rotation pauses
 * and the watch button fades in. Clicking opens TvMovieDetailActivity for the current movie.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.RowPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class HeroAutosliderPresenter : RowPresenter() {

    /**
     * Removing the header presenter and the select effect means the row draws only its banner and
     * is not dimmed on selection.
     */
    init {
        headerPresenter = null
        selectEffectEnabled = false
    }

    override fun createRowViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_hero_autoslider, parent, false)
        return HeroViewHolder(view)
    }

    override fun onBindRowViewHolder(holder: ViewHolder, item: Any?) {
        super.onBindRowViewHolder(holder, item)
        val vh = holder as HeroViewHolder
        // Items that are not HeroMovies start nothing, so the holder keeps whatever state it
        // already had.
        if (item is HeroMovies) {
            vh.start(item.moviesList)
        }
    }

    override fun onUnbindRowViewHolder(holder: ViewHolder) {
        super.onUnbindRowViewHolder(holder)
        val vh = holder as HeroViewHolder
        // Cancels the pending slide so the Handler stops advancing a holder that leaves the row.
        vh.stop()
    }

    inner class HeroViewHolder(view: View) : ViewHolder(view) {
        val container: View = view.findViewById(R.id.hero_container)
        val image: ImageView = view.findViewById(R.id.hero_image)
        val title: TextView = view.findViewById(R.id.hero_title)
        val metadata: TextView = view.findViewById(R.id.hero_metadata)
        val description: TextView = view.findViewById(R.id.hero_description)
        val watchBtn: View = view.findViewById(R.id.hero_watch_btn)
        val thumbnailsContainer: ViewGroup = view.findViewById(R.id.hero_thumbnails_container)

        /**
         * Shared by the slide runnable, the click listener and updateUI; start replaces it with
         * the filtered list.
         */
        var movies: List<Movie> = emptyList()
        var currentIndex = 0
        private val handler = Handler(Looper.getMainLooper())
        private var isFocused = false
        
        /**
         * Wraps around, so with three movies the index goes 0, 1, 2, 0. It reposts itself only
         * while unfocused; the focus listener restarts it later.
         */
        private val slideRunnable = object : Runnable {
            override fun run() {
                if (movies.isEmpty()) return
                currentIndex = (currentIndex + 1) % movies.size
                updateUI()
                if (!isFocused) {
                    handler.postDelayed(this, 5000)
                }
            }
        }

        init {
            container.setOnFocusChangeListener { _, hasFocus ->
                isFocused = hasFocus
                watchBtn.animate().alpha(if (hasFocus) 1f else 0f).setDuration(300).start()
                if (hasFocus) {
                    // Pausing while focused keeps the shown movie fixed, so the click opens the
                    // movie the user sees.
                    handler.removeCallbacks(slideRunnable)
                } else {
                    handler.postDelayed(slideRunnable, 5000)
                }
            }
            
            container.setOnClickListener {
                if (movies.isEmpty()) return@setOnClickListener
                // Reads currentIndex at click time, so the extras describe the slide on screen.
                val m = movies[currentIndex]
                val intent = Intent(view.context, TvMovieDetailActivity::class.java).apply {
                    putExtra("movie_id", m.id)
                    putExtra("movie_title", m.title)
                    putExtra("is_series", m.isSeries)
                    putExtra("movie_cover", m.coverUrl)
                    putExtra("movie_rating", m.rating)
                    putExtra("movie_year", m.year)
                    putExtra("movie_genre", m.genre)
                    putExtra("movie_vj", m.vjName)
                    putExtra("movie_premium", m.isPremium)
                }
                view.context.startActivity(intent)
            }
        }

        fun start(moviesList: List<Movie>) {
            // Keeps movies that have a cover or a backdrop URL, then takes the first four. If none
            // remain, it returns before the thumbnails or the timer are touched.
            movies = moviesList.filter { it.coverUrl.isNotBlank() || it.backdropUrl.isNotBlank() }.take(4)
            if (movies.isEmpty()) return
            currentIndex = 0
            
            // Setup thumbnails
            thumbnailsContainer.removeAllViews()
            // Adds one thumbnail per movie in list order, so child i matches movie i when updateUI
            // highlights.
            movies.forEach { movie ->
                val thumbView = LayoutInflater.from(view.context).inflate(R.layout.item_tv_hero_thumbnail, thumbnailsContainer, false)
                val thumbImage = thumbView.findViewById<ImageView>(R.id.thumbnail_image)
                // Thumbnails prefer the cover, while the hero image prefers the backdrop.
                val posterUrl = if (movie.coverUrl.isNotBlank()) movie.coverUrl else movie.backdropUrl
                Glide.with(view.context)
                    .load(posterUrl)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(thumbImage)
                thumbnailsContainer.addView(thumbView)
            }

            updateUI()
            // Removing first keeps only one pending slide when start runs again on a rebind.
            handler.removeCallbacks(slideRunnable)
            handler.postDelayed(slideRunnable, 5000)
        }

        fun stop() {
            handler.removeCallbacks(slideRunnable)
        }

        private fun updateUI() {
            // Guards against an index left past the end of a shorter list.
            if (movies.isEmpty() || currentIndex >= movies.size) return
            val m = movies[currentIndex]
            title.text = m.title
            
            // Metadata row: ★ rating • year • genre
            val metaParts = mutableListOf<String>()
            // Leaves out an empty or zero rating. For example, rating "7.5", no year and genre
            // "Drama" gives "★  7.5  •  Drama".
            if (m.rating.isNotEmpty() && m.rating != "0.0" && m.rating != "0") {
                metaParts.add("★  ${m.rating}")
            }
            if (m.year.isNotEmpty()) metaParts.add(m.year)
            if (m.genre.isNotEmpty()) metaParts.add(m.genre)
            metadata.text = metaParts.joinToString("  •  ")
            
            description.text = m.description
            // GONE rather than INVISIBLE, so a blank description takes no space.
            description.visibility = if (m.description.isNotBlank()) View.VISIBLE else View.GONE
            
            val heroImageUrl = if (m.backdropUrl.isNotBlank()) m.backdropUrl else m.coverUrl
            Glide.with(view.context)
                .load(heroImageUrl)
                .transition(DrawableTransitionOptions.withCrossFade(500))
                .into(image)

            // Highlight active thumbnail
            for (i in 0 until thumbnailsContainer.childCount) {
                val thumbView = thumbnailsContainer.getChildAt(i)
                // A thumbnail layout without a border view is allowed; the safe calls skip it.
                val border = thumbView.findViewById<View>(R.id.thumbnail_border)
                if (i == currentIndex) {
                    thumbView.animate().alpha(1.0f).scaleX(1.05f).scaleY(1.05f).setDuration(200).start()
                    border?.visibility = View.VISIBLE
                } else {
                    thumbView.animate().alpha(0.45f).scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
                    border?.visibility = View.GONE
                }
            }
        }
    }
}
