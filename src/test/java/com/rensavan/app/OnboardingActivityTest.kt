package com.rensavan.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    private fun getStarted(): String? {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btn_get_started).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className
    }

    @Test
    fun getStartedRoutesByLogin() {
        assertEquals(AuthActivity::class.java.name, getStarted())
        RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("is_logged_in", true).commit()
        assertEquals(MainActivity::class.java.name, getStarted())
    }
}
