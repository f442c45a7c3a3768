/*
 * Asks the server to email a registration OTP for the given address, then opens AuthActivity's OTP
 * register dialog or shows an error. The request runs on the IO dispatcher and the JSON reply is
 * parsed afterwards. The button is reset in both the normal path and the catch path, so it is
 * never left disabled.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

internal class SubmitTask(
    private val email: String,
    private val activity: AuthActivity
) {
    suspend operator fun invoke() {
        try {
            val formBody = FormBody.Builder().add("email", email).build()
            val request = Request.Builder()
                .url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=send_registration_otp")
                .header("User-Agent", "Android App")
                .post(formBody).build()
            
            // Network call on background thread via suspension
            val bodyStr = withContext(Dispatchers.IO) { activity.client.newCall(request).execute().body?.string() ?: "{}" }
            
            // A non-JSON body, such as an HTML error page, throws here and is reported as a
            // network error.
            val json = JSONObject(bodyStr)
            activity.resetButton()
            
            // A missing or non-boolean success field counts as failure.
            if (json.optBoolean("success", false)) {
                activity.showOtpRegisterDialog(email)
            } else {
                activity.showError(json.optString("message", "Could not send OTP email."))
            }
        } catch (_: Exception) { activity.resetButton(); activity.showError("Network error. Check your connection.") }
    }
}
