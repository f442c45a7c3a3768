/*
 * Passes the continue-watching list to the home feed adapter when the fragment is still added.
 */
package com.rensavan.app

class LoadFeedContinueWatchingAction(
    private val fragment: HomeFragment,
    private val cwList: List<Movie>
) {
    operator fun invoke() {
        if (!fragment.isAdded) return
        fragment.homeFeedAdapter.setContinueWatching(cwList)
    }
}
