/*
 * Downloads one page of trending movies and turns it into Movie objects off the main thread. It
 * filters them by title and by the adult preference and registers each kept movie in the global
 * catalog. It then hands the list to applyTrendingResults on the main thread. Any exception
 * instead routes to finishTrendingLoad, so the loading flag is cleared either way.
 */
package com.rensavan.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SearchFragment.loadTrendingMovies(url: String, isLoadMore: Boolean) {
    try {
        val body = withContext(Dispatchers.IO) { fetchTrendingBody(url) }
        val json = JSONObject(body)
        val data = json.optJSONObject("data")

        // The first array found among list, items and movies is used. An empty array is not null,
        // so it stops this chain, and the category fallback below covers that case.
        var items = data?.optJSONArray("list") ?: data?.optJSONArray("items") ?: data?.optJSONArray("movies")

        // Fall back to the first category's movies when no flat list is present
        if (items == null || items.length() == 0) {
            val categories = data?.optJSONArray("categories")
            if (categories != null && categories.length() > 0) {
                items = categories.getJSONObject(0).optJSONArray("movies")
            }
        }
        // When neither response shape is present the array is empty, so an empty result is applied
        // instead of an exception being thrown.
        if (items == null) items = JSONArray()

        val sharedPref = context?.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        // Adult items stay hidden unless this preference is set, and without a context it defaults
        // to false.
        val isAdultEnabled = sharedPref?.getBoolean("pref_allow_adult", false) ?: false

        val newMovies = ArrayList<Movie>()
        for (i in 0 until items.length()) {
            val obj = items.getJSONObject(i)
            val title = obj.optString("title", "")
            val genre = obj.optString("genre", "")
            // The genre check ignores case and matches substrings, so "Adult Drama" counts as
            // adult.
            val isAdult = genre.contains("Adult", true) || genre.contains("Erotic", true)

            if (!title.contains("[Hindi]", true) && (isAdultEnabled || !isAdult)) {
                val coverObj = obj.optJSONObject("cover")
                // A nested cover.url takes priority. Otherwise the flat cover, coverVerticalUrl
                // and coverUrl keys are tried in that order.
                var rawCoverUrl = coverObj?.optString("url") ?: obj.optString("cover", obj.optString("coverVerticalUrl", obj.optString("coverUrl", "")))
                // A relative path gets the base URL prepended, so "img/a.jpg" becomes
                // "<base>/img/a.jpg".
                if (rawCoverUrl.isNotEmpty() && !rawCoverUrl.startsWith("http")) {
                    rawCoverUrl = "${SecurityUtils.getBaseUrl()}/$rawCoverUrl"
                }

                // The year keeps the first four characters, so a releaseDate of "2021-05-14"
                // becomes "2021".
                val movie = Movie(
                    id = obj.optString("subjectId", obj.optString("id", "")),
                    coverUrl = rawCoverUrl,
                    title = title,
                    description = obj.optString("description", ""),
                    year = obj.optString("releaseDate", obj.optString("year", "")).take(4),
                    rating = obj.optString("imdbRatingValue", obj.optString("score", "0.0")),
                    isPremium = obj.optInt("is_premium", 0) == 1,
                    vjName = obj.optString("vjname", ""),
                    genre = obj.optString("genre", "")
                )
                GlobalCatalogManager.addMovie(movie)
                newMovies.add(movie)
            }
        }

        withContext(Dispatchers.Main) {
            applyTrendingResults(isLoadMore, newMovies)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            finishTrendingLoad()
        }
    }
}
