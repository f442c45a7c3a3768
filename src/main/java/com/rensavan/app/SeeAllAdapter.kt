/*
 * Feeds a RecyclerView from a mutable list of Movie rows. Each row shows a title, a rating, an
 * optional description, a lock icon and a poster, and taps on the row or its watch button go to
 * the onItemClick callback. Within this class the list changes only through addMovies, clearMovies
 * and updateMovies, and each of them notifies the view so positions stay in step with the list.
 * Lock visibility is read from shared preferences on every bind, so a changed subscription status
 * shows up on rows as they are rebound.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class SeeAllAdapter(
    private val movies: MutableList<Movie>,
    private val onItemClick: (Movie) -> Unit
) : RecyclerView.Adapter<SeeAllAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.movie_poster)
        val title: TextView = itemView.findViewById(R.id.movie_title)
        val rating: TextView = itemView.findViewById(R.id.movie_rating)
        val desc: TextView = itemView.findViewById(R.id.movie_desc)
        val btnWatch: TextView = itemView.findViewById(R.id.btn_watch)
        /**
         * Typed nullable so that, with a layout lacking this view, binding just skips the lock
         * toggle.
         */
        val premiumLock: ImageView? = itemView.findViewById(R.id.iv_premium_lock)
        
        init {
            // A row whose change is still pending has no position and ignores the tap.
            itemView.setOnClickListener {
                // getOrNull turns the pending position (-1) or a stale index into null, so no
                // callback fires.
                movies.getOrNull(adapterPosition)?.let(onItemClick)
            }
            btnWatch.setOnClickListener {
                movies.getOrNull(adapterPosition)?.let(onItemClick)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_see_all_movie, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val movie = movies[position]
        holder.title.text = movie.title
        // For example, a rating of "8.1" shows as "⭐ 8.1" and an empty one as "⭐ N/A". A blank but
        // non-empty rating still takes the first branch.
        holder.rating.text = if (movie.rating.isNotEmpty()) "⭐ ${movie.rating}" else "⭐ N/A"
        // Both branches set visibility because holders are reused, and a row without a description
        // must not keep a previous row's text visible.
        if (movie.description.isNotBlank()) {
            holder.desc.text = movie.description
            holder.desc.visibility = View.VISIBLE
        } else {
            holder.desc.visibility = View.GONE
        }

        // --- PREMIUM LOCK LOGIC ---
        val context = holder.itemView.context
        val prefs = context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        // A missing key and a stored null both count as "inactive".
        val subStatus = prefs.getString("subscription_status", "inactive") ?: "inactive"
        // This is false for a null vjName, a blank one, or the literal text "null". Only a real
        // name marks the row.
        val isUgandan = movie.vjName?.isNotBlank() == true && movie.vjName != "null"
        
        // Any status other than exactly "active" shows the lock on such rows.
        if (isUgandan && subStatus != "active") {
            holder.premiumLock?.visibility = View.VISIBLE
        } else {
            holder.premiumLock?.visibility = View.GONE
        }

        val activity = context as? Activity
        // Glide rejects a destroyed activity as its context, so binding stops here and the poster
        // view is left untouched.
        if (activity != null && (activity.isDestroyed || activity.isFinishing)) return
        
        // With both caches off, every bind fetches the poster again from its URL.
        Glide.with(context)
            .load(movie.coverUrl)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(holder.poster)
    }

    override fun getItemCount(): Int = movies.size

    fun addMovies(newMovies: List<Movie>) {
        // The start is taken before addAll. For example, with 20 rows and 10 new ones, positions
        // 20 to 29 are reported as inserted.
        val startPosition = movies.size
        movies.addAll(newMovies)
        notifyItemRangeInserted(startPosition, newMovies.size)
    }

    fun clearMovies() {
        movies.clear()
        notifyDataSetChanged()
    }

    fun updateMovies(newMovies: List<Movie>) {
        movies.clear()
        movies.addAll(newMovies)
        notifyDataSetChanged()
    }
}
