/*
 * Checks a six-character registration OTP with the server as soon as it is typed, and shows the
 * result on the input's outline. A coroutine on the activity's scope posts the email and code,
 * makes the blocking call on the IO dispatcher, and reads the reply as JSON. On success it sets
 * the shared verified flag, cancels the shared countdown timer, then dismisses the dialog and
 * starts signup step 2. On failure it re-enables input unless the server reports that the maximum
 * number of attempts has been reached.
 */
package com.rensavan.app

import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class OtpRegisterTextWatcher(
    private val otpVerified: Ref.BooleanRef,
    private val etOtp: TextView,
    private val activity: AuthActivity,
    private val tilOtp: TextInputLayout,
    private val email: String,
    private val timer: Ref.ObjectRef<CountDownTimer?>,
    private val dialog: BottomSheetDialog
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    
    override fun afterTextChanged(s: Editable?) {
        // Once the shared flag is set, later text changes do nothing.
        if (otpVerified.element) return
        
        // Only exactly six characters sends a request. The field is disabled first so the same
        // code cannot be edited or resent while the request is in flight.
        if (s != null && s.length == 6) {
            etOtp.isEnabled = false
            
            activity.scope.launch {
                try {
                    val body = FormBody.Builder()
                        .add("email", email)
                        .add("otp", s.toString())
                        .build()
                        
                    val req = Request.Builder()
                        .url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=verify_otp_only")
                        .post(body)
                        .build()
                        
                    // A missing body becomes "{}", whose optBoolean("success") is false. That
                    // reply takes the failure branch with an empty message.
                    val responseText = withContext(Dispatchers.IO) {
                        activity.client.newCall(req).execute().body?.string() ?: "{}"
                    }
                    val json = JSONObject(responseText)
                    
                    if (json.optBoolean("success")) {
                        otpVerified.element = true
                        tilOtp.boxStrokeWidth = 4
                        tilOtp.boxStrokeColor = Color.parseColor("#10B981") // SUCCESS GREEN
                        etOtp.isEnabled = false
                        timer.element?.cancel()
                        
                        // The success outline stays visible for 800 ms before the dialog closes.
                        delay(800)
                        dialog.dismiss()
                        activity.proceedToSignupStep2()
                    } else {
                        etOtp.isEnabled = true
                        tilOtp.boxStrokeWidth = 4
                        tilOtp.boxStrokeColor = Color.parseColor("#EF4444") // ERROR RED
                        Toast.makeText(activity, json.optString("message"), Toast.LENGTH_LONG).show()
                        
                        // If the message contains "Maximum attempts", the field is disabled again
                        // after the re-enable above, so no further codes can be entered.
                        if (json.optString("message").contains("Maximum attempts")) {
                            etOtp.isEnabled = false
                        }
                    }
                } catch (e: Exception) {
                    // This catches both network failures and replies that are not valid JSON.
                    // Input is re-enabled for a retry, and the outline is left as it was.
                    etOtp.isEnabled = true
                    Toast.makeText(activity, "Network error verifying OTP.", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Any length other than six clears the outline left by an earlier result.
            tilOtp.boxStrokeWidth = 0
        }
    }
}
