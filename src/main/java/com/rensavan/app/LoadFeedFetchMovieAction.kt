/*
 * Fetches the raw first page of the movie tab, tabId 2, through the fragment.
 */
package com.rensavan.app

class LoadFeedFetchMovieAction(
    private val fragment: HomeFragment,
    private val base: String
) {
    suspend operator fun invoke(): String =
        fragment.fetchRaw("$base?action=home&tabId=2&page=1")
}
