/*
 * Shows an animated splash, asks the backend whether a newer build exists, and then either shows
 * an update dialog or moves on to the profile picker. onCreate starts the animations and calls
 * checkUpdateAndNavigate, whose OkHttp callback compares the reported latest_version_code with the
 * installed versionCode. Every path that does not show the dialog ends in proceedToNextScreen,
 * which waits one second on the main thread before starting TvProfilePickerActivity and finishing.
 * From the dialog, the update button opens the download link and finishes. The later button exists
 * only for optional updates and also calls proceedToNextScreen.
 */
package com.rensavan.app

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind the system bars. Together with the transparent status bar,
        // the splash fills the screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        // isStatusBarContrastEnforced exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            window.isStatusBarContrastEnforced = false
        }
        setContentView(R.layout.activity_splash)

        // This is the same preferences file that SeeAllAdapter reads the subscription status from.
        prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

        // --- CINEMATIC ANIMATIONS ---
        val contentContainer = findViewById<View>(R.id.splash_content)
        val progressBar = findViewById<View>(R.id.splash_progress)
        val ambientGlow = findViewById<View>(R.id.ambient_glow)
        
        // Setup initial state for content
        contentContainer.scaleX = 0.8f
        // The content starts at 80% size and 50 px lower, so the animation below grows it and
        // slides it into place.
        contentContainer.scaleY = 0.8f
        contentContainer.translationY = 50f
        
        // Animate content in
        contentContainer.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .setDuration(800)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
            
        // Animate progress bar in slightly delayed
        progressBar.animate()
            .alpha(1f)
            .setStartDelay(500)
            .setDuration(600)
            .start()
            
        // Subtle pulse on ambient glow
        val pulseAnim = ObjectAnimator.ofFloat(ambientGlow, "alpha", 0.3f, 0.6f, 0.3f)
        // The glow alpha goes 0.3 → 0.6 → 0.3 over 3 seconds and repeats without end.
        pulseAnim.duration = 3000
        pulseAnim.repeatCount = ObjectAnimator.INFINITE
        pulseAnim.start()

        checkUpdateAndNavigate()
    }

    private fun checkUpdateAndNavigate() {
        // enqueue runs the call on OkHttp's dispatcher, so both callbacks arrive on a background
        // thread rather than the UI thread.
        Thread {
            val request = Request.Builder()
                .url("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=check_update_tv")
                .build()

            // The 3-second connect and read timeouts cap how long a slow backend holds the splash
            // before onFailure moves on.
            val splashClient = OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()

            splashClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Proceed to the next screen if the update check fails
                    proceedToNextScreen()
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // A missing body becomes "", which JSONObject rejects. That lands in the
                        // catch below, and the app proceeds.
                        val jsonStr = response.body?.string() ?: ""
                        val json = JSONObject(jsonStr)
                        // A missing latest_version_code gives 0, which no installed versionCode is
                        // below, so the app proceeds without a dialog.
                        val latestVersion = json.optInt("latest_version_code", 0)
                        val forceUpdate = json.optBoolean("force_update", false)
                        val downloadUrl = json.optString("download_url", "")
                        val updateTitle = json.optString("update_title", "Update Available")
                        val updateMessage = json.optString("update_message", "A new version is available.")

                        val pInfo = packageManager.getPackageInfo(packageName, 0)
                        val currentVersion = pInfo.versionCode

                        // For example, an installed version 12 against a latest version of 15
                        // shows the dialog, while 15 against 15 moves on.
                        if (currentVersion < latestVersion) {

                            // The dialog touches views, so it is built on the UI thread and not in
                            // this background callback.
                            runOnUiThread {
                                showUpdateDialog(downloadUrl, updateTitle, updateMessage, forceUpdate)
                            }
                        } else {
                            proceedToNextScreen()
                        }
                    } catch (e: Exception) {
                        // Any failure while parsing or looking up the package info also moves on,
                        // so the splash never stays stuck here.
                        proceedToNextScreen()
                    }
                }
            })
        }.start()
    }

    private fun showUpdateDialog(url: String, title: String, message: String, isForced: Boolean) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_update, null)
        // A forced update cannot be dismissed with back or by tapping outside the dialog.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(!isForced)
            .create()

        // A transparent window background lets the inflated layout's own background and shape
        // show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogView.findViewById<TextView>(R.id.update_title).text = title
        dialogView.findViewById<TextView>(R.id.update_message).text = message

        dialogView.findViewById<View>(R.id.btn_update).setOnClickListener {
            // Opens download_url in whichever app handles the link. The splash then finishes
            // without going to the profile picker.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
            finish() // Close splash after launching update link
        }

        val btnLater = dialogView.findViewById<View>(R.id.btn_later)
        // With no later button and no cancelling, the update button is the only way out of a
        // forced dialog.
        if (isForced) {
            btnLater.visibility = View.GONE
        } else {
            btnLater.visibility = View.VISIBLE
            btnLater.setOnClickListener {
                dialog.dismiss()
                proceedToNextScreen()
            }
        }

        dialog.show()
    }

    private fun proceedToNextScreen() {
        // runOnUiThread is needed because the OkHttp callbacks call this from a background thread.
        // The handler then adds a fixed 1000 ms pause before navigating.
        runOnUiThread {
            Handler(Looper.getMainLooper()).postDelayed({
                val intent = Intent(this, TvProfilePickerActivity::class.java)
                startActivity(intent)
                finish()
                // Called right after finish, this gives the switch a fade in and fade out.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }, 1000)
        }
    }
}
