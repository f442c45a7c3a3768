/*
 * Checks MainActivity's home screen, its content tabs and its Ugandan tab against a BackendStub,
 * usually with Jane logged in. Rows are found by their section title: the helpers scroll the outer
 * RecyclerView one position at a time, idle the main looper so views get laid out, and read titles
 * and cards from whichever rows are on screen. Watch history goes into the database before the
 * activity starts, so the Continue Watching row can be checked. fivePerPage restarts the backend
 * with a smaller page size so the feeds have further pages to load, and stop clears that setting
 * again.
 */
package com.rensavan.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import com.rensavan.stub.BackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    /**
     * Nullable so the offline test can stop the backend and clear it, leaving stop() nothing to
     * stop.
     */
    private var backend: BackendStub? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() {
        backend?.stop()
        // Drops the seed set by fivePerPage so later backends use the default one.
        System.clearProperty("rensavan.stub.seed")
    }

    /** Logged in as Jane, the phone start's MainActivity with its Home tab. */
    private fun home(login: Boolean = true): MainActivity {
        // The login happens before the activity is built, so the activity starts with a stored
        // session.
        if (login) TestHost.login(backend!!, "jane@example.com", "secret123")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The titled rows the list has laid out now, by title. */
    private fun rows(rv: RecyclerView): Map<String, View> = (0 until rv.childCount).map { rv.getChildAt(it) }
        .mapNotNull { v -> v.findViewById<TextView?>(R.id.section_title)?.let { it.text.toString() to v } }.toMap()

    /** Every row title of the list, top to bottom. */
    private fun allRows(rv: RecyclerView): List<String> {
        val seen = mutableListOf<String>()
        for (p in 0 until rv.adapter!!.itemCount) {
            rv.scrollToPosition(p)
            shadowOf(Looper.getMainLooper()).idle()
            rows(rv).keys.filterNot { it in seen }.forEach { seen.add(it) }
        }
        return seen
    }

    /** The row with this title, scrolled onto the screen. */
    private fun row(rv: RecyclerView, title: String): View {
        for (p in 0 until rv.adapter!!.itemCount) {
            rv.scrollToPosition(p)
            shadowOf(Looper.getMainLooper()).idle()
            // Returns the first laid-out row with that title; hasRow turns the AssertionError
            // below into false.
            rows(rv)[title]?.let { return it }
        }
        throw AssertionError("no row $title")
    }

    private fun hasRow(rv: RecyclerView, title: String) = runCatching { row(rv, title) }.isSuccess

    /**
     * Only the cards the nested row has laid out, not all of its items.
     */
    private fun cards(row: View): List<View> = row.findViewById<RecyclerView>(R.id.rv_section_row).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    private fun cardTitles(row: View) = cards(row).map { it.findViewById<TextView>(R.id.card_title).text.toString() }

    private fun watched(vararg entries: HistoryEntity) = runBlocking {
        entries.forEach { AppDatabase.getDatabase(app).appDao().insertHistory(it) }
    }

    /** The stand-in with five titles a page, so the small seed has further pages. */
    private fun fivePerPage() {
        val seed = File.createTempFile("seed", ".json").apply { deleteOnExit() }
        // Reads stubs/backend/seed.json relative to the working directory and sets
        // settings.page_size to 5 in a temporary copy.
        seed.writeText(JSONObject(File("stubs/backend/seed.json").readText()).apply { getJSONObject("settings").put("page_size", 5) }.toString())
        System.setProperty("rensavan.stub.seed", seed.path)
        // Restarted so the new seed property is read.
        backend!!.stop()
        backend = TestHost.backend()
    }

    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun featuredFeedShowsHeroContinueWatchingChipsRowsThenQueuedSectionsAndYouMayLike() {
        fivePerPage()
        val now = System.currentTimeMillis()
        // Nightfall Hollow, at 5800 of 6000, is not expected in Continue Watching. The two Blue
        // Precinct episodes make one card, placed before The Quiet House because Ep 3 is the
        // newest entry.
        watched(HistoryEntity("1003", "The Quiet House", "", false, 3000, 6000, now - 3000),
            HistoryEntity("1004", "Nightfall Hollow", "", false, 5800, 6000, now - 2000),
            HistoryEntity("2002_1", "Blue Precinct - Ep 1", "", true, 100, 3000, now - 1000),
            HistoryEntity("2002_3", "Blue Precinct - Ep 3", "", true, 200, 3000, now))
        val rv = home().findViewById<RecyclerView>(R.id.rv_home_feed)
        assertTrue(TestHost.settle(20) { rv.adapter!!.itemCount >= 5 })
        assertEquals("Iron Harbor", rv.findViewById<TextView>(R.id.hero_title).text.toString())
        // With five titles a page the first load has fewer than ten items, so the later sections
        // must arrive as the list scrolls.
        assertTrue(rv.adapter!!.itemCount < 10)
        assertEquals(listOf("Blue Precinct", "The Quiet House"), cardTitles(row(rv, "Continue Watching")))
        // Each check scrolls to the current last item, which can add items, until the last row
        // shows up.
        TestHost.settle(30) {
            rv.scrollToPosition(rv.adapter!!.itemCount - 1)
            "⭐ You May Like" in rows(rv)
        }
        assertEquals(listOf("Continue Watching", "Categories", "New Movies", "Popular Series", "Action Movies",
            "Horror Movies", "K-Drama", "Animation", "Kids", "⭐ You May Like"), allRows(rv))
    }

    @Test
    fun moviesSeriesKidsAndAnimeTabsShowTheirRowsAndAChipOpensItsGrid() {
        val activity = home()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_home_feed)
        mapOf(R.id.tab_movies to "Trending Movies", R.id.tab_series to "Trending TV", R.id.tab_kids to "Popular Kids",
            R.id.tab_anime to "Dubbed").forEach { (tab, row) ->
            activity.findViewById<View>(tab).performClick()
            // Each tab must show its own row before the next tab is clicked.
            assertTrue(row, TestHost.settle(20) { hasRow(rv, row) })
        }
        assertEquals(listOf("Spirit Blade [English]", "Mecha Dawn [English]"), cardTitles(row(rv, "Dubbed")))
        activity.findViewById<View>(R.id.tab_series).performClick()
        assertTrue(TestHost.settle(20) { hasRow(rv, "Trending TV") })
        val chips = cards(row(rv, "Categories"))
        chips.first { it.findViewById<TextView>(R.id.tv_category).text == "Drama" }.performClick()
        val grid = nextStarted()
        assertEquals(SeeAllActivity::class.java.name, grid.component?.className)
        // A chip on the Series tab asks for the filter with tabId=1 and the chip's genre.
        assertTrue(grid.getStringExtra("category_url")!!.endsWith("action=filter&tabId=1&genre=Drama"))
        // The All chip starts no activity; the series rows stay.
        chips.first { it.findViewById<TextView>(R.id.tv_category).text == "All" }.performClick()
        assertTrue(TestHost.settle(20) { hasRow(rv, "Trending TV") })
    }

    @Test
    fun ugandanTabShowsHeroVjsCarouselsPagesAndItsOwnSearch() {
        fivePerPage()
        val activity = home()
        activity.findViewById<View>(R.id.tab_ugandan).performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_ugandan)
        assertTrue(TestHost.settle(20) { rv.adapter!!.itemCount > 3 })
        assertEquals("Thunder Road", rv.findViewById<TextView>(R.id.hero_title).text.toString())
        // The VJs row starts with an All chip, then one chip for each VJ.
        assertEquals(listOf("All", "VJ Junior", "VJ Emmy"), cards(row(rv, "VJs")).take(3).map { it.findViewById<TextView>(R.id.tv_category).text.toString() })
        val before = rv.adapter!!.itemCount
        // Scrolling to the last item loads another page, so the count grows.
        rv.smoothScrollToPosition(before - 1)
        assertTrue(TestHost.settle(20) { rv.adapter!!.itemCount > before })
        // drop(1) leaves out the first titled row, so what remains are the VJ rows in order,
        // ending with Other VJs.
        assertEquals(listOf("VJ Junior", "VJ Emmy", "VJ Jingo", "VJ Ice P", "VJ Kevo", "VJ Uncle T", "Other VJs"), allRows(rv).drop(1))

        activity.findViewById<EditText>(R.id.et_search_ugandan).setText("Thunder")
        // Searching "Thunder" leaves two items, the second being the Thunder Road card.
        assertTrue(TestHost.settle(20) { rv.adapter!!.itemCount == 2 })
        // Scrolled and settled so a view holder exists at position 1.
        rv.scrollToPosition(1)
        TestHost.settle(1)
        assertEquals("Thunder Road", rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.card_title).text.toString())
    }

    @Test
    fun historyTitlesOpenThePlayerAndOthersTheirDetail() {
        watched(HistoryEntity("2002_3", "Blue Precinct - Ep 3", "", true, 200, 3000, System.currentTimeMillis()))
        val rv = home().findViewById<RecyclerView>(R.id.rv_home_feed)
        assertTrue(TestHost.settle(20) { rv.adapter!!.itemCount >= 5 })
        cards(row(rv, "Continue Watching")).first().performClick()
        TestHost.settle(1)
        val player = nextStarted()
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        // The history id "2002_3" gives the player movie id 2002 and episode 3.
        assertEquals("2002", player.getStringExtra("movie_id"))
        assertEquals(3, player.getIntExtra("episode", 0))
        // A title with no history opens its detail page instead.
        cards(row(rv, "New Movies")).first().performClick()
        TestHost.settle(1)
        val detail = nextStarted()
        assertEquals(MovieDetailActivity::class.java.name, detail.component?.className)
        assertEquals("Nightfall Hollow", detail.getStringExtra("movie_title"))
    }

    @Test
    fun heroAddsToMyListWithTheTokenAndAsksALoggedOutUserToLogIn() {
        val rv = home().findViewById<RecyclerView>(R.id.rv_home_feed)
        assertTrue(TestHost.settle(20) { rv.findViewById<TextView?>(R.id.hero_title)?.text?.isNotEmpty() == true })
        rv.findViewById<View>(R.id.hero_btn_list).performClick()
        assertTrue(TestHost.settle(10) { ShadowToast.getTextOfLatestToast() == "Added to My List" })
        val token = app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).getString("user_token", "")
        // The stub's list for the stored token must now hold the hero title.
        assertTrue(TestHost.call(backend!!, "/mobile_proxy_v2.php?action=get_my_list&token=$token").contains("Iron Harbor"))

        // Clearing prefs removes the token, and the refusal is checked at once, with no settle.
        app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        rv.findViewById<View>(R.id.hero_btn_list).performClick()
        assertEquals("Please login first", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withTheBackendDownTheOfflinePanelRetriesAndGoesToDownloads() {
        // With no backend at all, every request fails.
        backend!!.stop()
        backend = null
        val activity = home(login = false)
        val panel = activity.findViewById<View>(R.id.home_offline_layout)
        assertTrue(TestHost.settle(10) { panel.isShown })
        activity.findViewById<View>(R.id.btn_retry_connection).performClick()
        // Retry hides the panel at once, and it comes back when the retried load fails.
        assertFalse(panel.isShown)
        assertTrue(TestHost.settle(10) { panel.isShown })
        activity.findViewById<View>(R.id.btn_go_to_downloads).performClick()
        TestHost.settle(1)
        // Exactly one fragment must be visible, the one tagged "downloads".
        assertEquals("downloads", activity.supportFragmentManager.fragments.single { it.isVisible }.tag)
    }
}
