/*
 * Shows each fetched episode as a row with a radio icon and a season/episode title, and tapping a
 * row adds or removes its episode number in the caller's selected set. The selected set, the
 * all-selected flag and the master select-all icon are owned by the caller and changed here
 * directly, so the caller sees every toggle without a callback. Row data and item count both read
 * the activity's allFetchedEpisodes list, so that list must not change size without notifying the
 * adapter.
 */
package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class EpisodeSelectionAdapter(
    private val activityContext: MovieDetailActivity,
    private val localSelected: MutableSet<Int>,
    private val isAllSelectedRef: Ref.BooleanRef,
    private val ivSelectAllMaster: ImageView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = activityContext.layoutInflater.inflate(R.layout.item_download_episode_mb, parent, false)
        // An anonymous holder is enough because each bind looks up its views by id.
        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val epObj = activityContext.allFetchedEpisodes[position]
        
        val ivRadio = holder.itemView.findViewById<ImageView>(R.id.iv_radio_episode)
        val tvTitle = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
        val tvInfo = holder.itemView.findViewById<TextView>(R.id.tv_episode_info)

        val epNum = epObj.optInt("episode")
        var epTitle = epObj.optString("title")
        // A missing title, or the literal text "null", is shown as "Pilot".
        if (epTitle.isNullOrBlank() || epTitle == "null") epTitle = "Pilot"
        // Season defaults to 1, and both numbers are zero-padded: se 2 with episode 7 gives "S02
        // E07 • title".
        val seStr = String.format("%02d", epObj.optInt("se", 1))
        val epStr = String.format("%02d", epNum)
        
        tvTitle.text = "S$seStr E$epStr \u2022 $epTitle"
        tvInfo.visibility = View.GONE
        
        val isChecked = localSelected.contains(epNum)
        ivRadio.setImageResource(if (isChecked) R.drawable.ic_radio_selected_mb else R.drawable.ic_radio_unselected_mb)

        holder.itemView.setOnClickListener {
            if (localSelected.contains(epNum)) localSelected.remove(epNum) else localSelected.add(epNum)
            // Selection is keyed by episode number, so episodes sharing a number share one state
            // and the set can never reach the list size.
            isAllSelectedRef.element = localSelected.size == activityContext.allFetchedEpisodes.size
            ivSelectAllMaster.setImageResource(if (isAllSelectedRef.element) R.drawable.ic_radio_selected_mb else R.drawable.ic_radio_unselected_mb)
            // The position captured at bind time is the row that gets redrawn.
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = activityContext.allFetchedEpisodes.size
}
