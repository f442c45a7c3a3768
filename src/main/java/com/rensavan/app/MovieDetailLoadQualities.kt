/*
 * Requests the available resolutions for a title, stores them highest first in the activity's
 * availableQualities list, and shows up to two of them as badges on the poster. The list is
 * replaced only when one of the two arrays has entries, so an empty or failed reply keeps its
 * previous contents. Network and parsing run on the IO dispatcher, and view changes run on the
 * main thread. qualitiesLoaded is set after the try block, so it becomes true even when an
 * exception was caught.
 */
package com.rensavan.app

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun MovieDetailActivity.loadQualities(movieId: String) {
    try {
        val qUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=qualities&subjectId=$movieId"
        val qBody = withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(qUrl).build()).execute().body?.string() ?: "{}"
        }
        val qJson = JSONObject(qBody)
        var dataObj: JSONObject? = null
        // A missing code defaults to 1, so a reply without a code counts as a failure and dataObj
        // stays null.
        if (qJson.optInt("code", 1) == 0) {
            dataObj = qJson.optJSONObject("data")
        }
        val qualities = dataObj?.optJSONArray("qualities")
        val availableRes = dataObj?.optJSONArray("availableResolutions")

        if ((availableRes != null && availableRes.length() > 0) || (qualities != null && qualities.length() > 0)) {
            availableQualities.clear()
            val topResolutions = mutableListOf<String>()
            
            // A non-empty availableResolutions wins. The qualities objects are read only as a
            // fallback.
            if (availableRes != null && availableRes.length() > 0) {
                for (i in 0 until availableRes.length()) {
                    availableQualities.add(availableRes.optInt(i))
                }
            } else if (qualities != null) {
                for (i in 0 until qualities.length()) {
                    val obj = qualities.optJSONObject(i)
                    if (obj != null) {
                        // A qualities object with no resolution field adds 0 to the list.
                        availableQualities.add(obj.optInt("resolution"))
                    }
                }
            }
            
            // For example, [720, 1080, 480] sorts to [1080, 720, 480], and the loop below yields
            // ["1080P", "720P"]; with a single resolution, only one label is made.
            availableQualities.sortDescending()
            val topToExtract = kotlin.math.min(2, availableQualities.size)
            for (i in 0 until topToExtract) {
                topResolutions.add("${availableQualities[i]}P")
            }

            withContext(Dispatchers.Main) {
                // Views are updated only while the activity is still alive, because the request
                // may finish after it closes.
                if (isDestroyed || isFinishing) return@withContext
                
                // Set badges directly on thumbnail
                val badgeContainer = findViewById<View>(R.id.detail_poster_badges_container)
                badgeContainer?.visibility = View.VISIBLE
                
                // With two labels, badge1 shows the lower one and badge2 the higher one, for
                // example 720P and 1080P. With one label, badge1 shows it and badge2 is hidden.
                if (topResolutions.size >= 1) {
                    val badge1 = findViewById<TextView>(R.id.detail_badge_1)
                    badge1.text = topResolutions.last() // Lowest
                    badge1.visibility = View.VISIBLE
                }
                
                if (topResolutions.size >= 2) {
                    val badge2 = findViewById<TextView>(R.id.detail_badge_2)
                    badge2.text = topResolutions.first() // Highest
                    badge2.visibility = View.VISIBLE
                } else {
                    val badge2 = findViewById<TextView>(R.id.detail_badge_2)
                    badge2?.visibility = View.GONE
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    
    // Callers can read this flag to tell that the lookup has finished, whatever its outcome.
    qualitiesLoaded = true
}
