/*
 * Leanback presenter that builds ImageCardViews for Movie items, colours the info area by
 * selection state, and fills in a title, a type label and a 200 by 300 image. Binding splits on
 * one special id, which gets the launcher icon and an Account label. Every other item gets Series
 * or Movie and a thumbnail through loadThumbnail. Unbinding drops the badge and main image, so a
 * recycled card starts without the old picture.
 */
package com.rensavan.app

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

class CardPresenter : Presenter() {

    /**
     * The value is shared by all view holders of this presenter and is only filled on the first
     * onCreateViewHolder call.
     */
    private var mDefaultCardImage: Drawable? = null

    companion object {
        private const val CARD_WIDTH = 200  // 2:3 ratio
        private const val CARD_HEIGHT = 300 // 2:3 ratio
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Load default image
        if (mDefaultCardImage == null) {
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.mipmap.ic_launcher)
        }

        val cardView = object : ImageCardView(parent.context) {
            // A selection change recolours the info area before the base class handles the new
            // state.
            override fun setSelected(selected: Boolean) {
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }

        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true

        // Set info area background
        updateCardBackgroundColor(cardView, false)

        return ViewHolder(cardView)
    }

    private fun updateCardBackgroundColor(view: ImageCardView, selected: Boolean) {
        val color = if (selected) {
            ContextCompat.getColor(view.context, R.color.pica_cyan)
        } else {
            ContextCompat.getColor(view.context, R.color.pica_panel)
        }

        view.setInfoAreaBackground(ColorDrawable(color))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val movie = item as? Movie
        // The cast relies on onCreateViewHolder always returning an ImageCardView. A non-Movie
        // item leaves the card's previous content in place.
        val cardView = viewHolder.view as ImageCardView

        if (movie != null) {
            cardView.titleText = movie.title
            cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
            // Special handling for 'Account' category
            if (movie.id == "action_login") {
                cardView.contentText = "Account"
                cardView.mainImageView?.setImageResource(R.mipmap.ic_launcher)
                // CENTER_INSIDE keeps the whole icon visible inside the card instead of cropping
                // it the way posters are.
                cardView.mainImageView?.scaleType = ImageView.ScaleType.CENTER_INSIDE
            } else {
                cardView.contentText = if (movie.isSeries) "Series" else "Movie"
                cardView.mainImageView?.scaleType = ImageView.ScaleType.CENTER_CROP

                // Load thumbnail
                val mainImageView = cardView.mainImageView
                if (mainImageView != null) {
                    mainImageView.loadThumbnail(movie.id, movie.coverUrl)
                }
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.badgeImage = null
        cardView.mainImage = null
    }
}
