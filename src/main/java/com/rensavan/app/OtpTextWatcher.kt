/*
 * Watches an OTP input and, once exactly six characters are entered, checks them against the
 * server's verify endpoint for the given email. While a request is pending, the input is disabled.
 * The result goes into the shared otpVerified reference, so the caller can read it and later edits
 * stop here. On success the stroke is styled, the timer view is hidden and the new-password layout
 * is shown. On failure the input reopens for another try, unless the server's message reports the
 * attempt limit.
 */
package com.rensavan.app

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * otpVerified is a mutable reference owned by the caller, so a verification made here is visible
 * outside this watcher.
 */
class OtpTextWatcher(
    private val otpVerified: Ref.BooleanRef,
    private val etOtp: TextView,
    private val activity: AuthActivity,
    private val tilOtp: TextInputLayout,
    private val email: String,
    private val tvTimer: TextView,
    private val layoutNewPass: View
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // After a successful check, further edits do nothing, so a verified code is never sent
        // again or restyled.
        if (otpVerified.element) {
            return
        }

        // Only a length of exactly six sends a request. A null or shorter value, or a seventh
        // character, takes the else branch instead.
        if (s?.length == 6) {
            // Disabling the input before launching keeps more typing from starting a second
            // request while this one is in flight.
            etOtp.isEnabled = false

            activity.scope.launch {
                try {
                    val form = FormBody.Builder()
                        .add("email", email)
                        .add("otp", s.toString())
                        .build()

                    val request = Request.Builder()
                        .url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=verify_otp_only")
                        .post(form)
                        .build()

                    val resStr = withContext(Dispatchers.IO) {
                        // A missing body becomes "{}", which has no success key and so is handled
                        // as a rejected code.
                        activity.client.newCall(request).execute().body?.string() ?: "{}"
                    }
                    val json = JSONObject(resStr)

                    if (json.optBoolean("success", false)) {
                        otpVerified.element = true

                        tilOtp.boxStrokeWidth = 4
                        tilOtp.setBoxStrokeColor(Color.parseColor("#10B981"))

                        etOtp.isEnabled = false
                        tvTimer.visibility = View.GONE

                        layoutNewPass.visibility = View.VISIBLE

                    } else {
                        etOtp.isEnabled = true
                        tilOtp.boxStrokeWidth = 4
                        tilOtp.setBoxStrokeColor(Color.parseColor("#EF4444"))
                        // optString returns an empty string when the reply has no message, so this
                        // toast can be blank.
                        Toast.makeText(activity, json.optString("message"), Toast.LENGTH_LONG).show()

                        // Lock the input once the server reports too many attempts
                        if (json.optString("message").contains("Maximum attempts")) {
                            // This undoes the re-enable above, so after the limit the user cannot
                            // type another code.
                            etOtp.isEnabled = false
                        }
                    }
                } catch (e: Exception) {
                    // Malformed JSON also lands here, and the input is reopened so the user can
                    // retry.
                    etOtp.isEnabled = true
                    Toast.makeText(activity, "Network error verifying OTP.", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Any length other than six clears the stroke, removing the styling left by an earlier
            // check.
            tilOtp.boxStrokeWidth = 0
        }
    }
}
