/*
 * Loads one page of "You may like" items: builds a proxy URL from the current category and page
 * number, fetches it off the main thread, keeps the items under "data" with rating 5 or more, and
 * shows them on Main.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * “You may like” infinite scroll — suspend wrapper.
 */
internal suspend fun HomeFragment.loadYouMayLikePage() {
    try {
        // Fixed categories pick their tab; otherwise alternate between tabs by page
        val tabId = when (currentCategory) {
            "movies" -> 2
            "series" -> 1
            else -> if (youMayLikePage % 2 == 1) 2 else 1
        }
        // Pages 0, 3, 6… sort by Hottest and the rest by Rating; page 4 in a general category
        // gives tabId 1 and Rating.
        val sort = if (youMayLikePage % 3 == 0) "Hottest" else "Rating"
        val url = if (currentCategory == "kids") {
            "${BASE_URL}mobile_proxy_v2.php?action=kids&sort=$sort&page=$youMayLikePage"
        } else {
            val genre = if (currentCategory == "anime") "&genre=Anime" else ""
            "${BASE_URL}mobile_proxy_v2.php?action=filter&tabId=$tabId&sort=$sort$genre&page=$youMayLikePage"
        }
        val json = withContext(Dispatchers.IO) {
            fetchYouMayLikeBody(url)
        }
        val dataObj = JSONObject(json).optJSONObject("data") ?: JSONObject()
        var items = extractItems(dataObj)
        items = items.filter { 
            // A non-empty rating that won't parse counts as 7 and is kept, while "4.2" is dropped.
            val rating = it.rating.toFloatOrNull() ?: 7f
            rating >= 5f || it.rating.isEmpty() 
        }
        withContext(Dispatchers.Main) {
            showYouMayLike(items, url)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Runs after success or a caught failure, so the finish step happens either way.
        withContext(Dispatchers.Main) { finishYouMayLikeLoad() }
    }
}
