/*
 * Binds a horizontal shelf of movie cards for a TV home screen. Each card loads its cover with
 * Glide, sizes itself by genre, shows a type icon, premium lock and watch-progress bar, and scales
 * up when focused. Cards whose genre is "History" act as Continue Watching entries: they use a
 * landscape size, open the player directly, and offer a long-press dialog. That dialog deletes
 * history in the database on an IO coroutine, then edits the adapter's list on the main thread.
 * Binding near the end of the list asks the caller for more items through onLoadMore.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.rensavan.app.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The adapter keeps a reference to the list it is given, not a copy, so the long-press removals
 * below change the caller's list too.
 */
class TvHomeInnerAdapter(
    private var movies: MutableList<Movie>,
    var onLoadMore: (() -> Unit)? = null
) : RecyclerView.Adapter<TvHomeInnerAdapter.MovieViewHolder>() {

    fun updateMovies(newMovies: MutableList<Movie>) {
        // The adapter shows the bound section's own list, so a Continue Watching removal reaches
        // the section. A recycled holder takes the new section's list rather than copying it into
        // the previous section's, and the row is redrawn, which also shows a page appended in place.
        this.movies = newMovies
        notifyDataSetChanged()
    }

    /**
     * The last three views are nullable, so a layout without them still binds; each safe call on
     * them then does nothing.
     */
    class MovieViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.posterCardTitle)
        val coverView: ImageView = view.findViewById(R.id.posterCardCover)
        val root: View = view.findViewById(R.id.shelfCardRoot)
        val typeIcon: ImageView? = view.findViewById(R.id.iv_type_icon)
        val premiumLock: ImageView? = view.findViewById(R.id.iv_premium_lock)
        val progressBar: ProgressBar? = view.findViewById(R.id.pb_watch_progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_shelf_card, parent, false)
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]
        holder.titleView.text = movie.title
        Glide.with(holder.coverView.context)
            .load(movie.coverUrl)
            .into(holder.coverView)

        // Resize dynamically based on category for horizontal row alignment
        val context = holder.root.context
        val layoutParams = holder.root.layoutParams
        
        // Both branches set width and height, so a recycled holder never keeps the other genre's
        // size. At density 2.0 a History card is 360 by 270 px, and any other card is 248 by 404
        // px.
        if (movie.genre == "History") {
            // 4:3 landscape proportion
            layoutParams.width = (180 * context.resources.displayMetrics.density).toInt()
            layoutParams.height = (135 * context.resources.displayMetrics.density).toInt()
        } else {
            // Portrait poster proportion
            layoutParams.width = (124 * context.resources.displayMetrics.density).toInt()
            layoutParams.height = (202 * context.resources.displayMetrics.density).toInt()
        }
        holder.root.layoutParams = layoutParams

        // The subscription status is read on every bind. A missing key or a null value counts as
        // "inactive".
        val prefs = holder.root.context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val subStatus = prefs.getString("subscription_status", "inactive") ?: "inactive"
        // A blank vjName, or the literal text "null", gives false.
        val isUgandan = !movie.vjName.isNullOrBlank() && movie.vjName != "null"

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

        // Any status other than exactly "active" shows the lock on these cards, for example
        // "expired".
        if (isUgandan && subStatus != "active") {
            holder.premiumLock?.visibility = View.VISIBLE
        } else {
            holder.premiumLock?.visibility = View.GONE
        }

        // Both values must be positive. With progress 1200 and duration 3600, both converted with
        // toInt, the bar is one third full.
        if (movie.watchProgress > 0 && movie.watchDuration > 0) {
            holder.progressBar?.visibility = View.VISIBLE
            holder.progressBar?.max = movie.watchDuration.toInt()
            holder.progressBar?.progress = movie.watchProgress.toInt()
        } else {
            holder.progressBar?.visibility = View.GONE
        }

        // Android TV focus scaling animations
        holder.root.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).translationZ(8f).setDuration(200).start()
                v.isSelected = true
                
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(200).start()
                v.isSelected = false
                
            }
        }

        // The listener captures this bind's movie and is replaced on rebind. History cards pass
        // fewer extras and use the key "episode", while detail screens get "movie_episode".
        holder.root.setOnClickListener {
            val ctx = holder.root.context
            if (movie.genre == "History") {
                val intent = Intent(ctx, PlayerActivity::class.java).apply {
                    putExtra("movie_id", movie.id)
                    putExtra("movie_title", movie.title)
                    putExtra("is_series", movie.isSeries)
                    putExtra("movie_cover", movie.coverUrl)
                    putExtra("episode", movie.episode)
                }
                ctx.startActivity(intent)
            } else {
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
                    putExtra("movie_episode", movie.episode)
                }
                ctx.startActivity(intent)
            }
        }

        // Only History cards get the dialog. Other cards clear the listener so a recycled holder
        // drops it.
        if (movie.genre == "History") {
            holder.root.setOnLongClickListener {
                val ctx = holder.root.context
                AlertDialog.Builder(ctx)
                    .setTitle("Continue Watching")
                    .setItems(arrayOf("Remove from Continue Watching", "Clear all history")) { _, which ->
                        val scope = CoroutineScope(Dispatchers.IO)
                        val db = AppDatabase.getDatabase(ctx).appDao()
                        // The profile is chosen when the item is picked, so deletes apply only to
                        // the kids or the adult history.
                        val activeProfile = if (UserProfileManager.isTvKidsProfile(ctx)) "kids" else "adult"
                        scope.launch {
                            if (which == 0) {
                                if (movie.isSeries) {
                                    db.deleteHistoryForSeries(movie.id, activeProfile)
                                } else {
                                    db.deleteHistory(movie.id, activeProfile)
                                }
                                // Adapter notifications must run on the main thread, so the list
                                // edit switches back to Main after the database call.
                                withContext(Dispatchers.Main) {
                                    // The position is read when the delete finishes, not when it
                                    // was clicked, because rows may have moved. If the holder is
                                    // no longer bound, nothing is removed.
                                    val pos = holder.bindingAdapterPosition
                                    if (pos != RecyclerView.NO_POSITION) {
                                        this@TvHomeInnerAdapter.movies.removeAt(pos)
                                        notifyItemRemoved(pos)
                                    }
                                }
                            } else {
                                db.clearAllHistory(activeProfile)
                                withContext(Dispatchers.Main) {
                                    // The size is taken before clear(). With 7 items, the range 0
                                    // to 7 is reported removed.
                                    val sizeBefore = this@TvHomeInnerAdapter.movies.size
                                    this@TvHomeInnerAdapter.movies.clear()
                                    notifyItemRangeRemoved(0, sizeBefore)
                                }
                            }
                        }
                    }
                    .show()
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        } else {
            holder.root.setOnLongClickListener(null)
        }

        // With 20 items, binding positions 16 to 19 calls onLoadMore, and each of those binds
        // calls it again. With 4 or fewer items, every bind calls it.
        if (position >= movies.size - 4) {
            onLoadMore?.invoke()
        }
    }

    /**
     * The count follows whichever list is current, so swaps and removals are reflected.
     */
    override fun getItemCount(): Int = movies.size
}
