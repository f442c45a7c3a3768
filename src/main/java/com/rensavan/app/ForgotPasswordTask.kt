/*
 * Sends the email to the OTP action off the main thread and reads the JSON success flag from the
 * reply. A true flag opens AuthActivity's OTP reset dialog; otherwise the server's message, or a
 * default message, is shown. The button is reset before either outcome. Any exception, including a
 * parse failure, resets the button and shows a generic network error.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/** Requests a password-reset OTP email and opens the OTP dialog on success. */
internal class ForgotPasswordTask(
    private val email: String,
    private val activity: AuthActivity
) {
    suspend operator fun invoke() {
        try {
            val formBody = FormBody.Builder().add("email", email).build()
            val request = Request.Builder()
                .url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=send_otp")
                .header("User-Agent", "Android App")
                .post(formBody).build()
            
            // An empty body becomes "{}", so parsing succeeds and the default failure message is
            // shown.
            val bodyStr = withContext(Dispatchers.IO) { activity.client.newCall(request).execute().body?.string() ?: "{}" }
            val json = JSONObject(bodyStr)
            activity.resetButton()
            
            if (json.optBoolean("success", false)) {
                activity.showOtpResetDialog(email)
            } else {
                activity.showError(json.optString("message", "Could not send OTP email."))
            }
        } catch (_: Exception) { activity.resetButton(); activity.showError("Network error. Check your connection.") }
    }
}
