/*
 * Lets a signed-in user pick a weekly or monthly plan and one of two payment methods, then posts
 * the choice and the stored email to the checkout endpoint and shows the result. The plan and
 * method click handlers only update two fields and the highlighted views. The pay handler reads
 * those fields when it builds the request, so the last selection made before tapping pay is what
 * gets sent. The HTTP call runs on the IO dispatcher, while every view update stays on the
 * main-thread scope that onDestroy cancels.
 */
package com.rensavan.app

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class SubscriptionActivity : AppCompatActivity() {

    private val client   = NetworkModule.client
    /**
     * The Main dispatcher lets code after withContext touch views directly, and SupervisorJob
     * keeps one failed child from cancelling the whole scope.
     */
    private val scope    = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * These defaults are sent if the user never taps a plan card or a method button.
     */
    private var selectedPlan   = "weekly"
    private var selectedMethod = "mtn"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        findViewById<View>(R.id.sub_back).setOnClickListener { finish() }

        val cardWeekly  = findViewById<View>(R.id.card_weekly)
        val cardMonthly = findViewById<View>(R.id.card_monthly)
        val radioW      = findViewById<RadioButton>(R.id.radio_weekly)
        val radioM      = findViewById<RadioButton>(R.id.radio_monthly)

        // Each card handler sets both radios and both backgrounds, so exactly one plan looks
        // selected whichever card was tapped before.
        cardWeekly.setOnClickListener {
            selectedPlan = "weekly"
            radioW.isChecked = true
            radioM.isChecked = false
            cardWeekly.setBackgroundResource(R.drawable.bg_plan_selected)
            cardMonthly.setBackgroundResource(R.drawable.bg_panel_card)
        }
        cardMonthly.setOnClickListener {
            selectedPlan = "monthly"
            radioM.isChecked = true
            radioW.isChecked = false
            cardMonthly.setBackgroundResource(R.drawable.bg_plan_selected)
            cardWeekly.setBackgroundResource(R.drawable.bg_panel_card)
        }

        val btnMtn    = findViewById<MaterialButton>(R.id.btn_mtn)
        val btnAirtel = findViewById<MaterialButton>(R.id.btn_airtel)

        btnMtn.setOnClickListener {
            selectedMethod = "mtn"
            // A stroke width of 3 marks the chosen method, and 0 clears the outline on the other
            // button.
            btnMtn.strokeWidth = 3; btnAirtel.strokeWidth = 0
        }
        btnAirtel.setOnClickListener {
            selectedMethod = "airtel"
            btnAirtel.strokeWidth = 3; btnMtn.strokeWidth = 0
        }

        val payBtn   = findViewById<MaterialButton>(R.id.btn_pay)
        val statusTv = findViewById<TextView>(R.id.tv_pay_status)

        payBtn.setOnClickListener {
            // A missing or null email becomes an empty string, which counts as not logged in, and
            // nothing is sent.
            val email = getSharedPreferences("pica_prefs", MODE_PRIVATE)
                .getString("user_email","") ?: ""
            if (email.isEmpty()) {
                Toast.makeText(this,"Please log in first",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabling the button blocks duplicate payment requests while one is in flight.
            payBtn.isEnabled = false
            payBtn.text = "Processing…"
            statusTv.visibility = View.GONE

            scope.launch {
                try {
                    val formBody = FormBody.Builder()
                        .add("action","initiate_payment")
                        .add("plan",selectedPlan)
                        .add("method",selectedMethod)
                        .add("email",email)
                        .build()
                    val req = Request.Builder().url("${SecurityUtils.getBaseUrl()}/api/checkout.php").post(formBody).build()
                    // A null body becomes "{}", so parsing still succeeds and success reads as
                    // false, which shows the fallback message.
                    val body = withContext(Dispatchers.IO) { client.newCall(req).execute().body?.string() ?: "{}" }
                    val json = JSONObject(body)
                    if (json.optBoolean("success",false)) {
                        // On success the button stays disabled, so the same screen cannot start a
                        // second payment.
                        statusTv.text = "✅ Payment initiated!\nFollow the prompt on your phone to complete payment."
                        statusTv.setTextColor(getColor(R.color.pica_cyan))
                        statusTv.visibility = View.VISIBLE
                        payBtn.text = "Waiting for payment…"
                    } else {
                        // If the server sends no message, the default text is passed through
                        // AppErrors.friendly instead.
                        statusTv.text = "❌ ${AppErrors.friendly(json.optString("message","Payment failed. Try again."))}"
                        statusTv.setTextColor(getColor(R.color.pica_red))
                        statusTv.visibility = View.VISIBLE
                        payBtn.isEnabled = true
                        payBtn.text = getString(R.string.pay_now)
                    }
                } catch (e: Exception) {
                    // Any exception, including a body that is not valid JSON, lands here and shows
                    // the network error, then re-enables the button for a retry.
                    statusTv.text = "❌ Network error. Please check your connection."
                    statusTv.setTextColor(getColor(R.color.pica_red))
                    statusTv.visibility = View.VISIBLE
                    payBtn.isEnabled = true
                    payBtn.text = getString(R.string.pay_now)
                }
            }
        }
    }

    /**
     * Cancels the scope tied to this activity, so coroutines still running are cancelled when the
     * screen is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
