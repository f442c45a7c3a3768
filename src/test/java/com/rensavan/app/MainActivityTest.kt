/*
 * Drives MainActivity under Robolectric against a BackendStub that start() creates before each
 * test and stop() closes after it. Each test checks which tab fragment is visible after nav
 * clicks, back presses, recreation and an OPEN_TAB launch extra. It reads the shown tab through
 * shownTab, which lets pending work run and then takes the tag of the single visible fragment.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var backend: BackendStub
    /**
     * A getter, so each read fetches pica_prefs again from the current Robolectric application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /**
     * singleOrNull gives null when no fragment or several fragments are visible, so matching a tag
     * also shows that the other tabs are hidden.
     */
    private fun shownTab(activity: MainActivity): String? {
        TestHost.settle(1)
        return activity.supportFragmentManager.fragments.singleOrNull { it.isVisible }?.tag
    }

    @Test
    fun tabsSwitchBackGoesHomeThenLeavesAndTheProfileIsSynced() {
        TestHost.login(backend, "jane@example.com", "secret123")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The user name must reach pica_prefs before the tabs are used, which shows the profile
        // was fetched after login.
        assertTrue(TestHost.settle(10) { prefs.getString("user_name", null) == "Jane" })
        assertEquals("home", shownTab(activity))
        mapOf(R.id.nav_btn_movies to "mylist", R.id.nav_btn_search to "search", R.id.nav_btn_downloads to "downloads",
            R.id.nav_btn_profile to "profile", R.id.nav_btn_home to "home").forEach { (button, tag) ->
            activity.findViewById<View>(button).performClick()
            assertEquals(tag, shownTab(activity))
        }
        activity.findViewById<View>(R.id.nav_btn_profile).performClick()
        // Back from a tab other than home returns to home instead of finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("home", shownTab(activity))

        // After recreation the restored tab is hidden when another one is chosen.
        val recreated = controller.recreate().get()
        recreated.findViewById<View>(R.id.nav_btn_search).performClick()
        assertEquals("search", shownTab(recreated))
        recreated.onBackPressedDispatcher.onBackPressed()
        assertEquals("home", shownTab(recreated))
        // On home, the first back press leaves the activity running and only the second one
        // finishes it.
        recreated.onBackPressedDispatcher.onBackPressed()
        assertFalse(recreated.isFinishing)
        recreated.onBackPressedDispatcher.onBackPressed()
        assertTrue(recreated.isFinishing)
    }

    @Test
    fun openTabDownloadsOpensDownloads() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("OPEN_TAB", "downloads")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("downloads", shownTab(activity))
    }
}
