/*
 * Empties the home feed's category chips, but only while the fragment is added.
 */
package com.rensavan.app

class LoadFeedClearCategoriesAction(private val fragment: HomeFragment) {
    operator fun invoke() {
        if (!fragment.isAdded) return
        fragment.homeFeedAdapter.setCategories(emptyList())
    }
}
