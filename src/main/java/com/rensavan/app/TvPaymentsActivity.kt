/*
 * Shows a payment QR code and waits for the signed-in account's subscription or credits to change,
 * then confirms with a dialog and closes. onCreate sends logged-out users to TvAuthActivity;
 * otherwise it builds the screen and starts a background poll, and the button runs the same check
 * on demand. Both checks call UserProfileManager.syncProfile and then reread "subscription_status"
 * and "cached_credits" from "pica_prefs", so they only see a change that ends up in those keys.
 * The isPolling flag is shared: whichever check succeeds first clears it to stop the loop, and
 * onDestroy clears it and cancels the scope.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TvPaymentsActivity : FragmentActivity() {
    private var isPolling = true
    /**
     * Coroutines run on the main thread, so isPolling is read and written from one thread and the
     * dialogs can be shown directly from inside them.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Returning here skips startPolling, so on a logged-out launch the scope never starts work
        // and onDestroy's cancel has nothing to stop.
        if (!UserProfileManager.isLoggedIn(this)) {
            Toast.makeText(this, "Please log in first", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, TvAuthActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_tv_payments)

        val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
        findViewById<TextView>(R.id.tv_logged_in_email).text = "Logged in as: ${prefs.getString("user_email", "User") ?: "User"}"

        val qrImageView = findViewById<ImageView>(R.id.iv_qr_code)
        
        val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=500x500&data=https://streaming.example/subscribe.php"
        Glide.with(this).load(qrUrl).into(qrImageView)

        findViewById<Button>(R.id.btn_check_status).setOnClickListener {
            Toast.makeText(this, "Checking payment status...", Toast.LENGTH_SHORT).show()
            checkPaymentStatus()
        }

        startPolling()
    }

    private fun checkPaymentStatus() {
        scope.launch {
            val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
            // The credit baseline is taken before the sync, so the comparison below sees only
            // credits added by this sync, e.g. 3 before and 5 after counts as a payment.
            val initialMovies = prefs.getInt("cached_credits", 0)

            UserProfileManager.syncProfile(this@TvPaymentsActivity)

            val newPremium = prefs.getString("subscription_status", "inactive") == "active"
            val newMovies = prefs.getInt("cached_credits", 0)

            // Unlike the poll, an active status counts here even if it was already active when the
            // screen opened, so an already subscribed user gets the dialog on the first press.
            if (newPremium || newMovies > initialMovies) {
                // Stops the background loop so it does not later show a second dialog.
                isPolling = false
                MaterialAlertDialogBuilder(this@TvPaymentsActivity)
                    .setTitle("Payment Complete!")
                    .setMessage("Your premium access is active!")
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .setCancelable(false)
                    .show()
            } else {
                Toast.makeText(this@TvPaymentsActivity, "No new payment detected yet.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The baseline is captured once when polling starts, so every later poll compares against the
     * state at screen open rather than against the previous poll.
     */
    private fun startPolling() {
        val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
        val initialPremium = prefs.getString("subscription_status", "inactive") == "active"
        val initialMovies = prefs.getInt("cached_credits", 0)

        scope.launch {
            while (isPolling) {
                // The first sync happens five seconds after start, then about every five seconds
                // plus however long each sync takes.
                delay(5000)
                // Checks the flag again after the wait because a manual check or onDestroy may
                // have cleared it while this coroutine slept.
                if (!isPolling) break

                UserProfileManager.syncProfile(this@TvPaymentsActivity)

                val newPremium = prefs.getString("subscription_status", "inactive") == "active"
                val newMovies = prefs.getInt("cached_credits", 0)

                // Only a change from inactive to active counts, or more credits than at start;
                // e.g. starting inactive with 2 credits, a sync that leaves 2 credits but sets
                // "active" triggers the dialog.
                if ((newPremium && !initialPremium) || newMovies > initialMovies) {
                    isPolling = false
                    MaterialAlertDialogBuilder(this@TvPaymentsActivity)
                        .setTitle("Payment Complete!")
                        .setMessage("Your payment was successful. Enjoy your premium access!")
                        .setPositiveButton("OK") { _, _ ->
                            finish()
                        }
                        .setCancelable(false)
                        .show()
                    break
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag and cancelling the scope stops the loop and any pending sync, so no
        // dialog is built for a destroyed activity.
        isPolling = false
        scope.cancel()
    }
}
