/*
 * Lets the viewer choose an adult or kids profile before entering TvMainActivity, storing the
 * choice under "pref_tv_profile" in "pica_prefs". Both cards get focus animations for remote
 * navigation. The kids card saves its choice and opens the main screen at once. The adult card
 * does the same only if no "adult_pin" is stored, or else after the PIN dialog gets a matching
 * entry. launchMain is the only way out to the main screen and clears the task.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class TvProfilePickerActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_profile_picker)

        val cardAdult = findViewById<LinearLayout>(R.id.card_adult)
        val cardKids = findViewById<LinearLayout>(R.id.card_kids)
        val tvAdultName = findViewById<TextView>(R.id.tv_adult_name)

        val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val userName = prefs.getString("user_name", "User") ?: "User"
        tvAdultName.text = "$userName (Adult)"

        val cards = listOf(cardAdult, cardKids)

        for (card in cards) {
            // The cast requires each card's first child to be an ImageView; any other view type
            // there throws while the screen is being created.
            val icon = card.getChildAt(0) as ImageView
            card.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    // The focused card grows to 110%, gains elevation and gets a black icon tint;
                    // losing focus reverses all three, so only the card with focus looks selected.
                    view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                    view.elevation = 8f
                    icon.setColorFilter(Color.BLACK)
                } else {
                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    view.elevation = 0f
                    icon.clearColorFilter()
                }
            }
        }

        cardAdult.setOnClickListener {
            val savedPin = prefs.getString("adult_pin", "") ?: ""
            // An empty or missing PIN means the adult profile is unprotected and opens without a
            // dialog.
            if (savedPin.isEmpty()) {
                prefs.edit().putString("pref_tv_profile", "adult").apply()
                launchMain()
            } else {
                showPinDialog(prefs, savedPin)
            }
        }

        cardKids.setOnClickListener {
            prefs.edit().putString("pref_tv_profile", "kids").apply()
            launchMain()
        }
    }

    private fun launchMain() {
        val intent = Intent(this, TvMainActivity::class.java)
        // CLEAR_TASK with NEW_TASK leaves TvMainActivity as the only activity in the task, so Back
        // from the main screen exits instead of reopening this picker.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun showPinDialog(prefs: android.content.SharedPreferences, savedPin: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pin_entry, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
            
        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val etPin = dialogView.findViewById<EditText>(R.id.et_pin_entry)
        val tvError = dialogView.findViewById<TextView>(R.id.tv_pin_error)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_pin_cancel)
        val btnForgot = dialogView.findViewById<Button>(R.id.btn_pin_forgot)

        etPin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tvError.visibility = View.GONE
                // The PIN is compared only once exactly four characters are present; shorter input
                // just hides any earlier error.
                if (s?.length == 4) {
                    if (s.toString() == savedPin) {
                        dialog.dismiss()
                        prefs.edit().putString("pref_tv_profile", "adult").apply()
                        launchMain()
                    } else {
                        // Clearing the field fires onTextChanged again with length zero, which
                        // hides the error, so the error is made visible only after this call;
                        // reversing the two lines would leave it hidden.
                        etPin.setText("") // Clear on error
                        tvError.visibility = View.VISIBLE
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnCancel.setOnClickListener { dialog.dismiss() }
        
        // There is no in-app reset; this button only shows instructions to clear the app's data.
        btnForgot.setOnClickListener {
            // Forgot PIN: explain how to reset by clearing app data
            AlertDialog.Builder(this)
                .setTitle("Forgot PIN?")
                .setMessage("To reset your Adult Profile PIN, you must reset the app.\n\nGo to your Android TV Settings -> Apps -> RensaVan -> Clear Data.\n\nNote: This will log you out and clear any local lists.")
                .setPositiveButton("OK", null)
                .show()
        }

        dialog.show()
    }
}
