/*
 * Shows each category string as a chip, colours its background from a repeating set of five
 * drawables, enlarges the chip that has focus, and opens TvCategoryActivity when a chip is
 * clicked. RecyclerView calls onCreateViewHolder to inflate the chip layout, then onBindViewHolder
 * to set the text, background and listeners for each position. The categories list and tabName are
 * fixed at construction, and each click sends them on with the chosen name.
 */
package com.rensavan.app

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class TvHomeCategoriesAdapter(
    private val categories: List<String>,
    private val tabName: String = ""
) : RecyclerView.Adapter<TvHomeCategoriesAdapter.CategoryViewHolder>() {

    /**
     * Drawables are picked by position modulo this list's size, so adding or removing entries
     * changes which chip gets which colour.
     */
    private val bgDrawables = listOf(
        R.drawable.bg_category_1,
        R.drawable.bg_category_2,
        R.drawable.bg_category_3,
        R.drawable.bg_category_4,
        R.drawable.bg_category_5
    )

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: FrameLayout = view.findViewById(R.id.categoryChipRoot)
        val textView: TextView = view.findViewById(R.id.categoryChipText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_category_chip, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.textView.text = category

        // Set background based on position (cycle through drawables)
        val bgRes = bgDrawables[position % bgDrawables.size]
        // For example, position 7 gives 7 % 5 = 2, which is bg_category_3, the same as position 2.
        holder.root.setBackgroundResource(bgRes)

        // Animate on focus
        holder.root.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // The listener is set again on every bind, so a recycled view does not keep the
                // previous item's handler. Focus grows the chip to 1.1 and raises it over 200 ms,
                // and losing focus reverses this.
                v.animate().scaleX(1.1f).scaleY(1.1f).translationZ(8f).setDuration(200).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(200).start()
            }
        }

        // Open the category screen on click
        holder.root.setOnClickListener {
            val context = holder.root.context
            val intent = Intent(context, TvCategoryActivity::class.java).apply {
                // category is captured when the chip is bound, so the click sends the name that
                // chip displays.
                putExtra("category_name", category)
                putExtra("tab_name", tabName)
                // Pass all dynamic categories so traversal can use them
                putStringArrayListExtra("categories_list", ArrayList(this@TvHomeCategoriesAdapter.categories))
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = categories.size
}
