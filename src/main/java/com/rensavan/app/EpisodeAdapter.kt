/*
 * Lists episodes in a RecyclerView, labelling each row with season, number and title and colouring
 * the row whose number equals the activity's currentEpisode. A tap sends the choice back to
 * PlayerActivity: it hides the side panel, updates currentEpisode and possibly localFilePath,
 * zeroes savedPlaybackPosition and then calls loadStream.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EpisodeAdapter(
    private val activity: PlayerActivity,
    private val eps: List<PlayerActivity.EpisodeItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = activity.layoutInflater.inflate(R.layout.item_episode, parent, false)
        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = eps[position]
        val tv = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
        tv.text = "S${item.season} E${item.number} - ${item.title}"

        // Only the episode number is compared, so season plays no part in which rows are
        // highlighted.
        if (item.number == activity.currentEpisode) {
            tv.setTextColor(Color.parseColor("#00D2F5"))
        } else {
            tv.setTextColor(Color.WHITE)
        }

        holder.itemView.setOnClickListener {
            activity.hideSidePanel()
            activity.currentEpisode = item.number
            // When the item has no local path, localFilePath keeps whatever value it already had.
            if (!item.localPath.isNullOrEmpty()) {
                activity.localFilePath = item.localPath
            }
            activity.savedPlaybackPosition = 0
            activity.loadStream()
        }
    }

    override fun getItemCount(): Int = eps.size
}
