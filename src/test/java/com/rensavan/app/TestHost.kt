package com.rensavan.app

import android.content.Context
import android.os.Looper
import com.rensavan.app.db.AppDatabase
import com.rensavan.stub.BackendStub
import java.io.File
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: the backend stand-in on this machine, and a main looper run while real work ends. */
object TestHost {

    /** Starts the stand-in, points the app's backend setting at it, and empties the local database. */
    fun backend(): BackendStub = BackendStub.start().also {
        System.setProperty("rensavan.backend.url", it.url())
        clearDatabase()
    }

    /** The stand-in with [titles] (seed.json title objects, e.g. adult or [Hindi] ones) added to its seed. */
    fun backendWith(vararg titles: String): BackendStub {
        val seed = JSONObject(File("stubs/backend/seed.json").readText())
        titles.forEach { seed.getJSONArray("titles").put(JSONObject(it)) }
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        System.setProperty("rensavan.stub.seed", file.path)
        try { return backend() } finally { System.clearProperty("rensavan.stub.seed") }
    }

    /** Logs in on the stand-in and keeps the session in pica_prefs as AuthActivity's login does; returns the token. */
    fun login(backend: BackendStub, email: String, password: String): String {
        val json = JSONObject(call(backend, "/mobile_proxy_v2.php?action=login&email=$email&password=$password"))
        val user = json.getJSONObject("user")
        RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", json.getString("token")).putString("user_email", email)
            .putString("user_name", user.getString("name")).putString("subscription_status", user.getString("subscription_status"))
            .commit()
        return json.getString("token")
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

    /** Empties the app's Room tables, whose database outlives a test in the shared sandbox (off the main thread, as Room asks). */
    fun clearDatabase() = Thread { AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables() }.run { start(); join() }
}
