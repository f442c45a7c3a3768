/*
 * Posts the movie's details to the toggle endpoint on the IO dispatcher, reads the resulting
 * membership from the JSON reply, and hands it to updateListButton on the main thread.
 */
package com.rensavan.app

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun toggleMyList(activity: MovieDetailActivity, movieId: String, title: String, coverUrl: String, isSeries: Boolean, vjName: String, token: String, btn: View) {
    try {
        val formBody = FormBody.Builder()
            .add("subject_id", movieId)
            .add("title", title)
            .add("cover_url", coverUrl)
            .add("subject_type", if (isSeries) "2" else "1")
            .add("vjname", vjName)
            .build()
        val req = Request.Builder().url("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=toggle_my_list&token=$token")
            .post(formBody).build()
        val body = withContext(Dispatchers.IO) {
            fetchToggleBody(activity, req)
        }
        val json = JSONObject(body)
        // A missing code defaults to 1, so only an explicit zero counts as success; an empty "{}"
        // body from fetchToggleBody therefore changes nothing.
        if (json.optInt("code", 1) == 0) {
            val inList = json.optBoolean("in_list", false)
            withContext(Dispatchers.Main) {
                updateListButton(activity, btn, inList)
            }
        }
    } catch (e: Exception) {
        // Failures leave the button unchanged
    }
}
