/*
 * Shows each download quality as a radio-style row with its resolution, the movie title and an
 * uploader name. The single selection lives in the shared selectedIndex holder, which the caller
 * also keeps. Binding reads it to pick the selected or unselected icon. A click writes the new
 * position into it, then rebinds both the old and the new row so only one row shows as selected.
 */
package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class DownloadQualityAdapter(
    private val activity: MovieDetailActivity,
    private val qualities: List<Int>,
    private val title: String,
    private val movieId: String,
    private val selectedIndex: Ref.IntRef
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = activity.layoutInflater.inflate(R.layout.item_download_quality_mb, parent, false)
        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val q = qualities[position]
        val tv = holder.itemView.findViewById<TextView>(R.id.tv_quality)
        val tvDetails = holder.itemView.findViewById<TextView>(R.id.tv_details)
        val iv = holder.itemView.findViewById<ImageView>(R.id.iv_radio)

        // A quality of 0 is labelled "Auto"; any other value gets a "P" suffix, so 720 becomes
        // "720P".
        val qStr = if (q == 0) "Auto" else "${q}P"
        tv.text = "$qStr $title"

        // Simulate uploader name
        val uploaders = listOf("YIFY", "RARBG", "QxR", "Tigole", "PSA", "GalaxyRG", "Joy", "ETRG", "MeGusta", "Ghost")
        // The name depends only on movieId's hash, so a given movie always shows the same
        // uploader; for example a hash of 23 gives 23 % 10 = 3, which is "Tigole".
        val uploader = uploaders[kotlin.math.abs(movieId.hashCode()) % uploaders.size]
        tvDetails.text = "Uploaded by $uploader"
        tvDetails.visibility = View.VISIBLE

        if (position == selectedIndex.element) {
            iv.setImageResource(R.drawable.ic_radio_selected_mb)
        } else {
            iv.setImageResource(R.drawable.ic_radio_unselected_mb)
        }

        // The listener uses the position captured when this row was bound.
        holder.itemView.setOnClickListener {
            val previous = selectedIndex.element
            selectedIndex.element = position
            // Rebinding the previously selected row turns its icon back to unselected.
            notifyItemChanged(previous)
            notifyItemChanged(selectedIndex.element)
        }
    }

    override fun getItemCount(): Int = qualities.size
}
