/*
 * Renders each SeasonModel as a rounded, focusable text chip in a Leanback row. onCreateViewHolder
 * builds the TextView, and its focus listener swaps between a white chip with black text and a
 * dark chip with dimmed text. onBindViewHolder sets the season title and always starts the chip in
 * the unfocused look.
 */
package com.rensavan.app

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter

class SeasonChipPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val textView = TextView(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // The margin and padding figures are raw pixels, not density-scaled values.
                marginEnd = 16
            }
            setPadding(40, 16, 40, 16)
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true

            // A new drawable is built on every focus change. Inside apply, this refers to the
            // TextView.
            setOnFocusChangeListener { _, hasFocus ->
                 val bg = GradientDrawable().apply { cornerRadius = 24f }
                 if (hasFocus) {
                     this.setTextColor(Color.BLACK)
                     bg.setColor(Color.WHITE)
                 } else {
                     this.setTextColor(Color.parseColor("#B3FFFFFF"))
                     bg.setColor(Color.parseColor("#252836"))
                 }
                 this.background = bg
            }
        }
        return Presenter.ViewHolder(textView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // The cast throws if the row holds anything other than a SeasonModel.
        val chip = item as SeasonModel
        val textView = viewHolder.view as TextView
        textView.text = chip.title
        // Resets to the unfocused colours, since a recycled view may still carry the focused look.
        textView.setTextColor(Color.parseColor("#B3FFFFFF")) 
        val bg = GradientDrawable().apply { cornerRadius = 24f; setColor(Color.parseColor("#252836")) }
        textView.background = bg
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        // no-op
    }
}
