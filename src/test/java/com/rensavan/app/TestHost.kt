package com.rensavan.app

import android.content.Context
import android.os.Looper
import com.rensavan.stub.BackendStub
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: the backend stand-in on this machine, and a main looper run while real work ends. */
object TestHost {

    /** Starts the stand-in and points the app's backend setting at it. */
    fun backend(): BackendStub = BackendStub.start().also {
        System.setProperty("rensavan.backend.url", it.url())
    }

    /** A test's own call on the stand-in (its /test/ endpoints). */
    fun call(backend: BackendStub, path: String): String = URL(backend.url() + path).readText()

    /** Logs [email] in on the stand-in and stores the login in pica_prefs as TvAuthActivity does; returns the token. */
    fun login(backend: BackendStub, email: String, password: String): String {
        val body = "email=${URLEncoder.encode(email, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toRequestBody(
            "application/x-www-form-urlencoded".toMediaType())
        val res = OkHttpClient().newCall(Request.Builder().url(backend.url() + "/api/auth.php?action=login").post(body).build()).execute()
        val token = JSONObject(res.body!!.string()).getString("token")
        RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_token", token).putString("user_email", email).putBoolean("is_logged_in", true).commit()
        return token
    }

    /** Runs the main looper, letting time and background threads go on, until [done] or [seconds] pass. */
    fun settle(seconds: Long = 5, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
