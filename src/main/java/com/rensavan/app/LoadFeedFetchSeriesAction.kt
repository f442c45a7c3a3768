/*
 * Fetches the raw first page of the series tab, tabId 1, through the fragment.
 */
package com.rensavan.app

class LoadFeedFetchSeriesAction(
    private val fragment: HomeFragment,
    private val base: String
) {
    suspend operator fun invoke(): String =
        fragment.fetchRaw("$base?action=home&tabId=1&page=1")
}
