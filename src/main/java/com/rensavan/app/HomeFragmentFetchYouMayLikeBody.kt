package com.rensavan.app

/**
 * Returns the body unchanged, and any exception from fetchRaw reaches the caller.
 */
private suspend fun HomeFragment.fetchYouMayLikeBody(queryUrl: String): String {
    return fetchRaw(queryUrl)
}
