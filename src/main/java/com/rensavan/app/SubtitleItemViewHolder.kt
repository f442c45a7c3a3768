/*
 * A plain RecyclerView holder that only wraps the given item view.
 */
package com.rensavan.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SubtitleItemViewHolder(v: View) : RecyclerView.ViewHolder(v)
