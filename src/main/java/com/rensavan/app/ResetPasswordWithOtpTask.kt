/*
 * Submits the email, the entered OTP and a new password to the server's OTP reset endpoint, then
 * reports the outcome. The caller runs reset from a coroutine. The button is re-enabled and
 * relabelled on every outcome, including errors. On success the shared countdown timer is
 * cancelled, the dialog is closed and the activity's password field is filled with the new
 * password.
 */
package com.rensavan.app

import android.os.CountDownTimer
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class ResetPasswordWithOtpTask(
    private val email: String,
    private val etOtp: TextView,
    private val pass: String,
    private val btnReset: TextView,
    private val timer: Ref.ObjectRef<CountDownTimer?>,
    private val dialog: BottomSheetDialog,
    private val activity: AuthActivity
) {

    /**
     * The request runs on the IO dispatcher, and the view updates after it run back on the
     * caller's context.
     */
    suspend fun reset() {
        try {
            val resetForm = FormBody.Builder()
                .add("email", email)
                .add("otp", etOtp.text.toString().trim())
                .add("new_password", pass)
                .build()

            val request = Request.Builder()
                .url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=reset_password_with_otp")
                .post(resetForm)
                .build()

            val bodyStr = withContext(Dispatchers.IO) {
                // A missing body falls back to "{}", which reads as a failure with the default
                // message.
                activity.client.newCall(request).execute().body?.string() ?: "{}"
            }
            val json = JSONObject(bodyStr)

            // The button is restored before the result is checked, so both success and failure
            // leave it usable.
            btnReset.isEnabled = true
            btnReset.text = "Reset Password"

            if (json.optBoolean("success", false)) {
                // The timer reference may hold null, and the safe call then skips the cancel.
                timer.element?.cancel()
                dialog.dismiss()
                Toast.makeText(activity, "Password reset successfully!", Toast.LENGTH_LONG).show()
                // This pre-fills the sign-in password so the user can log in with the new one
                // straight away.
                activity.etPassword.setText(pass)
            } else {
                Toast.makeText(activity, json.optString("message", "Reset failed."), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            btnReset.isEnabled = true
            btnReset.text = "Reset Password"
            Toast.makeText(activity, "Network error.", Toast.LENGTH_SHORT).show()
        }
    }
}
