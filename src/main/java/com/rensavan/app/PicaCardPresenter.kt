/*
 * Builds Leanback cards that scale up, rise in elevation and fade in a title overlay when focused.
 * Focus animations are set once per view in onCreateViewHolder, and onBindViewHolder chooses the
 * image for each Movie. onUnbindViewHolder puts the view back in its unfocused state so a recycled
 * card does not start out enlarged.
 */
package com.rensavan.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class PicaCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_pica_card, parent, false)
        // Retrieve the title overlay container created in the layout
        val overlay: View? = view.findViewById(R.id.card_title_overlay)

        // Apply scale & Z-elevation on focus change; fade the overlay in/out
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // 1.1 enlarges the card by 10% around its pivot, and translationZ lifts it above
                // neighbouring cards.
                v.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .translationZ(16f)
                    .setDuration(200)
                    .start()
                overlay?.animate()?.alpha(1f)?.setDuration(250)?.start()
            } else {
                v.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationZ(0f)
                    .setDuration(200)
                    .start()
                overlay?.animate()?.alpha(0f)?.setDuration(200)?.start()
            }
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val movie = item as? Movie ?: return
        val poster = viewHolder.view.findViewById<ImageView>(R.id.card_poster)
        val title = viewHolder.view.findViewById<TextView>(R.id.card_title)
        title.text = movie.title

        // Action ids show the launcher icon with CENTER_INSIDE so the whole icon stays visible.
        if (movie.id == "action_login" || movie.id == "action_logout" || movie.id == "action_payments") {
            poster.setImageResource(R.mipmap.ic_launcher)
            poster.scaleType = ImageView.ScaleType.CENTER_INSIDE
        } else {
            // This card prefers the backdrop and falls back to the cover when the backdrop is
            // blank.
            val imageUrl = movie.backdropUrl.takeIf { it.isNotBlank() } ?: movie.coverUrl

            Glide.with(viewHolder.view.context)
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(poster)

            // scaleType is set on every bind because a recycled view may still carry CENTER_INSIDE
            // from an action item.
            poster.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Reset the focus state and clear the poster image
        val overlay = viewHolder.view.findViewById<View>(R.id.card_title_overlay)
        // A view can be unbound while focused or still animating, so its scale, elevation and
        // overlay are reset here by hand.
        overlay?.alpha = 0f
        viewHolder.view.scaleX = 1.0f
        viewHolder.view.scaleY = 1.0f
        viewHolder.view.translationZ = 0f
        val poster = viewHolder.view.findViewById<ImageView>(R.id.card_poster)
        Glide.with(viewHolder.view.context).clear(poster)
    }
}
