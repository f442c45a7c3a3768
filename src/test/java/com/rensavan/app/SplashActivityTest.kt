/*
 * Checks where SplashActivity goes after its version check. When the server reports a newer
 * version it shows an update dialog, with a Later button only for an unforced update. When the
 * versions match, or the server cannot be reached, it moves on to TvProfilePickerActivity.
 * updateDialog() builds the activity and waits until either a dialog is showing or an activity
 * start is queued. It returns the dialog's root view only if the dialog is showing.
 */
package com.rensavan.app

import android.view.View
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private lateinit var backend: BackendStub

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Peeking leaves the intent queued, so it can be checked inside settle and read again
     * afterwards.
     */
    private fun nextActivity() = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()

    private fun updateDialog(): View? {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        TestHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true || nextActivity() != null }
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
    }

    @Test
    fun newerVersionAsksToUpdateAndOnlyAnUnforcedOneOffersLater() {
        // The stub's test endpoint sets the latest version it reports and whether updating is
        // forced.
        TestHost.call(backend, "/test/update?latest_version_code=2&force_update=false")
        assertEquals(View.VISIBLE, updateDialog()!!.findViewById<View>(R.id.btn_later).visibility)

        TestHost.call(backend, "/test/update?latest_version_code=2&force_update=true")
        // A forced update hides Later, so the dialog can't be dismissed that way.
        assertEquals(View.GONE, updateDialog()!!.findViewById<View>(R.id.btn_later).visibility)
    }

    @Test
    fun sameVersionMovesOnToTheProfilePicker() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(TestHost.settle { nextActivity() != null })
        assertEquals(TvProfilePickerActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun noServerMovesOnToTheProfilePicker() {
        // Points the app at a local address with no stub behind it, so the version check fails and
        // the splash still moves on.
        System.setProperty("rensavan.backend.url", "http://127.0.0.1:9")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(TestHost.settle(8) { nextActivity() != null })
        assertEquals(TvProfilePickerActivity::class.java.name, nextActivity()!!.component!!.className)
    }
}
