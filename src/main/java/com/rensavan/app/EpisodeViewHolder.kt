/*
 * Holds one episode row view for a RecyclerView, with no binding logic of its own.
 */
package com.rensavan.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class EpisodeViewHolder(v: View) : RecyclerView.ViewHolder(v)
