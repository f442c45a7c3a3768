/*
 * Runs the movie and series fetch actions together on the IO dispatcher.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class LoadFeedFetchPairAction(
    private val fragment: HomeFragment,
    private val base: String
) {
    // Fetches the movie and series home pages in parallel.
    suspend operator fun invoke(): Pair<String, String> = coroutineScope {
        val m = async(Dispatchers.IO) { LoadFeedFetchMovieAction(fragment, base).invoke() }
        val s = async(Dispatchers.IO) { LoadFeedFetchSeriesAction(fragment, base).invoke() }
        // Awaiting both keeps the pair ordered movie, then series; if either fetch throws, the
        // scope cancels the other.
        Pair(m.await(), s.await())
    }
}
