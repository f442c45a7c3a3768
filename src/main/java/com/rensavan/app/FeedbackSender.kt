/*
 * Posts the feedback form fields to the report endpoint, reads the JSON reply, and updates the
 * bottom sheet on the main thread. The HTTP call blocks, so callers run this on a background
 * dispatcher, and only the toast and button changes switch to Main. A success reply closes the
 * dialog, while a failure reply or any exception re-enables the send button so the user can retry.
 */
package com.rensavan.app

import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun sendFeedback(
    activity: MovieDetailActivity,
    userEmail: String,
    subject: String,
    message: String,
    movieTitle: String,
    movieId: String,
    userName: String,
    deviceInfo: String,
    dialog: BottomSheetDialog,
    btnSend: MaterialButton
) {
    try {
        val body = FormBody.Builder()
            .add("email", userEmail)
            .add("subject", subject)
            .add("message", message)
            .add("page_url", "Movie Detail: $movieTitle (ID: $movieId)")
            .add("user_id", userName)
            .add("device_info", deviceInfo)
            .build()

        val req = Request.Builder()
            .url("${SecurityUtils.getBaseUrl()}/api/report.php")
            .post(body)
            .build()

        // An empty or missing body becomes "", which JSONObject rejects, sending control to the
        // catch block.
        val result = activity.client.newCall(req).execute().use { it.body?.string().orEmpty() }
        val json = JSONObject(result)
        val success = json.optBoolean("success", false)
        val msg = json.optString("message", "Sent successfully")

        withContext(Dispatchers.Main) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            // A reply without success set counts as failure.
            if (success) dialog.dismiss() else { btnSend.isEnabled = true; btnSend.text = "Send Report" }
        }
    } catch (e: Exception) {
        // Network, HTTP and JSON parse errors all end here, and the exception message is shown.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Failed to send: ${e.message}", Toast.LENGTH_SHORT).show()
            btnSend.isEnabled = true; btnSend.text = "Send Report"
        }
    }
}
