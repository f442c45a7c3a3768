/*
 * Feeds a RecyclerView-backed pager with full-bleed poster pages that appear to loop forever.
 * getItemCount reports Int.MAX_VALUE whenever the list is non-empty, and onBindViewHolder folds
 * any adapter position back onto the list with a modulo, so the pager can keep scrolling from
 * wherever it starts. Each bind loads the cover through Glide and wires both the page and the
 * poster to onItemClick, which falls back to onWatchClick when no separate handler is given.
 * updateMovies swaps the list and triggers a full rebind, so it belongs on the main thread like
 * any adapter notification.
 */
package com.rensavan.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * onItemClick defaults to onWatchClick, so a caller passing only the required handlers gets watch
 * behaviour on a plain tap.
 */
class HeroPagerAdapter(
    private var movies: List<Movie>,
    private val onWatchClick: (Movie) -> Unit,
    private val onListClick: (Movie) -> Unit,
    private val onItemClick: (Movie) -> Unit = onWatchClick
) : RecyclerView.Adapter<HeroPagerAdapter.HeroPageViewHolder>() {

    inner class HeroPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.hero_poster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeroPageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hero_page, parent, false)
        return HeroPageViewHolder(view)
    }

    override fun onBindViewHolder(holder: HeroPageViewHolder, position: Int) {
        if (movies.isEmpty()) return
        // Maps the huge virtual position onto a real index: with 5 movies, position 12 binds
        // movies[2] and position 1000 binds movies[0].
        val realPosition = position % movies.size
        val movie = movies[realPosition]

        // Skip image loading when the hosting context is already gone.
        val ctx = holder.poster.context
        if (ctx.isDestroyed()) return

        try {
            // Loading with the application context ties the request to the app's lifecycle rather
            // than the hosting activity's, and centerCrop fills the poster view edge to edge.
            Glide.with(ctx.applicationContext)
                .load(movie.coverUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(holder.poster)
        } catch (_: Throwable) {
            // never let a bind-time image-loading failure bring the dashboard down
        }

        // Tapping the page opens the movie
        holder.itemView.setOnClickListener { onItemClick(movie) }
        holder.poster.setOnClickListener { onItemClick(movie) }
    }

    override fun getItemCount(): Int {
        // Zero items shows an empty pager; otherwise the largest Int gives an effectively endless
        // range of positions for the modulo in onBindViewHolder.
        return if (movies.isEmpty()) 0 else Int.MAX_VALUE
    }

    /**
     * Replaces the list wholesale; notifyDataSetChanged rebinds every visible page because the
     * same virtual positions now map to different movies.
     */
    fun updateMovies(newMovies: List<Movie>) {
        movies = newMovies
        notifyDataSetChanged()
    }
}
