/*
 * Shows each Movie as a banner card with its backdrop loaded through Glide, and opens
 * TvMovieDetailActivity with the movie's fields when a card is clicked. The movies list is fixed
 * at construction, and the item count and positions come straight from it.
 */
package com.rensavan.app

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class TvHomeHeroAdapter(
    private val movies: List<Movie>
) : RecyclerView.Adapter<TvHomeHeroAdapter.HeroViewHolder>() {

    class HeroViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coverView: ImageView = view.findViewById(R.id.bannerCardCover)
        val root: View = view.findViewById(R.id.bannerCardRoot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeroViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_banner_card, parent, false)
        return HeroViewHolder(view)
    }

    override fun onBindViewHolder(holder: HeroViewHolder, position: Int) {
        val movie = movies[position]
        // The request is tied to this ImageView, so when a holder is recycled, loading into it
        // replaces the earlier image request.
        Glide.with(holder.coverView.context)
            .load(movie.backdropUrl)
            .into(holder.coverView)

        holder.root.setOnClickListener {
            val context = it.context
            // TvHomeHeroSmallAdapter sends the same keys to this activity, so key names must be
            // kept in step in both places. The card displays backdropUrl, but the cover extra
            // carries coverUrl.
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
}
