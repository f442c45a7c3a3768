/*
 * Checks where OnboardingActivity's Get Started button leads, and that a later launch skips the
 * screen, reading launches from Robolectric's started-activity queue.
 */
package com.rensavan.app

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    /**
     * Builds a fresh activity on each call and returns the class name of the next queued launch,
     * or null if none was queued.
     */
    private fun getStarted(): String? {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btn_get_started).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className
    }

    @Test
    fun getStartedRoutesByLogin() {
        // With no login flag set, the button leads to AuthActivity.
        assertEquals(AuthActivity::class.java.name, getStarted())
        // Resets has_seen_onboarding, which the first press may have set, and marks the user as
        // logged in.
        RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("has_seen_onboarding", false).putBoolean("is_logged_in", true).commit()
        assertEquals(MainActivity::class.java.name, getStarted())
    }

    @Test
    fun wallScrollsAndLaterStartSkipsOnboarding() {
        val first = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val grid = first.findViewById<RecyclerView>(R.id.rv_onboarding_grid)
        // The poster grid scrolls by itself. Within settle(3), its scroll offset must move above
        // 0.
        assertTrue(TestHost.settle(3) { grid.computeVerticalScrollOffset() > 0 })
        first.findViewById<android.view.View>(R.id.btn_get_started).performClick()
        // Takes the launch made by the press, so that the later assertion reads the next one.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val later = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Once Get Started has been pressed, a new onboarding activity finishes at once and sends
        // a guest to AuthActivity.
        assertTrue(later.isFinishing)
        assertEquals(AuthActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className)
    }
}
