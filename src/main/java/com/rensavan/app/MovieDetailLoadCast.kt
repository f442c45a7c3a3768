/*
 * Fetches a title's detail JSON from the proxy's detail action on the IO dispatcher, then hands
 * two parts of it to the activity on the main thread: the synopsis goes to showDetailDesc and a
 * list of CastMember built from the staff array goes to updateCastView. Each step is skipped when
 * its data is absent. Any exception, including a malformed body, is logged and not rethrown.
 */
package com.rensavan.app

import android.util.Log
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun MovieDetailActivity.loadCast(movieId: String, castAdapter: CastAdapter, txtCast: TextView, rvCast: RecyclerView) {
    try {
        val detailUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=detail&subjectId=$movieId"
        val detailReq = Request.Builder().url(detailUrl).build()
        val detailBodyString = withContext(Dispatchers.IO) {
            // A missing body becomes "{}", which parses to an empty object, so every later opt
            // lookup finds nothing and neither view is updated.
            client.newCall(detailReq).execute().body?.string() ?: "{}"
        }
        
        val root = JSONObject(detailBodyString)
        // Fields may sit under a data wrapper or at the top level, and falling back to root
        // handles both shapes.
        val data = root.optJSONObject("data") ?: root
        
        // introduction is preferred, then description, and a blank string when neither key exists.
        val synopsis = data.optString("introduction", data.optString("description", ""))
        if (synopsis.isNotBlank() && synopsis != "No description available." && synopsis != "No synopsis available.") {
            withContext(Dispatchers.Main) {
                showDetailDesc(synopsis)
            }
        }
        
        val actors = data.optJSONArray("staffList") ?: data.optJSONArray("cast")
        if (actors != null && actors.length() > 0) {
            val castList = mutableListOf<CastMember>()
            for (i in 0 until actors.length()) {
                // Entries that are not objects, or that have no name, are skipped rather than
                // failing the whole list.
                val actor = actors.optJSONObject(i) ?: continue
                val actorName = actor.optString("name", "")
                if (actorName.isEmpty()) continue
                // The first present key wins, in the order avatarUrl, cover_url, avatar, image,
                // and the URL is empty if none is present.
                val avatarUrl = actor.optString("avatarUrl", actor.optString("cover_url", actor.optString("avatar", actor.optString("image", ""))))
                castList.add(CastMember(actorName, avatarUrl))
            }
            // The adapter is touched only when at least one usable entry survived the filters.
            if (castList.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    updateCastView(castAdapter, castList, txtCast, rvCast)
                }
            }
        }
    } catch (e: Exception) {
        Log.e("MovieDetailActivity", "Cast load failed: ${e.message}")
    }
}
