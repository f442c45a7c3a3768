/*
 * Requests the movie's detail record off the main thread and reads its trailer URL. It starts the
 * trailer player on the main thread only when "code" is 0 and "trailer_url" is non-empty. A
 * response with no "code" counts as a failure, because the default is 1.
 */
package com.rensavan.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Load the trailer URL from the movie details and play it
 */
internal suspend fun MovieDetailActivity.loadTrailerUrl(movieId: String) {
    try {
        val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=detail&subjectId=${movieId}"
        val response = withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(url).build()).execute().body?.string() ?: "{}"
        }
        val json = JSONObject(response)
        // Shape: { code: 0, data: { trailer_url: "..." } }
        if (json.optInt("code", 1) == 0) {
            val d = json.optJSONObject("data")
            val trailerUrl = d?.optString("trailer_url", "") ?: ""
            if (trailerUrl.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    // The activity may have been closed while the request was running, so the
                    // player is only started if it is still alive.
                    if (!isDestroyed && !isFinishing) {
                        initTrailerPlayer(trailerUrl)
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.e("MovieDetailActivity", "Failed to load trailer: ${e.message}")
    }
}
