/*
 * Leanback presenter for a wide movie card that grows and lifts while focused and shows the title
 * over a Glide-loaded image. Binding prefers the backdrop URL and falls back to the cover URL.
 * Unbinding clears the Glide request on the same ImageView, so a recycled card gets no stale
 * image.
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

class BannerCardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_banner_card, parent, false)
        // The listener is set once per created view, so it persists across rebinds. Gaining focus
        // animates to 1.05 scale and 10 elevation over 200 ms, and losing it animates back to 1
        // and 0.
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).translationZ(10f).setDuration(200).start()
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(200).start()
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val movie = item as? Movie ?: return
        val view = viewHolder.view
        val image = view.findViewById<ImageView>(R.id.card_backdrop)
        val title = view.findViewById<TextView>(R.id.card_title)

        title.text = movie.title
        // A whitespace-only backdrop counts as missing, so a backdrop of " " loads coverUrl
        // instead.
        val bg = if (movie.backdropUrl.isNotBlank()) movie.backdropUrl else movie.coverUrl
        Glide.with(view.context)
            .load(bg)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val view = viewHolder.view
        val image = view.findViewById<ImageView>(R.id.card_backdrop)
        Glide.with(view.context).clear(image)
    }
}
