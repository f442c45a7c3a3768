/*
 * Posts an email to the auth endpoint's send_registration_otp action and reports the result with a
 * toast. The request runs on the IO dispatcher and all view work on Main. A success resets the OTP
 * field's stroke width to 0. Any exception, including a reply that is not valid JSON, ends in a
 * generic network-error toast.
 */
package com.rensavan.app

import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun AuthActivity.sendRegistrationOtp(email: String, tilOtp: TextInputLayout) {
        try {
            val formBody = FormBody.Builder().add("email", email).build()
            val request = Request.Builder()
                .url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=send_registration_otp")
                .post(formBody)
                .build()

            val bodyStr = withContext(Dispatchers.IO) {
                // A null body becomes "{}", which has no success key. It then shows the failure
                // toast with the default "Could not send OTP email." text.
                client.newCall(request).execute().body?.string() ?: "{}"
            }
            val json = JSONObject(bodyStr)

            withContext(Dispatchers.Main) {
                // A code that was not sent shows the server's reason instead.
                if (!json.optBoolean("success", false)) {
                    Toast.makeText(this@sendRegistrationOtp, json.optString("message", "Could not send OTP email."), Toast.LENGTH_SHORT).show()
                    return@withContext
                }
                Toast.makeText(this@sendRegistrationOtp, "A new code has been sent", Toast.LENGTH_SHORT).show()

                // Clear the red error border when a new code is sent
                tilOtp.boxStrokeWidth = 0
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { Toast.makeText(this@sendRegistrationOtp, "Network error. Check your connection.", Toast.LENGTH_SHORT).show() }
        }
    }
