/*
 * Drives TvAuthActivity through its on-screen keyboard under Robolectric, with a fresh BackendStub
 * started before each test and stopped after it. press finds key buttons by label in the two-level
 * keyboard grid and clicks them, and type turns a string into one-character labels for press. One
 * test checks that a good login stores the session and starts the profile picker. The other checks
 * the caps, symbol, delete and show-password keys, then the toasts for a rejected password and for
 * a server error status.
 */
package com.rensavan.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.rensavan.stub.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TvAuthActivityTest {

    /**
     * Set in start() before every test, so it is never read uninitialised.
     */
    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /** Presses the on-screen keys with these labels, in order. */
    private fun press(a: TvAuthActivity, vararg keys: String) = keys.forEach { key ->
        val grid = a.findViewById<ViewGroup>(R.id.keyboard_grid)
        // Each child of keyboard_grid must be a row ViewGroup and each row child a Button, or
        // these casts throw.
        val rows = (0 until grid.childCount).map { grid.getChildAt(it) as ViewGroup }
        // first() throws when no key has exactly this label, so a missing key fails the test right
        // away.
        rows.flatMap { r -> (0 until r.childCount).map { r.getChildAt(it) as Button } }.first { it.text == key }.performClick()
    }

    /**
     * Splits the text into single characters, so "ab" presses "a" then "b"; multi-character keys
     * such as ".com" or "NEXT" must go through press.
     */
    private fun type(a: TvAuthActivity, text: String) = press(a, *text.map { it.toString() }.toTypedArray())

    @Test
    fun keyboardLoginSyncsTheProfileAndOpensThePicker() {
        val a = Robolectric.buildActivity(TvAuthActivity::class.java).setup().get()
        type(a, "jane@example")
        press(a, ".com", "NEXT")
        type(a, "secret123")
        assertEquals("jane@example.com", a.findViewById<TextView>(R.id.tv_email_display).text.toString())
        // Nine asterisks, one for each character of "secret123", while the password is hidden.
        assertEquals("*********", a.findViewById<TextView>(R.id.tv_password_display).text.toString())
        a.findViewById<View>(R.id.btn_login).performClick()

        val prefs = app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        // user_name gets the stub's name only after the login reply arrives and the session is
        // stored, so this polls rather than checking once.
        assertTrue(TestHost.settle { prefs.getString("user_name", "") == "Jane" })
        assertEquals(TvProfilePickerActivity::class.java.name, shadowOf(app).nextStartedActivity!!.component!!.className)
    }

    @Test
    fun capsSymbolsAndShowPasswordTypeAWrongPasswordAndTheServerSaysSo() {
        val a = Robolectric.buildActivity(TvAuthActivity::class.java).setup().get()
        type(a, "sam@example")
        // Trace: CAPS then "P" types "P", CAPS again turns it off for "a", SYM switches to symbols
        // for "!", ABC returns to letters for "x", and DEL removes the "x", leaving "Pa!".
        press(a, ".com", "NEXT", "CAPS", "P", "CAPS", "a", "SYM", "!", "ABC", "x", "DEL")
        a.findViewById<View>(R.id.btn_show_password).performClick()
        assertEquals("Pa!", a.findViewById<TextView>(R.id.tv_password_display).text.toString())
        a.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(TestHost.settle { ShadowToast.getTextOfLatestToast() == "Invalid email or password." })

        // A server error status is told too.
        System.setProperty("rensavan.backend.url", backend.url() + "/gone")
        a.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(TestHost.settle { ShadowToast.getTextOfLatestToast() == "Login Failed" })
    }
}
