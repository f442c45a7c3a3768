/*
 * Adds a "Latest" section for the tab when the list is non-empty, and always updates the hero
 * banner with up to ten items.
 */
package com.rensavan.app

internal fun TvMainFragment.addLatestSection(filteredLatest: List<Movie>, tabName: String) {
    outerAdapter.updateHero(filteredLatest.take(10))
    if (filteredLatest.isNotEmpty()) {
        val title = if (tabName == "TV Show") "Latest Series" else "Latest Ugandan"
        sectionsData.add(HomeSection(title, filteredLatest.toMutableList()))
    }
}
