/*
 * Checks the My List tab of MainActivity on a phone-sized screen. Titles are added to the
 * signed-in account through the backend's toggle_my_list action, then the tab's grid is read card
 * by card, newest addition first. The list must reload when the activity resumes and when the
 * fragment's view is rebuilt. A second test checks that both an empty list and a rejected token
 * leave the tv_empty view showing.
 */
package com.rensavan.app

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class MyListFragmentTest {

    private lateinit var backend: BackendStub
    /**
     * Set by myListTab. view() and cards() read from it, so they must only run after that call.
     */
    private lateinit var main: ActivityController<MainActivity>
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    @Before
    fun start() {
        backend = TestHost.backend()
        // Each test starts signed in, and addToList sends the user_token that this login stores.
        TestHost.login(backend, "jane@example.com", "secret123")
    }

    @After
    fun stop() = backend.stop()

    private fun <T : View> view(id: Int): T = main.get().findViewById(id)
    /**
     * Reads titles only from the RecyclerView's attached children, in layout order, so it returns
     * just the cards that are laid out.
     */
    private fun cards(): List<String> = view<RecyclerView>(R.id.rv_my_list).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.card_title).text.toString() }
    }

    /** Adds a title to the account's list on the stand-in, as the detail screen's list button does. */
    private fun addToList(id: String) =
        TestHost.call(backend, "/mobile_proxy_v2.php?action=toggle_my_list&subject_id=$id&token=" + prefs.getString("user_token", ""))

    private fun myListTab() {
        // Each call builds a new MainActivity, replaces main and opens the tab through
        // nav_btn_movies.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        view<View>(R.id.nav_btn_movies).performClick()
    }

    @Test
    fun serverListAsAGridReloadedOnReturnAndATitleOpensItsDetail() {
        addToList("1001")
        addToList("2001")
        myListTab()
        // Newest first: 2001 was added after 1001, so Kampala Nights comes before Iron Harbor.
        assertTrue(TestHost.settle { cards() == listOf("Kampala Nights", "Iron Harbor") })
        // Checked at the 360dp width that @Config sets.
        assertEquals(3, (view<RecyclerView>(R.id.rv_my_list).layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.GONE, view<View>(R.id.tv_empty).visibility)

        addToList("1005")
        // Pause then resume without recreating the activity, so the new title can only appear
        // through a reload on resume.
        main.pause().resume()
        assertTrue(TestHost.settle { cards() == listOf("Laugh Track", "Kampala Nights", "Iron Harbor") })

        // A view made again on the same fragment loads the list again.
        val fm = main.get().supportFragmentManager
        val tab = fm.findFragmentByTag("mylist")!!
        // commitNow runs each step at once, so the view is torn down before it is attached again.
        fm.beginTransaction().detach(tab).commitNow()
        fm.beginTransaction().attach(tab).commitNow()
        assertTrue(TestHost.settle { cards() == listOf("Laugh Track", "Kampala Nights", "Iron Harbor") })

        // Child 1 is the second card, Kampala Nights, whose id is 2001.
        view<RecyclerView>(R.id.rv_my_list).getChildAt(1).performClick()
        TestHost.settle { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val detail = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("2001", detail.getStringExtra("movie_id"))
    }

    @Test
    fun emptyListAndRefusedSessionShowTheEmptyState() {
        myListTab()
        assertTrue(TestHost.settle { view<View>(R.id.tv_empty).visibility == View.VISIBLE })
        assertEquals(emptyList<String>(), cards())

        // commit() writes synchronously, so the next MainActivity sends this token, which the
        // backend refuses.
        prefs.edit().putString("user_token", "expired").commit()
        myListTab()
        assertTrue(TestHost.settle { ShadowToast.getLatestToast() != null })
        // With the session refused, a toast reports it and the tab still shows its empty state.
        assertEquals(AppErrors.SESSION_EXPIRED, ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, view<View>(R.id.tv_empty).visibility)
    }
}
