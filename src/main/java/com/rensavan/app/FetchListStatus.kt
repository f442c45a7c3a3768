/*
 * Asks the server whether a subject is in the user's list and sets the button's icon and label to
 * match. The request and body read run on the IO dispatcher, the JSON is parsed on the caller's
 * context, and the view changes switch to Main. Any exception, whether from the network or from
 * malformed JSON, is swallowed, so the button keeps its current look.
 */
package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MovieDetailActivity.fetchListStatus(token: String, movieId: String, btn: View) {
    try {
        val req = Request.Builder().url("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=check_my_list&token=$token&subject_id=$movieId").build()
        // A null body becomes "{}", which parses with in_list false, so the button shows "My
        // List".
        val bodyStr = withContext(Dispatchers.IO) { client.newCall(req).execute().body?.string() ?: "{}" }
        val inList = JSONObject(bodyStr).optBoolean("in_list", false)

        withContext(Dispatchers.Main) {
            if (isDestroyed || isFinishing) return@withContext
            // The button must be a ViewGroup with the icon at child 0 and the label at child 1;
            // otherwise the casts give null and that part stays unchanged.
            val imgView = (btn as? ViewGroup)?.getChildAt(0) as? ImageView
            val txtView = (btn as? ViewGroup)?.getChildAt(1) as? TextView

            if (inList) {
                imgView?.setImageResource(R.drawable.ic_check)
                txtView?.text = "In List"
            } else {
                imgView?.setImageResource(R.drawable.ic_add)
                txtView?.text = "My List"
            }
        }
    } catch(e:Exception){}
}
