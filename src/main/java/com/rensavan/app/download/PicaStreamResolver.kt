package com.rensavan.app.download

import com.rensavan.app.NetworkModule
import com.rensavan.app.SecurityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves the stream of a non-VJ ("Hollywood") title through the stream worker, which answers
 * like the proxy's quick_play: {code:0, data:{streamUrl|url, subtitles[{url,lang}],
 * availableResolutions[] | qualities[{resolution}]}}.
 * Any failure gives null or "", and the callers then fall back to quick_play on the main backend.
 */
object PicaStreamResolver {

    suspend fun resolveHollywoodDetails(movieId: String, episode: Int, resolution: Int): PicaStreamResult? =
        resolve("subjectId=$movieId&episode=$episode&resolution=$resolution")

    suspend fun resolveHollywoodUrl(movieId: String, episode: Int, resolution: Int): String =
        resolveHollywoodDetails(movieId, episode, resolution)?.streamUrl ?: ""

    suspend fun resolveUrlByResourceId(resourceId: String, movieId: String, episode: Int): String =
        resolve("subjectId=$movieId&episode=$episode&resolution=0&resourceId=$resourceId")?.streamUrl ?: ""

    // The request blocks, so it runs on IO; callers are coroutines on Main.
    private suspend fun resolve(query: String): PicaStreamResult? = withContext(Dispatchers.IO) {
        try {
            val url = "${SecurityUtils.getWorkerUrl()}/mobile_proxy_v2.php?action=quick_play&$query&app_version=2"
            val body = NetworkModule.client.newCall(Request.Builder().url(url).build()).execute()
                .use { it.body?.string() } ?: return@withContext null
            val json = JSONObject(body)
            // Only an explicit code 0 counts as resolved.
            if (json.optInt("code", 1) != 0) return@withContext null
            val data = json.optJSONObject("data") ?: return@withContext null
            val streamUrl = data.optString("streamUrl", data.optString("url", ""))
            if (streamUrl.isEmpty()) return@withContext null
            // availableResolutions (ints) wins; otherwise the resolutions of the qualities objects.
            val resolutions = data.optJSONArray("availableResolutions") ?: data.optJSONArray("qualities")?.let { qs ->
                JSONArray().apply {
                    for (i in 0 until qs.length()) qs.optJSONObject(i)?.let { put(it.optInt("resolution")) }
                }
            }
            PicaStreamResult(streamUrl, data.optJSONArray("subtitles"), resolutions)
        } catch (e: Exception) {
            null
        }
    }
}
