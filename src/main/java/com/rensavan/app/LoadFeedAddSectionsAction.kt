/*
 * Adds the movie row, then the series row, to the home feed adapter, each linked to its own tab
 * URL.
 */
package com.rensavan.app

class LoadFeedAddSectionsAction(
    private val fragment: HomeFragment,
    private val moviesList: List<Movie>,
    private val base: String,
    private val seriesList: List<Movie>
) {
    operator fun invoke() {
        if (!fragment.isAdded) return
        // An empty list is skipped, so no blank row appears.
        if (moviesList.isNotEmpty())
            fragment.homeFeedAdapter.addSection("New Movies", "$base?action=home&tabId=2", moviesList)
        if (seriesList.isNotEmpty())
            fragment.homeFeedAdapter.addSection("Popular Series", "$base?action=home&tabId=1", seriesList)
    }
}
