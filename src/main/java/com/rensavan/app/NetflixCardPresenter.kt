/*
 * Builds Leanback cards that widen and swap a poster for a backdrop with details when focused.
 * onCreateViewHolder inflates the card once and attaches a focus listener that drives every focus
 * animation. onBindViewHolder fills the title, subtitle and both images for each Movie.
 * onUnbindViewHolder cancels the image loads. The width animator lives in a local variable
 * captured by that card's listener, so each card tracks only its own running animation.
 */
package com.rensavan.app

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class NetflixCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_netflix_card, parent, false)
        
        val imageContainer = view.findViewById<View>(R.id.card_image_container)
        val poster = view.findViewById<ImageView>(R.id.card_poster)
        val backdrop = view.findViewById<ImageView>(R.id.card_backdrop)
        val details = view.findViewById<View>(R.id.card_details)

        // The running width animation, cancelled when focus changes again before it ends.
        var widthAnim: ValueAnimator? = null
        // The listener fires on both focus gain and loss, so each branch must fully undo the
        // other's visual state.
        view.setOnFocusChangeListener { v, hasFocus ->
            widthAnim?.cancel()
            // The width is 0 until the card has been laid out once.
            val startWidth = imageContainer.width
            
            val density = v.context.resources.displayMetrics.density
            // Sizes are in dp scaled to pixels; at density 2.0 that gives 700 px focused and 300
            // px collapsed.
            val endWidth = if (hasFocus) (350 * density).toInt() else (150 * density).toInt()

            // An unmeasured card or one already at the target width is resized directly, so
            // nothing animates from a width of 0.
            if (startWidth > 0 && startWidth != endWidth) {
                val anim = ValueAnimator.ofInt(startWidth, endWidth)
                anim.addUpdateListener { valueAnimator ->
                    val w = valueAnimator.animatedValue as Int
                    // Reassigning layoutParams requests a new layout; changing lp.width alone
                    // would not resize the view.
                    val lp = imageContainer.layoutParams
                    lp.width = w
                    imageContainer.layoutParams = lp
                }
                anim.duration = 250
                anim.start()
                widthAnim = anim
            } else {
                val lp = imageContainer.layoutParams
                lp.width = endWidth
                imageContainer.layoutParams = lp
            }

            if (hasFocus) {
                // Expanded state: Fade poster, show backdrop & details
                poster.animate().alpha(0f).setDuration(150).start()
                backdrop.visibility = View.VISIBLE
                // Alpha is reset to 0 so the fade always starts from transparent, even if an
                // earlier collapse was cut short.
                backdrop.alpha = 0f
                backdrop.animate().alpha(1f).setDuration(300).start()
                
                details.visibility = View.VISIBLE
                details.alpha = 0f
                // Collapsing moves the details up by 10 px, so expanding snaps them back to 0
                // before they fade in.
                details.translationY = 0f
                details.animate().alpha(1f).translationY(0f).setDuration(300).start()
                
                // Raising translationZ draws the focused card above its neighbours.
                v.animate().translationZ(10f).setDuration(250).start()

            } else {
                // Collapsed state: Show poster, hide backdrop & details
                poster.animate().alpha(1f).setDuration(300).start()
                
                // Visibility switches to INVISIBLE only after the fade ends, so the fade-out stays
                // visible and the view keeps its layout space.
                backdrop.animate().alpha(0f).setDuration(150).withEndAction {
                    backdrop.visibility = View.INVISIBLE
                }.start()
                
                details.animate().alpha(0f).translationY(-10f).setDuration(150).withEndAction {
                    details.visibility = View.INVISIBLE
                }.start()

                v.animate().translationZ(0f).setDuration(250).start()
            }
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Items that are not a Movie are skipped and keep whatever the view last showed.
        val movie = item as? Movie ?: return
        
        val poster = viewHolder.view.findViewById<ImageView>(R.id.card_poster)
        val backdrop = viewHolder.view.findViewById<ImageView>(R.id.card_backdrop)
        val title = viewHolder.view.findViewById<TextView>(R.id.card_title)
        val subtitle = viewHolder.view.findViewById<TextView>(R.id.card_subtitle)
        
        title.text = movie.title
        subtitle.text = if (movie.isSeries) "Series" else "Movie"
        
        // These three action ids show the launcher icon instead of loading images from the
        // network.
        if (movie.id == "action_login" || movie.id == "action_logout" || movie.id == "action_payments") {
            poster.setImageResource(R.mipmap.ic_launcher)
            backdrop.setImageResource(R.mipmap.ic_launcher)
            title.text = movie.title
        } else {
            // Each image falls back to the other URL when its own is blank; for example, a blank
            // coverUrl gives a poster loaded from backdropUrl.
            val posterUrl = if (movie.coverUrl.isNotBlank()) movie.coverUrl else movie.backdropUrl
            Glide.with(viewHolder.view.context)
                .load(posterUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(poster)

            val backdropUrl = if (movie.backdropUrl.isNotBlank()) movie.backdropUrl else movie.coverUrl
            Glide.with(viewHolder.view.context)
                .load(backdropUrl)
                .into(backdrop)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val poster = viewHolder.view.findViewById<ImageView>(R.id.card_poster)
        val backdrop = viewHolder.view.findViewById<ImageView>(R.id.card_backdrop)
        // Clearing stops pending loads so a recycled card cannot receive a late image meant for
        // its earlier item.
        Glide.with(viewHolder.view.context).clear(poster)
        Glide.with(viewHolder.view.context).clear(backdrop)
    }
}
