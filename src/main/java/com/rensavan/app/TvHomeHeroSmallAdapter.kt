/*
 * Shows movies as small cover cards and marks one as selected by scaling it to 1.15 and raising
 * it. It calls onFocusChanged with the movie whenever a card gains focus. Setting selectedIndex
 * from outside posts a SELECTION payload to the old and new positions. The payload overload of
 * onBindViewHolder handles that payload by animating only scale and elevation, while a full bind
 * loads the cover and sets the state at once. Clicking a card opens TvMovieDetailActivity with the
 * movie's fields.
 */
package com.rensavan.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.noober.background.view.BLFrameLayout

class TvHomeHeroSmallAdapter(
    private val movies: List<Movie>,
    private val onFocusChanged: (Movie) -> Unit
) : RecyclerView.Adapter<TvHomeHeroSmallAdapter.HeroViewHolder>() {

    class HeroViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coverView: ImageView = view.findViewById(R.id.heroSmallCardCover)
        val root: BLFrameLayout = view.findViewById(R.id.heroSmallCardRoot)
        val premiumIcon: ImageView = view.findViewById(R.id.premiumIcon)
    }

    /**
     * Starts at 0, so the first card is drawn as selected before the caller sets anything. The
     * setter does not check values against movies.size, and setting the same value notifies that
     * position twice.
     */
    var selectedIndex: Int = 0
        set(value) {
            val old = field
            field = value
            // Both positions are refreshed. For example, moving from 2 to 5 sends the payload to
            // position 2, which shrinks, and to position 5, which grows.
            notifyItemChanged(old, "SELECTION")
            notifyItemChanged(value, "SELECTION")
        }

    /**
     * Each animation starts from the view's current values, so a change that interrupts a running
     * one carries on from where the view is instead of jumping.
     */
    private fun animateScale(view: View, targetScale: Float, targetZ: Float) {
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", view.scaleX, targetScale)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", view.scaleY, targetScale)
        val translationZ = ObjectAnimator.ofFloat(view, "translationZ", view.translationZ, targetZ)
        
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY, translationZ)
        animatorSet.duration = 250
        animatorSet.start()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeroViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_hero_small_card, parent, false)
        return HeroViewHolder(view)
    }

    override fun onBindViewHolder(holder: HeroViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only a bind that carries SELECTION skips the full rebind. Other payloads, or none, go to
        // super, which calls the two-argument onBindViewHolder.
        if (payloads.contains("SELECTION")) {
            val isSelected = position == selectedIndex
            holder.root.isSelected = isSelected
            if (isSelected) {
                animateScale(holder.root, 1.15f, 4f)
            } else {
                animateScale(holder.root, 1.0f, 0f)
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: HeroViewHolder, position: Int) {
        val movie = movies[position]
        Glide.with(holder.coverView.context)
            .load(movie.coverUrl)
            .into(holder.coverView)

        // Premium icon is always hidden
        holder.premiumIcon.visibility = View.GONE

        // Initial state setup for layout
        val isSelected = position == selectedIndex
        // These values are set directly rather than animated, so a freshly bound or recycled card
        // shows the right state at once.
        holder.root.isSelected = isSelected
        if (isSelected) {
            holder.root.scaleX = 1.15f
            holder.root.scaleY = 1.15f
            holder.root.translationZ = 4f
        } else {
            holder.root.scaleX = 1.0f
            holder.root.scaleY = 1.0f
            holder.root.translationZ = 0f
        }

        // Focus listener for hero card
        holder.root.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Focus changes the view's scale and isSelected but does not update selectedIndex.
                // The focused card and the adapter's selected card can therefore differ until the
                // caller sets selectedIndex.
                view.animate().scaleX(1.15f).scaleY(1.15f).translationZ(4f).setDuration(250).start()
                view.isSelected = true
                // Passes the movie captured when this position was bound.
                onFocusChanged(movie)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(250).start()
                view.isSelected = false
            }
        }

        holder.root.setOnClickListener {
            val context = it.context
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
