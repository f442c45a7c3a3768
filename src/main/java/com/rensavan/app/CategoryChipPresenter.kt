/*
 * Leanback presenter for category chips that enlarge while focused and get a diagonal two-colour
 * gradient chosen from the chip name. The name is lowercased and trimmed, then matched against a
 * fixed keyword map. When no keyword matches, the name's hash picks one of seven fallback
 * gradients, so the same name always gets the same colours. The All chip is also centred, while
 * other chips are start-aligned.
 */
package com.rensavan.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.Presenter

class CategoryChipPresenter : Presenter() {

    /**
     * Lookup walks the entries in insertion order and takes the first match, so entry order
     * decides which gradient wins when several keys match.
     */
    private val categoryGradients = mapOf(
        "all" to intArrayOf(Color.parseColor("#6366F1"), Color.parseColor("#6B21A8")),
        "action" to intArrayOf(Color.parseColor("#3B82F6"), Color.parseColor("#06B6D4")),
        "romance" to intArrayOf(Color.parseColor("#EC4899"), Color.parseColor("#BE123C")),
        "comedy" to intArrayOf(Color.parseColor("#22C55E"), Color.parseColor("#047857")),
        "comedia" to intArrayOf(Color.parseColor("#22C55E"), Color.parseColor("#047857")),
        "sci-fi" to intArrayOf(Color.parseColor("#2DD4BF"), Color.parseColor("#2563EB")),
        "fiction" to intArrayOf(Color.parseColor("#2DD4BF"), Color.parseColor("#2563EB")),
        "fantasy" to intArrayOf(Color.parseColor("#A855F7"), Color.parseColor("#4F46E5")),
        "horror" to intArrayOf(Color.parseColor("#991B1B"), Color.parseColor("#111827")),
        "thriller" to intArrayOf(Color.parseColor("#991B1B"), Color.parseColor("#111827")),
        "drama" to intArrayOf(Color.parseColor("#EC4899"), Color.parseColor("#BE123C")),
        "anime" to intArrayOf(Color.parseColor("#A855F7"), Color.parseColor("#4F46E5"))
    )

    private val fallbackGradients = listOf(
        intArrayOf(Color.parseColor("#6366F1"), Color.parseColor("#6B21A8")),
        intArrayOf(Color.parseColor("#3B82F6"), Color.parseColor("#06B6D4")),
        intArrayOf(Color.parseColor("#EC4899"), Color.parseColor("#BE123C")),
        intArrayOf(Color.parseColor("#22C55E"), Color.parseColor("#047857")),
        intArrayOf(Color.parseColor("#2DD4BF"), Color.parseColor("#2563EB")),
        intArrayOf(Color.parseColor("#A855F7"), Color.parseColor("#4F46E5")),
        intArrayOf(Color.parseColor("#991B1B"), Color.parseColor("#111827")),
    )

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_category_chip, parent, false)
        // Gaining focus grows the chip to 1.1 scale and 8 elevation over 200 ms, and losing focus
        // restores 1 and 0. The listener is set once per created view.
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).translationZ(8f).setDuration(200).start()
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(200).start()
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // An item that is not a CategoryChip leaves the view as it was.
        val chip = item as? CategoryChip ?: return
        val view = viewHolder.view
        val titleView = view.findViewById<TextView>(R.id.categoryChipText)
        val bgView = view.findViewById<View>(R.id.categoryChipRoot)

        titleView.text = chip.name
        titleView.gravity = if (chip.name.equals("All", true)) {
            Gravity.CENTER
        } else {
            Gravity.START or Gravity.CENTER_VERTICAL
        }

        val normalized = chip.name.lowercase().trim()
        // Matching works in both directions: "dark action" contains the key action, and "sci" is
        // contained in the key sci-fi. An empty name is contained in every key, so it takes the
        // first entry, all. In the fallback, masking with Int.MAX_VALUE clears the sign bit, so a
        // negative hashCode still yields an index from 0 to 6.
        val colors = categoryGradients.entries.firstOrNull { (key, _) ->
            normalized.contains(key) || key.contains(normalized)
        }?.value ?: fallbackGradients[(chip.name.hashCode() and Int.MAX_VALUE) % fallbackGradients.size]

        bgView.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            colors
        ).apply {
            cornerRadius = 0f // Rectangular for TV UI
        }
    }

    /**
     * There is nothing to release, because binding only sets text, gravity and a background
     * drawable.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
