/*
 * Sets fixed series genre chips, starting with All, on the feed adapter while added.
 */
package com.rensavan.app

class LoadFeedSeriesCategoriesAction(private val fragment: HomeFragment) {
    operator fun invoke() {
        if (!fragment.isAdded) return
        fragment.homeFeedAdapter.setCategories(listOf("All", "Drama", "K-Drama", "Action", "Comedy", "Crime", "Family"))
    }
}
