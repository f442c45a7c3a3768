/*
 * Sends a logout request for one device to the server's offline-device endpoint on an IO thread,
 * then, if the response succeeds, closes the given dialog, shows a toast and calls handleSubmit.
 * The work runs in the activity's lifecycleScope, so it is cancelled if the activity is destroyed,
 * and any exception only shows a failure toast.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

fun AuthActivity.logOutOfflineDevice(email: String, pass: String, deviceId: String, dialog: AlertDialog) {
    lifecycleScope.launch {
        try {
            // Each value goes through Uri.encode, so characters such as & or = in the email or
            // password cannot split the query string.
            val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=logout_device_offline&email=${Uri.encode(email)}&password=${Uri.encode(pass)}&device_id=${Uri.encode(deviceId)}"
            val request = Request.Builder().url(url).build()
            val res = withContext(Dispatchers.IO) { client.newCall(request).execute() }
            if (res.isSuccessful) {
                dialog.dismiss()
                Toast.makeText(this@logOutOfflineDevice, "Device logged out!", Toast.LENGTH_SHORT).show()
                handleSubmit()
            }
        } catch (e: Exception) {
            Toast.makeText(this@logOutOfflineDevice, "Action failed.", Toast.LENGTH_SHORT).show()
        }
    }
}
