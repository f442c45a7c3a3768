/*
 * Empties the adapter and section queue, rewinds the section index and the you-may-like page to
 * their start values, and clears the loading flags for a fresh load.
 */
package com.rensavan.app

class LoadFeedResetAction(private val fragment: HomeFragment) {
    operator fun invoke() {
        if (!fragment.isAdded) return
        fragment.homeFeedAdapter.clear()
        fragment.homeSectionQueue.clear()
        fragment.homeSectionIndex = 0
        fragment.isLoadingSection = false
        fragment.isYouMayLikeAdded = false
        fragment.youMayLikePage = 1
        fragment.isLoadingYouMayLike = false
    }
}
