package com.rensavan.app

import android.os.Looper
import com.rensavan.app.db.AppDatabase
import com.rensavan.stub.BackendStub
import java.net.URL
import java.time.Duration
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

    /** Empties the app's Room tables, whose database outlives a test in the shared sandbox (off the main thread, as Room asks). */
    fun clearDatabase() = Thread { AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables() }.run { start(); join() }
}
