/*
 * Fetches movies related to the current one and fills the related section with at most 12 of them.
 * When a VJ name is given, it queries that VJ's catalog and titles the section after the VJ.
 * Otherwise it queries a genre filter and uses the series flag to pick both the tab and the
 * heading. The header text is set before the request goes out. The response is read on the IO
 * dispatcher and accepts either a flat item list or the first category's movies. The current movie
 * is dropped, then the adapter is updated and the section revealed on the main thread.
 */
package com.rensavan.app

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Load related/similar movies, either from the same VJ or by the first genre
 */
internal suspend fun MovieDetailActivity.loadRelatedMovies(
    vjName: String,
    titleView: TextView,
    movieGenre: String,
    currentMovieId: String,
    relatedAdapter: MovieAdapter,
    rvRelated: RecyclerView
) {
    try {
        val url = if (vjName.isNotEmpty()) {
            // If VJ found, show "More from X"
            titleView.text = "More from $vjName"
            "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=ug_catalog&vjname=${URLEncoder.encode(vjName, "UTF-8")}"
        } else {
            // Else show "More Like This" (or "Similar Shows" if series)
            val isSeries = intent.getBooleanExtra("movie_series", false)
            titleView.text = if (isSeries) "Similar Shows" else "More Like This"
            
            // Only the first comma-separated genre is used, so "Drama, Crime" becomes "Drama". An
            // empty genre falls back to "Action".
            val genre = movieGenre.split(",").firstOrNull()?.trim().orEmpty().ifEmpty { "Action" }
            "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=${if (isSeries) 1 else 2}&genre=${URLEncoder.encode(genre, "UTF-8")}&page=1"
        }

        val request = Request.Builder().url(url).build()
        val response = withContext(Dispatchers.IO) {
            // A missing body becomes "{}", which parses to an empty object with no items, so
            // nothing is shown.
            client.newCall(request).execute().body?.string() ?: "{}"
        }
        val json = JSONObject(response)
        
        // Responses without a "data" wrapper are read from the root object itself.
        var data = json.optJSONObject("data") ?: json
        
        // Handle two API response shapes:
        // Shape 1: { items: [...] }  → flat movie list
        // Shape 2: { categories: [ { name, movies: [...] } ] } → categorized list
        var itemsArray = data.optJSONArray("items")
        if (itemsArray == null && data.has("categories")) {
            val categories = data.optJSONArray("categories")
            if (categories != null && categories.length() > 0) {
                // Take movies from the first category
                val firstCategory = categories.optJSONObject(0)
                itemsArray = firstCategory?.optJSONArray("movies")
            }
        }

        // When no items are found, or all were filtered out, the header and list visibility are
        // left unchanged.
        if (itemsArray != null && itemsArray.length() > 0) {
            val relatedMovies = parseMovieList(itemsArray)
                .filter { it.id != currentMovieId }
                .take(12)
            
            if (relatedMovies.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    relatedAdapter.updateMovies(relatedMovies)
                    titleView.visibility = View.VISIBLE
                    rvRelated.visibility = View.VISIBLE
                }
            }
        }
    } catch (e: Exception) {
        // Network and JSON parsing errors both end here and are only logged.
        Log.e("MovieDetailActivity", "Failed to load related: ${e.message}")
    }
}
