/*
 * Puts parsed trending movies into the adapter, appending them on load-more and replacing them
 * otherwise, then clears the loading flag.
 */
package com.rensavan.app

internal fun SearchFragment.applyTrendingResults(isLoadMore: Boolean, list: List<Movie>) {
    if (!isAdded) return
    if (isLoadMore) trendingAdapter.addMovies(list)
    else trendingAdapter.updateMovies(list)
    isLoadingTrending = false
}
