package com.rensavan.app

import android.graphics.Color
import android.os.CountDownTimer
import android.widget.TextView

class OtpResendTimer(
    private val tvTimer: TextView
) : CountDownTimer(30000, 1000) {

    /**
     * Example: millis 25000 gives m 0 and s 25, shown as "00:25". With a 30 s total, m is always
     * 0.
     */
    override fun onTick(millis: Long) {
        val m = millis / 60000
        val s = (millis % 60000) / 1000
        tvTimer.text = String.format("Resend code in %02d:%02d", m, s)
    }

    override fun onFinish() {
        tvTimer.text = "Resend OTP"
        tvTimer.setTextColor(Color.parseColor("#00D2F5"))
        tvTimer.isClickable = true
    }
}
