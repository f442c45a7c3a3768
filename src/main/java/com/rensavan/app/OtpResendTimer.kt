package com.rensavan.app

import android.graphics.Color
import android.os.CountDownTimer
import android.widget.TextView

class OtpResendTimer(
    private val tvTimer: TextView
) : CountDownTimer(30000, 1000) {

    /**
     * Example: millisUntilFinished 25000 gives min 0 and sec 25, shown as "00:25". With a 30 s
     * total, min is always 0.
     */
    override fun onTick(millisUntilFinished: Long) {
        val min = (millisUntilFinished / 60000)
        val sec = (millisUntilFinished % 60000) / 1000
        tvTimer.text = String.format("Resend code in %02d:%02d", min, sec)
    }

    override fun onFinish() {
        tvTimer.text = "Resend OTP"
        tvTimer.setTextColor(Color.parseColor("#00D2F5"))
        // The label becomes tappable once the countdown ends.
        tvTimer.isClickable = true
    }
}
