/*
 * RecyclerView adapter for category cards, where each card shows its name, reports clicks through
 * onClick, and is styled by whether it is the All entry. The All card gets a plain background with
 * an icon and no image. Every other category gets one of ten bundled posters, chosen by position,
 * under a scrim. Because holders are recycled, each branch resets the views that the other branch
 * changes.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.card.MaterialCardView

class CategoryAdapter(
    private val categories: List<String>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    // Category poster images from drawable
    private val posterIds = intArrayOf(
        R.drawable.onboard_poster_1,
        R.drawable.onboard_poster_2,
        R.drawable.onboard_poster_3,
        R.drawable.onboard_poster_4,
        R.drawable.onboard_poster_5,
        R.drawable.onboard_poster_6,
        R.drawable.onboard_poster_7,
        R.drawable.onboard_poster_8,
        R.drawable.onboard_poster_9,
        R.drawable.onboard_poster_10
    )

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCategory: TextView = itemView.findViewById(R.id.tv_category)
        val ivBg: ImageView = itemView.findViewById(R.id.iv_bg)
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val vScrim: View = itemView.findViewById(R.id.v_scrim)
        // The layout's root view must be a MaterialCardView; any other root makes this cast throw
        // a ClassCastException when the holder is created.
        val card: MaterialCardView = itemView as MaterialCardView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cat = categories[position]
        holder.tvCategory.text = cat
        // A fresh listener is set on every bind, so a click reports this position's category and
        // not that of an earlier binding.
        holder.itemView.setOnClickListener { onClick(cat) }

        // Styling Logic based on Category Type
        if (cat.equals("All", true)) {
            // "All" Card Style; a poster still loading for the recycled card is cancelled
            Glide.with(holder.ivBg.context).clear(holder.ivBg)
            // Clearing the drawable after cancelling the request leaves no poster from a previous
            // binding on the All card.
            holder.ivBg.setImageDrawable(null)
            holder.ivIcon.visibility = View.VISIBLE
            holder.vScrim.visibility = View.GONE
            holder.card.setCardBackgroundColor(Color.parseColor("#0C2B22"))
            holder.tvCategory.setTextColor(Color.WHITE)
        } else {
            // Standard Card Style with poster image
            holder.ivIcon.visibility = View.GONE
            holder.vScrim.visibility = View.VISIBLE
            holder.card.setCardBackgroundColor(Color.parseColor("#121212"))
            holder.tvCategory.setTextColor(Color.WHITE)
            // Posters repeat every ten positions; for example, position 12 uses index 2, the third
            // poster. Because the index follows list position, the same category can get a
            // different poster if the list order changes.
            val posterRes = posterIds[position % posterIds.size]
            // Load poster image
            Glide.with(holder.ivBg.context)
                .load(posterRes)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.ivBg)
        }
    }

    override fun getItemCount(): Int = categories.size
}
