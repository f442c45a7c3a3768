/*
 * Binds a list of Movie records to RecyclerView cards, using either a grid layout or a fixed-width
 * horizontal card depending on isGridMode. Each bind fills the title, poster, badges, rating, lock
 * icon and watch progress, then attaches click handlers. The adapter owns its list: updateMovies
 * swaps in a copy, appendMovies extends it, and clearMovies empties it. Holder views other than
 * poster and title are nullable, and binding skips any that are absent.
 */
package com.rensavan.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MovieAdapter(
    private var movies: MutableList<Movie> = mutableListOf(),
    var isGridMode: Boolean = false,
    private val onItemClick: (Movie) -> Unit = {}
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    var onItemLongClick: ((Movie) -> Boolean)? = null

    // Every position shares the one view type read from isGridMode at call time, so rows already
    // on screen change layout only when they are rebound.
    override fun getItemViewType(position: Int): Int {
        return if (isGridMode) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val layout = if (viewType == 1) R.layout.item_movie_grid else R.layout.item_movie_card
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        if (viewType == 0) {
            // Horizontal rows: size cards so about three and a half fit on screen
            val metrics = parent.context.resources.displayMetrics
            val screenWidth = metrics.widthPixels
            // Reserves 16 dp of padding, written as four times 4 dp and converted to pixels.
            val paddingPx = 4 * 4 * metrics.density
            // Example: 1080 px wide at density 3 gives (1080 - 48) / 3.5 = 294.86, truncated to
            // 294 px.
            val calculatedWidth = ((screenWidth - paddingPx) / 3.5f).toInt()
            val lp = RecyclerView.LayoutParams(calculatedWidth, RecyclerView.LayoutParams.WRAP_CONTENT)
            // The 8 dp end margin becomes 24 px at density 3.
            lp.marginEnd = (8 * metrics.density).toInt()
            view.layoutParams = lp
        }
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]
        holder.title.text = movie.title

        val ctx = holder.poster.context
        // Once the title is set, binding stops if the hosting activity is destroyed or finishing,
        // so no poster load or listener setup runs for it.
        if (ctx is Activity && (ctx.isDestroyed || ctx.isFinishing)) return

        holder.poster.loadThumbnail(movie.id, movie.coverUrl)

        // Premium outranks new, so a movie with both flags shows only the premium badge. Every
        // branch sets both badges because holders are recycled.
        if (movie.isPremium) {
            holder.badgePremium?.visibility = View.VISIBLE
            holder.badgeNew?.visibility = View.GONE
        } else if (movie.isNew) {
            holder.badgeNew?.visibility = View.VISIBLE
            holder.badgePremium?.visibility = View.GONE
        } else {
            holder.badgePremium?.visibility = View.GONE
            holder.badgeNew?.visibility = View.GONE
        }

        holder.rating?.let {
            val ratingVal = movie.rating
            // A blank value, "0" or "0.0" hides the rating; any other text, such as "7.5", is
            // shown as it is.
            if (!ratingVal.isNullOrBlank() && ratingVal != "0" && ratingVal != "0.0") {
                it.text = ratingVal
                it.visibility = View.VISIBLE
            } else { it.visibility = View.GONE }
        }

        holder.seriesBadge?.visibility = if (movie.isSeries) View.VISIBLE else View.GONE

        val context = ctx
        context?.let {
            val prefs = it.getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)
            // A missing subscription_status counts as inactive, so only the exact value "active"
            // hides the lock.
            val subStatus = prefs.getString("subscription_status", "inactive") ?: "inactive"
            // vjName counts as set only when it is not blank and is not the literal text "null".
            val isUgandan = movie.vjName.isNotBlank() && movie.vjName != "null"
            holder.premiumLock?.visibility = if (isUgandan && subStatus != "active") View.VISIBLE else View.GONE
        }

        // Both values must be positive, which also rules out dividing by zero.
        if (movie.watchDuration > 0 && movie.watchProgress > 0) {
            // The percentage is truncated: 2700 of 5400 gives 50.
            val percent = ((movie.watchProgress.toDouble() / movie.watchDuration.toDouble()) * 100).toInt()
            holder.progressBar?.visibility = View.VISIBLE
            holder.progressBar?.progress = percent
        } else {
            holder.progressBar?.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            // onItemClick runs in the end action of the 80 ms shrink, alongside the start of the
            // grow-back, so it fires about 80 ms after the tap.
            it.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).withEndAction {
                it.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
                onItemClick(movie)
            }.start()
        }

        holder.itemView.setOnLongClickListener {
            // With no long-click handler this returns false, so the long press is not consumed.
            return@setOnLongClickListener onItemLongClick?.invoke(movie) ?: false
        }
    }

    override fun getItemCount() = movies.size

    fun updateMovies(newMovies: List<Movie>) {
        // Takes a new mutable copy, so later changes to the caller's list don't reach the adapter.
        movies = newMovies.toMutableList()
        notifyDataSetChanged()
    }

    fun appendMovies(newMovies: List<Movie>) {
        val startPos = movies.size
        movies.addAll(newMovies)
        // Only the added range is announced, so existing rows keep their views.
        notifyItemRangeInserted(startPos, newMovies.size)
    }

    fun clearMovies() {
        movies.clear()
        notifyDataSetChanged()
    }

    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.card_poster)
        val title: TextView = itemView.findViewById(R.id.card_title)
        val badgePremium: TextView? = itemView.findViewById(R.id.badge_premium)
        val badgeNew: TextView? = itemView.findViewById(R.id.badge_new)
        val rating: TextView? = itemView.findViewById(R.id.card_rating)
        val seriesBadge: TextView? = itemView.findViewById(R.id.card_series_badge)
        val premiumLock: ImageView? = itemView.findViewById(R.id.iv_premium_lock)
        val progressBar: ProgressBar? = itemView.findViewById(R.id.card_progress)
    }
}
