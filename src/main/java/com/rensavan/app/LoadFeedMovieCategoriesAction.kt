/*
 * Sets fixed movie genre chips, starting with All, on the feed adapter while added.
 */
package com.rensavan.app

class LoadFeedMovieCategoriesAction(private val fragment: HomeFragment) {
    operator fun invoke() {
        if (!fragment.isAdded) return
        fragment.homeFeedAdapter.setCategories(listOf("All", "Action", "Comedy", "Thriller", "Sci-Fi", "Romance", "Horror"))
    }
}
