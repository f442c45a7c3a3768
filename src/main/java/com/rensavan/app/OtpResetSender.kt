package com.rensavan.app

import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

class OtpResetSender(
    private val email: String,
    private val activity: AuthActivity,
    private val tilOtp: TextInputLayout
) {
    suspend fun send() {
        try {
            val body = FormBody.Builder().add("email", email).build()
            val req = Request.Builder().url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=send_otp").post(body).build()
            // The response is not read, so any HTTP status counts as sent; only a thrown exception
            // skips the toast.
            withContext(Dispatchers.IO) { activity.client.newCall(req).execute() }
            // UI calls must run on the main thread, whichever dispatcher send() was called from.
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "A new code has been sent", Toast.LENGTH_SHORT).show()
                tilOtp.boxStrokeWidth = 0
            }
        } catch (e: Exception) {
            // Failures are silently ignored
        }
    }
}
