/*
 * Fetches one page of Ugandan search results from the proxy and appends the matches on the main
 * thread. Any fetch or parse failure stops further paging, and the fetching flag is cleared in
 * every case.
 */
package com.rensavan.app

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private suspend fun HomeFragment.loadNextUgandanSearchPage() {
    var results: List<Movie> = emptyList()
    try {
        val words    = currentUgandanSearchQuery.split(Regex("\\s+"))
        // Only the longest word goes to the server, e.g. "action" for "old action"; every word is
        // then checked by the filter below.
        val longest  = words.maxByOrNull { it.length } ?: currentUgandanSearchQuery
        val enc      = URLEncoder.encode(longest, "UTF-8")
        val url      = "${BASE_URL}mobile_proxy_v2.php?action=ug_search&keyword=$enc&page=$currentUgandanSearchPage"
        try {
            val body = fetchRaw(url)
            try {
                val root = JSONObject(body)
                if (root.optInt("code", 1) == 0) {
                    val data  = root.optJSONObject("data")
                    val items = parseMovieList(data?.optJSONArray("items"))
                    results   = items.filter { m ->
                        words.all { word ->
                            m.title.lowercase().contains(word) ||
                            m.vjName.lowercase().contains(word) ||
                            m.year.contains(word) ||
                            m.genre.lowercase().contains(word)
                        }
                    }
                    // Paging continues while the server returns any items, even if the filter
                    // removed all of them.
                    hasMoreUgandanSearchPages = items.isNotEmpty()
                }
            } catch (e: Exception) { hasMoreUgandanSearchPages = false }
        } catch (e: Exception) { hasMoreUgandanSearchPages = false }
    } finally {
        isFetchingUgandanSearch = false
    }
    if (results.isNotEmpty()) withContext(Dispatchers.Main) { appendUgandanSearchResults(results) }
}
