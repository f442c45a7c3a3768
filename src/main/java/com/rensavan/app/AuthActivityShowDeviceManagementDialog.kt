/*
 * Fetches the account's signed-in devices from the server and fills the given LinearLayout with
 * one inflated row per device, each followed by a one-pixel divider. The network call runs on
 * Dispatchers.IO while views are changed in the caller's context, so the function must be called
 * from a coroutine on the main thread. Each row's logout button passes that device's id, the same
 * credentials and the dialog to logOutOfflineDevice, which closes the dialog on success.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun AuthActivity.showDeviceManagementDialog(email: String, pass: String, ll: LinearLayout, loading: TextView, dialog: AlertDialog) {
        try {
            val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=get_devices_offline&email=${Uri.encode(email)}&password=${Uri.encode(pass)}"
            val request = Request.Builder().url(url).build()
            val res = withContext(Dispatchers.IO) { client.newCall(request).execute() }

            if (res.isSuccessful) {
                // A missing body becomes an empty object, so optInt below falls back to 1 and the
                // failure branch runs.
                val bodyString = res.body?.string() ?: "{}"
                val json = JSONObject(bodyString)
                ll.removeView(loading)
                // Only a code of 0 counts as success; a missing code defaults to 1.
                if (json.optInt("code", 1) == 0) {
                    val devicesArray = json.optJSONArray("devices")

                    // A null or empty array leaves the layout empty, because the loading view was
                    // already removed above.
                    if (devicesArray != null && devicesArray.length() > 0) {
                        for (i in 0 until devicesArray.length()) {
                            val deviceObj = devicesArray.getJSONObject(i)

                            // Inflate the styled row item
                            val deviceRow = LayoutInflater.from(this).inflate(R.layout.item_device_row, ll, false)

                            val tvId = deviceRow.findViewById<TextView>(R.id.tv_device_id)
                            val tvDate = deviceRow.findViewById<TextView>(R.id.tv_device_date)
                            val btnLogout = deviceRow.findViewById<TextView>(R.id.btn_logout_device)

                            val deviceName = deviceObj.optString("name", "Device")
                            val ip = deviceObj.optString("ip", "")
                            tvId.text = if (ip.isNotEmpty()) "$deviceName \ufffd $ip" else deviceName
                            tvDate.text = "Logged in: ${deviceObj.optString("date")}"

                            btnLogout.visibility = View.VISIBLE
                            btnLogout.text = "Log out"
                            // The button is relabelled and disabled at once, so a second tap
                            // cannot send another logout while the first is still pending.
                            btnLogout.setOnClickListener {
                                btnLogout.text = "..."
                                btnLogout.isEnabled = false
                                logOutOfflineDevice(email, pass, deviceObj.optString("id"), dialog)
                            }

                            ll.addView(deviceRow)

                            // Divider after each row
                            val divider = View(this)
                            divider.layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 1
                            )
                            divider.setBackgroundColor(resources.getColor(R.color.pica_card_stroke, null))
                            ll.addView(divider)
                        }
                    }

                } else {
                    // The loading view was removed above, so it is re-added here to show the
                    // failure text.
                    loading.text = "Failed to load devices."
                    ll.addView(loading)
                }
            }
        } catch (e: Exception) {
            // An exception from the request or from JSON parsing replaces the loading view with a
            // padded error message.
            ll.removeView(loading)
            val tvError = TextView(this)
            tvError.text = "Network error fetching devices."
            tvError.setPadding(48, 48, 48, 48)
            ll.addView(tvError)
        }
    }
