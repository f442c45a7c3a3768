/*
 * Shows football matches as TV cards, each with a title, a status badge, a score or "VS", and two
 * team logos, colored by status. A status of "MatchIng" counts as live and "MatchEnded" as
 * finished; any other value counts as upcoming and shows a countdown from startTime to the current
 * clock. A rebind carrying the "UPDATE_TIMER" payload rewrites only the badge text, so countdowns
 * can tick without reloading logos or listeners. updateMatches diffs the new list against the old
 * one, and a click passes the match id to onClick.
 */
package com.rensavan.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TvFootballAdapter(
    private var matches: List<FootballMatch>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<TvFootballAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.card_root)
        val badge: TextView = view.findViewById(R.id.tv_match_badge)
        val title: TextView = view.findViewById(R.id.tv_match_title)
        val scoreVs: TextView = view.findViewById(R.id.tv_match_score_vs)
        val logo1: ImageView = view.findViewById(R.id.iv_team1_logo)
        val logo2: ImageView = view.findViewById(R.id.iv_team2_logo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_football, parent, false)
        return ViewHolder(view)
    }

    /**
     * This is the partial bind. Without the timer payload it falls back to super, which runs the
     * full two-argument bind below. Its badge logic repeats the full bind's, so a change to one
     * must go into both.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains("UPDATE_TIMER")) {
            val match = matches[position]
            // Update only badge text live
            val statusDisplay = when (match.status) {
                "MatchIng" -> "● LIVE"
                "MatchEnded" -> "FINISHED"
                else -> {
                    if (match.startTime > 0) {
                        val diffMs = match.startTime - System.currentTimeMillis()
                        if (diffMs > 0) {
                            // The integer constants are promoted to Long by diffMs. For example,
                            // 93,784,000 ms gives d = 1, shown as "Upcoming - 1 day"; 3,723,000 ms
                            // gives 0 days, 1 h, 2 min and 3 s, shown as "Upcoming - 01:02:03".
                            val d = diffMs / (1000 * 60 * 60 * 24)
                            val h = (diffMs / (1000 * 60 * 60)) % 24
                            val m = (diffMs / (1000 * 60)) % 60
                            val s = (diffMs / 1000) % 60
                            if (d > 0) {
                                val dayPart = if (d == 1L) "1 day" else "$d days"
                                "Upcoming - $dayPart"
                            } else {
                                String.format("Upcoming - %02d:%02d:%02d", h, m, s)
                            }
                        } else {
                            "Upcoming"
                        }
                    } else if (match.timeDesc.isNotEmpty()) {
                        "Upcoming - ${match.timeDesc}"
                    } else {
                        "Upcoming"
                    }
                }
            }
            holder.badge.text = statusDisplay
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val match = matches[position]

        // Set team names title row
        holder.title.text = "${match.team1Name} VS ${match.team2Name}"

        // Set Badge/Date Row with real-time countdown
        val statusDisplay = when (match.status) {
            "MatchIng" -> "● LIVE"
            "MatchEnded" -> "FINISHED"
            else -> {
                // Calculate countdown if startTime is valid
                if (match.startTime > 0) {
                    // Once the start time has passed while the status still reads upcoming, the
                    // badge shows plain "Upcoming" with no countdown.
                    val diffMs = match.startTime - System.currentTimeMillis()
                    if (diffMs > 0) {
                        val d = diffMs / (1000 * 60 * 60 * 24)
                        val h = (diffMs / (1000 * 60 * 60)) % 24
                        val m = (diffMs / (1000 * 60)) % 60
                        val s = (diffMs / 1000) % 60
                        
                        if (d > 0) {
                            val dayPart = if (d == 1L) "1 day" else "$d days"
                            "Upcoming - $dayPart"
                        } else {
                            String.format("Upcoming - %02d:%02d:%02d", h, m, s)
                        }
                    } else {
                        "Upcoming"
                    }
                } else {
                    // Fallback to timeDesc if startTime is not set
                    if (match.timeDesc.isNotEmpty()) {
                        "Upcoming - ${match.timeDesc}"
                    } else {
                        "Upcoming"
                    }
                }
            }
        }
        holder.badge.text = statusDisplay

        // Badge color by status
        val (bgRes, tintColor) = if (match.status == "MatchIng") {
            val red = android.graphics.Color.parseColor("#e50914")
            R.drawable.bg_pill_cyan to red
        } else if (match.status == "MatchEnded") {
            val gray = android.graphics.Color.parseColor("#444444")
            R.drawable.bg_pill_cyan to gray
        } else {
            val blue = android.graphics.Color.parseColor("#1a4fd6")
            R.drawable.bg_pill_cyan to blue
        }
        holder.badge.setBackgroundResource(bgRes)
        holder.badge.backgroundTintList = android.content.res.ColorStateList.valueOf(tintColor)

        // Card background by status
        if (match.status == "MatchIng" || match.status == "MatchEnded") {
            holder.root.setBackgroundResource(R.drawable.bg_football_card_live)
        } else {
            holder.root.setBackgroundResource(R.drawable.bg_football_card_upcoming)
        }

        // Set score or VS
        if ((match.status == "MatchIng" || match.status == "MatchEnded") &&
            match.team1Score != null && match.team2Score != null
        ) {
            holder.scoreVs.text = "${match.team1Score} - ${match.team2Score}"
        } else {
            holder.scoreVs.text = "VS"
        }

        // Load Team Logos; a team without one clears the logo a recycled card still shows
        if (match.team1Avatar.isNotEmpty()) {
            com.bumptech.glide.Glide.with(holder.itemView)
                .load(match.team1Avatar)
                .into(holder.logo1)
        } else {
            com.bumptech.glide.Glide.with(holder.itemView).clear(holder.logo1)
        }
        if (match.team2Avatar.isNotEmpty()) {
            com.bumptech.glide.Glide.with(holder.itemView)
                .load(match.team2Avatar)
                .into(holder.logo2)
        } else {
            com.bumptech.glide.Glide.with(holder.itemView).clear(holder.logo2)
        }

        // D-Pad Focus Handling & Animation
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate()
                    .scaleX(1.05f)
                    .scaleY(1.05f)
                    .translationZ(10f)
                    .setDuration(200)
                    .start()

                // Focused card background
                if (match.status == "MatchIng" || match.status == "MatchEnded") {
                    holder.root.setBackgroundResource(R.drawable.bg_football_card_live_focused)
                } else {
                    holder.root.setBackgroundResource(R.drawable.bg_football_card_upcoming_focused)
                }
            } else {
                view.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationZ(0f)
                    .setDuration(200)
                    .start()

                if (match.status == "MatchIng" || match.status == "MatchEnded") {
                    holder.root.setBackgroundResource(R.drawable.bg_football_card_live)
                } else {
                    holder.root.setBackgroundResource(R.drawable.bg_football_card_upcoming)
                }
            }
        }

        holder.itemView.setOnClickListener {
            onClick(match.id)
        }
    }

    override fun getItemCount(): Int = matches.size

    /**
     * Items count as the same when their ids match and as unchanged when equals holds. A changed
     * item gets a full rebind, not the timer payload.
     */
    fun updateMatches(newMatches: List<FootballMatch>) {
        val diffCallback = object : androidx.recyclerview.widget.DiffUtil.Callback() {
            override fun getOldListSize(): Int = matches.size
            override fun getNewListSize(): Int = newMatches.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return matches[oldItemPosition].id == newMatches[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val old = matches[oldItemPosition]
                val new = newMatches[newItemPosition]
                return old == new
            }
        }
        // The diff must be worked out while matches still holds the old list, since the callback
        // reads it. The new list is stored before dispatch so the rebinds that follow read it.
        val diffResult = androidx.recyclerview.widget.DiffUtil.calculateDiff(diffCallback)
        matches = newMatches
        diffResult.dispatchUpdatesTo(this)
    }
}
