/*
 * Returns the raw body fetched from the given query URL via fetchRaw.
 */
package com.rensavan.app

internal suspend fun HomeFragment.fetchYouMayLikeBody(queryUrl: String): String {
    return fetchRaw(queryUrl)
}
