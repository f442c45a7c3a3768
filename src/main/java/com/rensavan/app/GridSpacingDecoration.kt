package com.rensavan.app

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of spacingPx between the cells of a spanCount-column grid. Rows that span the whole
 * width (heroes, carousels, headers) keep their own layout and get no gaps.
 */
class GridSpacingDecoration(private val spanCount: Int, private val spacingPx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val lp = view.layoutParams as? GridLayoutManager.LayoutParams ?: return
        if (lp.spanSize >= spanCount) return
        val column = lp.spanIndex
        // Each column gives up the same share of the gaps, so all cells keep the same width.
        outRect.left = spacingPx - column * spacingPx / spanCount
        outRect.right = (column + 1) * spacingPx / spanCount
        outRect.bottom = spacingPx
    }
}
