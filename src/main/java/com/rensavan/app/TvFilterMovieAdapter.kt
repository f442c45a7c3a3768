/*
 * Turns a list of Movie items into poster cards for a TV grid or row and wires each card for D-pad
 * use. Each bind decides, per movie, whether to show a VJ badge, a series or movie icon, a lock
 * overlay and a watch-progress bar. The lock depends on a subscription status read from shared
 * preferences on every bind. Focus changes scale the card up, and D-pad LEFT or UP at a grid edge
 * hands focus to the host activity. A click goes to onItemClick when it is set, otherwise it opens
 * TvMovieDetailActivity with the movie's fields as extras.
 */
package com.rensavan.app

import android.content.Intent
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * When isHorizontal is true, onCreateViewHolder gives each card a fixed width for a single row;
 * otherwise the card keeps the width set by its layout.
 */
class TvFilterMovieAdapter(
    movies: List<Movie> = emptyList(),
    private val isHorizontal: Boolean = false
) : RecyclerView.Adapter<TvFilterMovieAdapter.MovieViewHolder>() {

    var movies: List<Movie> = movies
        private set

    var onItemClick: ((Movie) -> Unit)? = null
    var onItemLongClick: ((Movie) -> Unit)? = null

    /**
     * Swaps the whole list and redraws every visible card, with no diffing, so the list reference
     * passed in becomes the one bound from then on.
     */
    fun updateMovies(newMovies: List<Movie>) {
        movies = newMovies
        @Suppress("NotifyDataSetChanged")
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_filter_movie, parent, false)

        // The width is 140 dp turned into pixels for the screen, for example 280 px at a density
        // of 2.0. If the inflated view has no layout params, new RecyclerView params are made with
        // a height that wraps the content.
        if (isHorizontal) {
            val widthPx = android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, 140f, parent.resources.displayMetrics
            ).toInt()
            val lp = view.layoutParams ?: androidx.recyclerview.widget.RecyclerView.LayoutParams(
                widthPx, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.width = widthPx
            view.layoutParams = lp
        }

        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]

        holder.title.text = movie.title
        holder.poster.loadThumbnail(movie.id, movie.coverUrl)

        // VJ badge
        val vjName = movie.vjName
        if (!vjName.isNullOrEmpty()) {
            holder.vjBadge.text = movie.vjName
            holder.vjBadge.visibility = View.VISIBLE
        } else {
            holder.vjBadge.visibility = View.GONE
        }

        // Premium logic & icons
        val context = holder.root.context
        // Read on every bind, so a change in status shows only on cards that bind again; a missing
        // key counts as "inactive".
        val prefs = context.getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)
        val subStatus = prefs.getString("subscription_status", "inactive") ?: "inactive"

        // This also excludes the literal text "null", which the badge check above does not, so
        // such a card shows the badge but neither the type icon nor the lock.
        val isUgandan = !vjName.isNullOrEmpty() && movie.vjName != "null"

        if (isUgandan) {
            holder.typeIcon?.visibility = View.VISIBLE
            if (movie.isSeries) {
                holder.typeIcon?.setImageResource(R.drawable.ic_tv)
            } else {
                holder.typeIcon?.setImageResource(R.drawable.ic_movies)
            }
        } else {
            holder.typeIcon?.visibility = View.GONE
        }

        // Any status other than exactly "active" locks cards that have a VJ.
        if (isUgandan && subStatus != "active") {
            holder.premiumLock?.visibility = View.VISIBLE
        } else {
            holder.premiumLock?.visibility = View.GONE
        }

        // Progress indicator
        if (movie.watchDuration > 0L && movie.watchProgress > 0L) {
            // The result is truncated to an integer percent: 1,800,000 ms watched of 7,200,000 ms
            // gives 25.
            val percent = ((movie.watchProgress.toDouble() / movie.watchDuration.toDouble()) * 100).toInt()
            holder.progressBar?.visibility = View.VISIBLE
            holder.progressBar?.progress = percent
        } else {
            holder.progressBar?.visibility = View.GONE
        }

        // Focus change: scale up, mark selected, gain elevation
        holder.root.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // A focused card grows 15% and gains elevation so it draws above its neighbours;
                // isSelected follows focus and is reset when focus leaves.
                v.animate()
                    .scaleX(1.15f)
                    .scaleY(1.15f)
                    .translationZ(12f)
                    .setDuration(200)
                    .start()
                v.isSelected = true
            } else {
                v.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationZ(0f)
                    .setDuration(200)
                    .start()
                v.isSelected = false
            }
        }

        // Key listener: D-Pad navigation
        holder.root.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // The position is read when the key is pressed, not when the card was bound, so it
                // stays correct after items move.
                val position = holder.bindingAdapterPosition
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val ctx = v.context
                        // In the five-column search grid, positions 0, 5, 10 and so on form the
                        // left column, and LEFT from there moves focus to the keyboard. Returning
                        // false lets the normal focus search go ahead.
                        if (ctx is TvSearchActivity && position % 5 == 0) {
                            ctx.focusKeyboard()
                            true
                        } else {
                            false
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        val ctx = v.context
                        if (ctx is TvCategoryActivity) {
                            // Spanning across 7 items
                            if (position in 0..6) {
                                ctx.focusBottomFilter()
                                true
                            } else {
                                false
                            }
                        } else if (ctx is TvSearchActivity) {
                            // Spanning across 5 columns
                            if (position in 0..4) {
                                // Consume the key so focus stays in the top row
                                true
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            } else {
                false
            }
        }

        // The movie is captured at bind time, and the card is bound again whenever its item
        // changes.
        holder.root.setOnClickListener {
            val ctx = holder.root.context
            if (onItemClick != null) {
                onItemClick!!(movie)
            } else {
                // These extra keys are the contract with the detail screen; renaming one here
                // means renaming it where it is read.
                val intent = Intent(ctx, TvMovieDetailActivity::class.java).apply {
                    putExtra("movie_id", movie.id)
                    putExtra("movie_title", movie.title)
                    putExtra("is_series", movie.isSeries)
                    putExtra("movie_cover", movie.coverUrl)
                    putExtra("movie_rating", movie.rating)
                    putExtra("movie_year", movie.year)
                    putExtra("movie_genre", movie.genre)
                    putExtra("movie_vj", movie.vjName)
                    putExtra("movie_premium", movie.isPremium)
                }
                ctx.startActivity(intent)
            }
        }

        // The long press is always consumed, even with no callback set, so it never also fires the
        // click.
        holder.root.setOnLongClickListener {
            onItemLongClick?.invoke(movie)
            true
        }
    }

    override fun getItemCount(): Int = movies.size

    /**
     * The last three views are nullable, so the bind skips them through safe calls when the
     * inflated layout lacks those ids.
     */
    class MovieViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: FrameLayout = view.findViewById(R.id.movieCardRoot)
        val poster: ImageView = view.findViewById(R.id.moviePoster)
        val title: TextView = view.findViewById(R.id.movieTitle)
        val vjBadge: TextView = view.findViewById(R.id.card_vj_badge)
        val typeIcon: ImageView? = view.findViewById(R.id.iv_type_icon)
        val premiumLock: ImageView? = view.findViewById(R.id.iv_premium_lock)
        val progressBar: ProgressBar? = view.findViewById(R.id.card_progress)
    }
}
