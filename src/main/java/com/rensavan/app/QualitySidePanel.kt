/*
 * Shows a side panel of stream qualities, each a label paired with a resolution value. The adapter
 * is built inline, reuses the episode item layout and highlights the entry equal to
 * currentResolution. Picking a different entry stores it in currentResolution and records the
 * playback position, then calls loadStream with both values already set.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

fun PlayerActivity.showQualitySidePanel(qualities: List<Pair<String, Int>>) {
    // Nothing is shown when the activity is destroyed or finishing.
    if (isDestroyed || isFinishing) return

    val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_episode, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val quality = qualities[position]
            val tv = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
            tv.text = quality.first

            if (quality.second == currentResolution) {
                tv.setTextColor(Color.parseColor("#00D2F5"))
            } else {
                tv.setTextColor(Color.WHITE)
            }

            // A focused row grows by 5 percent and gets a translucent white background. Losing
            // focus restores the normal scale and a transparent background.
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    v.setBackgroundColor(Color.parseColor("#33FFFFFF"))
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.setBackgroundColor(Color.TRANSPARENT)
                }
            }

            holder.itemView.setOnClickListener {
                hideSidePanel()
                // Choosing the quality already in use only closes the panel. Otherwise the
                // position is saved before reloading so playback can resume there, falling back to
                // 0 when there is no player.
                if (quality.second != currentResolution) {
                    currentResolution = quality.second
                    savedPlaybackPosition = player?.currentPosition ?: 0L
                    loadStream()
                }
            }
        }

        override fun getItemCount(): Int = qualities.size
    }

    showSidePanel("Select Quality", adapter)
}
