/*
 * Robolectric tests of the TV payments screen. For a logged-in user, a status check reports no
 * payment until the backend's /test/activate hook makes the account active. The screen then shows
 * a success dialog and stores subscription_status as active in pica_prefs. With no login, the
 * screen starts TvAuthActivity instead.
 */
package com.rensavan.app

import android.content.Context
import com.rensavan.stub.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TvPaymentsActivityTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Treats any showing latest dialog as the success dialog, so this relies on no other dialog
     * being open.
     */
    private fun successShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    @Test
    fun pollingShowsSuccessOnlyOnceTheAccountTurnsActive() {
        TestHost.login(backend, "jane@example.com", "secret123")
        val a = Robolectric.buildActivity(TvPaymentsActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.btn_check_status).performClick()
        assertTrue(TestHost.settle { ShadowToast.getTextOfLatestToast() == "No new payment detected yet." })
        // While the account is still inactive, no success dialog may appear.
        assertFalse(TestHost.settle(6) { successShown() })

        // No click follows the activation, so the dialog must come from the screen checking again
        // by itself.
        TestHost.call(backend, "/test/activate?email=jane@example.com")
        assertTrue(TestHost.settle(8) { successShown() })
        assertEquals("active", app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).getString("subscription_status", ""))
    }

    @Test
    fun loggedOutOpensTheSignIn() {
        Robolectric.buildActivity(TvPaymentsActivity::class.java).setup()
        assertEquals(TvAuthActivity::class.java.name, shadowOf(app).nextStartedActivity!!.component!!.className)
    }
}
