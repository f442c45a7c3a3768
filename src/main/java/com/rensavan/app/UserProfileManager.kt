/*
 * Keeps the signed-in user's account state in the shared-preferences file named by PREF_NAME: a
 * login flag, subscription status, TV profile and cached account figures. The check methods only
 * read that file, logout wipes it, and syncProfile is the only method here that writes to it.
 * syncProfile sends the stored token and email to the server and caches the returned profile
 * fields. It needs user_email to be stored already, because with an empty email it returns false
 * without sending anything.
 */
package com.rensavan.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object UserProfileManager {
    /**
     * Uses NetworkModule's shared client instead of building a new one here.
     */
    private val client = NetworkModule.client

    const val PREF_NAME = "pica_prefs"

    // Check if user is logged in
    fun isLoggedIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean("is_logged_in", false)
    }

    // Check if user has an active premium subscription
    fun isPremium(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key and a stored null both become "inactive", so only the exact string
        // "active" counts; "Active" returns false.
        val status = prefs.getString("subscription_status", "inactive") ?: "inactive"
        return status == "active"
    }

    // Check if active TV profile is Kids mode
    fun isTvKidsProfile(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Any value other than exactly "kids" returns false, including a missing key, which
        // defaults to "adult".
        return prefs.getString("pref_tv_profile", "adult") == "kids"
    }

    // Logout & clear local profile state
    fun logout(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Clearing removes every key, user_token and user_email included, so syncProfile returns
        // false until an email is stored again; apply writes in the background.
        prefs.edit().clear().apply()
    }

    // Sync local profile details from server via mobile proxy
    suspend fun syncProfile(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val token = prefs.getString("user_token", "") ?: ""
            val email = prefs.getString("user_email", "") ?: ""

            // The token may be empty and is still sent; only a missing email stops the request.
            if (email.isEmpty()) return@withContext false

            val fetchUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=get_profile&token=$token"

            val request = Request.Builder()
                .url(fetchUrl)
                .header("X-User-Email", email)
                .build()

            // execute blocks the calling thread, which is why the body runs on Dispatchers.IO; a
            // response that is not 2xx falls through to false.
            val profRes = client.newCall(request).execute()
            if (profRes.isSuccessful) {
                val rawJson = profRes.body?.string() ?: "{}"
                val profileResponse = JSONObject(rawJson)
                // A missing "code" defaults to 1, so only an explicit 0 is treated as success.
                if (profileResponse.optInt("code", 1) == 0) {
                    val userData = profileResponse.optJSONObject("data")
                    if (userData != null) {
                        val name = userData.optString("name", "").ifEmpty { email.substringBefore("@") }
                        val status = userData.optString("status", "inactive")
                        val respEmail = userData.optString("email", email)
                        val respCreated = userData.optString("created_at", "--")
                        val moviesLeft = userData.optInt("movies_left", 0)
                        val referralsCount = userData.optInt("referrals", 0)
                        // If plan_expires is absent, status "active" stores "Active" and any other
                        // status stores "Expired".
                        val planExpires = userData.optString("plan_expires", if (status == "active") "Active" else "Expired")

                        // Setting is_logged_in to true here means a successful sync also makes
                        // isLoggedIn return true; the server's email replaces the stored one when
                        // present.
                        prefs.edit()
                            .putBoolean("is_logged_in", true)
                            .putString("user_name", name)
                            .putString("user_email", respEmail)
                            .putString("subscription_status", status)
                            .putInt("cached_credits", moviesLeft)
                            .putInt("cached_referrals", referralsCount)
                            .putString("cached_expiry", planExpires)
                            .putString("cached_member", respCreated)
                            .apply()
                        return@withContext true
                    }
                }
            }
            return@withContext false
        } catch (e: Exception) {
            // Network errors, JSON errors and anything else thrown are printed and reported as
            // false, leaving the preferences unchanged.
            e.printStackTrace()
            return@withContext false
        }
    }
}
