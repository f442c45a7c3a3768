/*
 * Sends the hero list to the feed adapter while the fragment is added.
 */
package com.rensavan.app

class LoadFeedHeroAction(
    private val fragment: HomeFragment,
    private val heroList: List<Movie>
) {
    operator fun invoke() {
        if (!fragment.isAdded) return
        fragment.homeFeedAdapter.updateHero(heroList)
    }
}
