/*
 * Asks the auth endpoint for the security questions tied to an email and passes the result back to
 * AuthActivity. The request runs on the IO dispatcher and the JSON reply is parsed after it
 * returns. The button is reset on every path. Only a successful reply with exactly three question
 * objects opens the reset-password dialog; every other outcome shows an error.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

internal class FetchSecurityQuestionsTask(
    private val email: String,
    private val activity: AuthActivity
) {
    suspend operator fun invoke() {
        try {
            val formBody = FormBody.Builder().add("email", email).build()
            val request = Request.Builder()
                .url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=get_security_question")
                .header("User-Agent", "Android App")
                .post(formBody).build()

            val bodyStr = withContext(Dispatchers.IO) {
                // A missing body becomes "{}", which parses cleanly; success then reads as false,
                // so the server-message branch runs.
                activity.client.newCall(request).execute().body?.string() ?: "{}"
            }
            val json = JSONObject(bodyStr)

            activity.resetButton()

            if (json.optBoolean("success", false)) {
                val questions = json.optJSONArray("questions")
                // A null array or any other count, such as two entries, goes to the invalid-data
                // error and not to the dialog.
                if (questions != null && questions.length() == 3) {
                    val q1 = questions.getJSONObject(0).optString("q")
                    val q2 = questions.getJSONObject(1).optString("q")
                    val q3 = questions.getJSONObject(2).optString("q")
                    activity.showResetPasswordDialog(email, q1, q2, q3)
                } else {
                    activity.showError("Invalid security questions data.")
                }
            } else {
                activity.showError(json.optString("message", "Could not fetch security questions."))
            }
        } catch (_: Exception) {
            // Parse failures also land here, so a non-JSON body is reported as a network error.
            activity.resetButton()
            activity.showError("Network error.")
        }
    }
}
