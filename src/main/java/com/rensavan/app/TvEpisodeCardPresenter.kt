/*
 * A leanback presenter for episode cards that shows an episode number taken from the movie id,
 * padded to two digits, and enlarges the focused card. The number is parsed on each bind. The
 * focus listener is also set on each bind, replacing the one from the view's previous item.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter

class TvEpisodeCardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_episode, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val movie = item as Movie
        val tvNumber = viewHolder.view.findViewById<TextView>(R.id.tv_episode_number)
        
        // For example, "episode_7_2" gives "7", shown as "07", and "episode_12" gives "12"; a part
        // that is not a number is shown as it is.
        val rawNumStr = movie.id.replace("episode_", "").split("_")[0]
        val formattedNum = rawNumStr.toIntOrNull()?.let {
            if (it < 10) "0$it" else "$it"
        } ?: rawNumStr
        
        tvNumber.text = formattedNum
        
        // Gaining focus scales the card up by a tenth and brightens the number, and losing focus
        // restores both.
        viewHolder.view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                tvNumber.setTextColor(Color.WHITE)
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                tvNumber.setTextColor(Color.parseColor("#CCCCCC"))
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
