/*
 * A row of text chips for TV filters, where focus or a click makes a chip the selected one.
 * selectedIndex is the shared state. Both handlers update it at once, then a posted step rebinds
 * the old and new rows so their isSelected flips, and calls onItemSelected. getSelectedItem reads
 * the same index.
 */
package com.rensavan.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TvFilterChipAdapter(
    private val items: List<String>,
    private var selectedIndex: Int = 0,
    private val onItemSelected: (String) -> Unit
) : RecyclerView.Adapter<TvFilterChipAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvText: TextView = view.findViewById(R.id.tvChipText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_filter_chip, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvText.text = item
        holder.tvText.isSelected = position == selectedIndex
        
        // Handle focus effects
        holder.tvText.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start()
                // Automatically select item when focused
                if (selectedIndex != position) {
                    val oldIndex = selectedIndex
                    selectedIndex = position
                    // Posted so the rebinds run after the focus event rather than inside a bind or
                    // layout pass.
                    v.post {
                        notifyItemChanged(oldIndex)
                        notifyItemChanged(selectedIndex)
                        onItemSelected(item)
                    }
                }
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
            }
        }
        
        holder.tvText.setOnClickListener {
            // The same update as on focus, for a click on a chip that focus has not already
            // selected.
            if (selectedIndex != position) {
                val oldIndex = selectedIndex
                selectedIndex = position
                holder.tvText.post {
                    notifyItemChanged(oldIndex)
                    notifyItemChanged(selectedIndex)
                    onItemSelected(item)
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returns an empty string when selectedIndex is outside items, as with an empty list and the
     * default index 0.
     */
    fun getSelectedItem(): String {
        return if (selectedIndex in items.indices) items[selectedIndex] else ""
    }
}
