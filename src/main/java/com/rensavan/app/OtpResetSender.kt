/*
 * Asks the server to email a new OTP for the address and reports the outcome in a toast. send must
 * run inside a coroutine. The POST runs on the IO dispatcher and all UI work switches to Main.
 * Only a successful reply clears the OTP field's outline.
 */
package com.rensavan.app

import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class OtpResetSender(
    private val email: String,
    private val activity: AuthActivity,
    private val tilOtp: TextInputLayout
) {
    suspend fun send() {
        try {
            val body = FormBody.Builder().add("email", email).build()
            val req = Request.Builder().url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=send_otp").post(body).build()
            // With no body, "{}" is parsed and counts as a failure, so the fallback message is
            // shown.
            val bodyStr = withContext(Dispatchers.IO) { activity.client.newCall(req).execute().body?.string() ?: "{}" }
            val json = JSONObject(bodyStr)
            withContext(Dispatchers.Main) {
                // A code that was not sent shows the server's reason instead.
                if (!json.optBoolean("success", false)) {
                    Toast.makeText(activity, json.optString("message", "Could not send OTP email."), Toast.LENGTH_SHORT).show()
                    return@withContext
                }
                Toast.makeText(activity, "A new code has been sent", Toast.LENGTH_SHORT).show()
                tilOtp.boxStrokeWidth = 0
            }
        } catch (e: Exception) {
            // This covers I/O errors and unparseable replies alike.
            withContext(Dispatchers.Main) { Toast.makeText(activity, "Network error. Check your connection.", Toast.LENGTH_SHORT).show() }
        }
    }
}
