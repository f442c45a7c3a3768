package com.rensavan.app

private fun TvMainFragment.updateSectionShelf(section: HomeSection) {
    val index = sectionsData.indexOf(section)

    // Check if the ViewHolder for this section is currently bound/visible.
    val shelfHolder = homeRecycler.findViewHolderForAdapterPosition(index) as? TvHomeOuterAdapter.ShelfViewHolder

    // A bound shelf gets its inner list swapped in place instead of the whole row being rebound.
    if (shelfHolder != null) {
        // It's visible! We just tell the nested inner RecyclerView to refresh its data.
        val rvInner = shelfHolder.recyclerView
        // Any other inner adapter type is left untouched.
        if (rvInner.adapter is TvHomeInnerAdapter) {
            (rvInner.adapter as TvHomeInnerAdapter).updateMovies(section.movies)
        }
    } else {
        // Not visible right now, just notify the outer adapter
        outerAdapter.notifyItemChanged(index)
    }
}
