/*
 * Resets a password by posting the email, three security answers and the new password to the
 * server's security-question endpoint. It follows the same flow as the OTP reset, but has no timer
 * to cancel. The caller invokes the suspend reset from a coroutine. The button is re-enabled on
 * every outcome, and only a success closes the dialog and copies the new password into the
 * activity.
 */
package com.rensavan.app

import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class ResetPasswordWithSecurityTask(
    private val email: String,
    private val securityA1: String,
    private val securityA2: String,
    private val securityA3: String,
    private val pass: String,
    private val btnReset: TextView,
    private val dialog: BottomSheetDialog,
    private val activity: AuthActivity
) {

    /**
     * The network call runs on IO, while the toast and view updates happen on the caller's context
     * after it returns.
     */
    suspend fun reset() {
        try {
            val resetForm = FormBody.Builder()
                .add("email", email)
                .add("security_a1", securityA1)
                .add("security_a2", securityA2)
                .add("security_a3", securityA3)
                .add("new_password", pass)
                .build()

            val request = Request.Builder()
                .url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=reset_password_with_security")
                .header("User-Agent", "Android App")
                .post(resetForm)
                .build()

            val bodyStr = withContext(Dispatchers.IO) {
                // A null body becomes "{}", so optBoolean yields false and the default message is
                // shown.
                activity.client.newCall(request).execute().body?.string() ?: "{}"
            }
            val json = JSONObject(bodyStr)

            // The button is restored before branching, so a rejected answer leaves it ready for
            // another attempt.
            btnReset.isEnabled = true
            btnReset.text = "Reset Password"

            if (json.optBoolean("success", false)) {
                dialog.dismiss()
                Toast.makeText(activity, "Password reset successfully!", Toast.LENGTH_LONG).show()
                activity.etPassword.setText(pass)
            } else {
                // "Reset failed." is used only when the reply carries no message key.
                Toast.makeText(activity, json.optString("message", "Reset failed."), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Unparseable JSON is caught here as well and reported as a network error.
            btnReset.isEnabled = true
            btnReset.text = "Reset Password"
            Toast.makeText(activity, "Network error.", Toast.LENGTH_SHORT).show()
        }
    }
}
