package com.rensavan.app

import android.content.Context
import android.os.Looper
import com.rensavan.stub.BackendStub
import java.net.URL
import java.time.Duration
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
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

    /** Logs in through the stand-in and keeps the session in pica_prefs as AuthActivity's login does. */
    fun login(backend: BackendStub, email: String, password: String) {
        val form = FormBody.Builder().add("email", email).add("password", password).build()
        val request = Request.Builder().url(backend.url() + "/mobile_proxy_v2.php?action=login").post(form).build()
        val token = JSONObject(OkHttpClient().newCall(request).execute().body!!.string()).getString("token")
        RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", token).putString("user_email", email).commit()
    }
}
