package com.rensavan.app

internal suspend fun HomeFragment.showYouMayLike(filtered: List<Movie>, queryUrl: String) {
    if (!isAdded) return
    if (filtered.isNotEmpty()) {
        // Only the first page creates the section. Later pages append to the last section.
        if (!isYouMayLikeAdded) {
            homeFeedAdapter.addSection("⭐ You May Like", queryUrl, filtered, true)
            isYouMayLikeAdded = true
        } else {
            homeFeedAdapter.appendMoviesToLastSection(filtered)
        }
    }
    // This advances on every page taken, also one whose items the filter removed.
    youMayLikePage++
}
