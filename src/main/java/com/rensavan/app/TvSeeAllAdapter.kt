/*
 * Binds a list of Movie items into shelf cards, each of which opens TvMovieDetailActivity with the
 * movie's fields as extras. On every bind it reads "subscription_status" from "pica_prefs" to
 * decide on a lock badge. The type icon and the lock can appear only for movies with a usable
 * vjName. The adapter keeps the list as given and never changes it.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class TvSeeAllAdapter(private val movies: List<Movie>) : RecyclerView.Adapter<TvSeeAllAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_shelf_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val movie = movies[position]
        holder.title.text = movie.title

        Glide.with(holder.cover.context)
            .load(movie.coverUrl)
            .into(holder.cover)

        val context = holder.root.context
        val prefs = context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        // Read on every bind, so a status change shows on cards as they are rebound, not on cards
        // already on screen.
        val subStatus = prefs.getString("subscription_status", "inactive") ?: "inactive"

        // A literal "null" string counts as absent, the same as null, empty or blank values.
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

        // The lock shows only on isUgandan items while the status is anything other than "active";
        // other items never show it, whatever the subscription.
        if (isUgandan && subStatus != "active") {
            holder.premiumLock?.visibility = View.VISIBLE
        } else {
            holder.premiumLock?.visibility = View.GONE
        }

        // Listeners are set again on every bind because holders are reused for other positions and
        // must capture the movie bound now.
        holder.root.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).translationZ(8f).setDuration(150).start()
                v.isSelected = true
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
                v.isSelected = false
            }
        }

        holder.root.setOnClickListener {
            // Passes the bound movie's fields as named extras; renaming a key here changes what
            // the receiving screen finds under it.
            val intent = Intent(context, TvMovieDetailActivity::class.java).apply {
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
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = movies.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.posterCardCover)
        val title: TextView = view.findViewById(R.id.posterCardTitle)
        val root: View = view.findViewById(R.id.shelfCardRoot)
        /**
         * Nullable because findViewById returns null when the inflated layout lacks this id; the
         * safe calls in onBindViewHolder then do nothing for that card.
         */
        val typeIcon: ImageView? = view.findViewById(R.id.iv_type_icon)
        val premiumLock: ImageView? = view.findViewById(R.id.iv_premium_lock)
    }
}
