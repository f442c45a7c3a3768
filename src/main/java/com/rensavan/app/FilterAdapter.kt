/*
 * Renders string filter chips in a RecyclerView with a single selection tracked in the adapter. A
 * tap on another chip moves the selection, rebinds the old and new rows, then reports the tapped
 * string.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class FilterAdapter(
    private val items: List<String>,
    private var selectedIndex: Int = 0,
    private val onItemSelected: (String) -> Unit
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chip: TextView = itemView.findViewById(R.id.tv_filter_chip)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_filter_chip, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val item = items[position]
        holder.chip.text = item
        
        if (position == selectedIndex) {
            holder.chip.setTextColor(Color.WHITE)
            holder.chip.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.bg_filter_selected)
        } else {
            holder.chip.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.pica_muted))
            // Recycled holders may still carry the selected drawable, so it is cleared here.
            holder.chip.background = null
        }
        
        holder.itemView.setOnClickListener {
            // Tapping the chip that is already selected does nothing.
            if (selectedIndex != holder.adapterPosition) {
                val old = selectedIndex
                selectedIndex = holder.adapterPosition
                // Moving from 0 to 2 rebinds rows 0 and 2, removing one highlight and drawing the
                // other.
                notifyItemChanged(old)
                notifyItemChanged(selectedIndex)
                onItemSelected(item)
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
