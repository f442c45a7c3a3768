/*
 * Exercises TvMainActivity's home screen, tab bar, shelves, paging and TV profiles on a TV-sized
 * configuration. Each test gets a fresh stub, and the "adult" TV profile is stored before any
 * screen starts. Helpers press views the D-pad way, find tabs by label, fetch the fragment in
 * tv_main_content and collect every TextView text under a view. Tests read
 * TvMainFragment.sectionsData to find shelves and poll with TestHost.settle while loads finish.
 * They read started screens from Robolectric's queue of started intents, where each read consumes
 * one intent.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import com.rensavan.stub.BackendStub
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvMainActivityTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = TestHost.backend()
        // The profile is set before any activity is built, so the home rows and watch history load
        // for "adult"; apply updates the in-memory prefs at once.
        app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit().putString("pref_tv_profile", "adult").apply()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Each call removes the next started intent from the queue, so a read the test does not need
     * must still be made to get past it.
     */
    private fun nextActivity() = shadowOf(app).nextStartedActivity

    /**
     * Focus first because DPAD_CENTER goes to the focused view; both the down and up events are
     * sent before the main looper is idled so posted work runs.
     */
    private fun press(activity: Activity, view: View) {
        view.requestFocus()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Casts every tab bar child to TextView; first() throws when no tab has this label.
     */
    private fun tab(main: TvMainActivity, name: String) =
        main.findViewById<ViewGroup>(R.id.tabContainer).let { bar -> (0 until bar.childCount).map { bar.getChildAt(it) as TextView }.first { it.text == name } }

    private fun content(main: TvMainActivity) = main.supportFragmentManager.findFragmentById(R.id.tv_main_content)!!

    /**
     * Depth-first, in child order; views that are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun homeShowsTheSlidingHeroCategoriesJustAddedAndShelvesAndATitleOpensItsDetail() {
        val main = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val home = content(main) as TvMainFragment
        val heroTitle = { main.findViewById<TextView>(R.id.heroLargeTitle)?.text?.toString().orEmpty() }
        // The hero title and the Trending shelf come from separate async loads, so both are
        // awaited, for up to 30 seconds.
        assertTrue(TestHost.settle(30) { heroTitle().isNotEmpty() && home.sectionsData.any { it.title == "Trending Movies" } })
        // Section 0 holds the hero items, whose first one must be the title shown.
        val hero = home.sectionsData[0].movies
        assertEquals(hero[0].title, heroTitle())
        assertTrue(hero.all { it.vjName.isNotEmpty() })
        // The hero must move on to its second item by itself within ten seconds.
        assertTrue(TestHost.settle(10) { heroTitle() == hero[1].title })

        assertTrue(texts(main.findViewById(R.id.categoriesRecycler)).containsAll(listOf("All", "Action", "Romance")))
        val shelves = home.sectionsData.map { it.title }
        assertTrue(shelves.containsAll(listOf("✨ Just Added", "Trending Movies", "Latest Ugandan")))

        // Child 0 of heroRecycler is the first hero card, so the detail must open with hero[0]'s
        // id.
        val card = main.findViewById<RecyclerView>(R.id.heroRecycler).getChildAt(0)
        press(main, card)
        val detail = nextActivity()!!
        assertEquals(TvMovieDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(hero[0].id, detail.getStringExtra("movie_id"))

        // Once the view is gone the hero stops sliding; a view made again on the same fragment
        // loads its rows once.
        val oldTitle = main.findViewById<TextView>(R.id.heroLargeTitle)
        // oldTitle keeps the detached view's TextView, so any later change to it shows that the
        // slide timer outlived the view.
        main.supportFragmentManager.beginTransaction().detach(home).commitNow()
        val shown = oldTitle.text.toString()
        TestHost.settle(6)
        assertEquals(shown, oldTitle.text.toString())
        // Once reattached, exactly one hero section and one categories section must exist, so the
        // reload rebuilt the rows instead of appending to sectionsData.
        main.supportFragmentManager.beginTransaction().attach(home).commitNow()
        assertTrue(TestHost.settle(30) { heroTitle().isNotEmpty() && home.sectionsData.any { it.title == "Trending Movies" } })
        assertEquals(1, home.sectionsData.count { it.isHero })
        assertEquals(1, home.sectionsData.count { it.isCategories })
    }

    @Test
    fun tabsSwitchTheContentAndSearchAndMyListOpenTheirScreens() {
        val main = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        // Each of these tabs shows content whose TAB_NAME argument equals the tab label.
        for (name in listOf("Movie", "TV Show", "Ugandan", "Kids")) {
            press(main, tab(main, name))
            assertEquals(name, content(main).arguments!!.getString("TAB_NAME"))
        }
        press(main, tab(main, "Live Football"))
        assertTrue(content(main) is TvFootballFragment)
        // Search and My List start their own screens instead of replacing the content fragment.
        press(main, tab(main, "Search"))
        assertEquals(TvSearchActivity::class.java.name, nextActivity()!!.component!!.className)
        press(main, tab(main, "My List"))
        assertEquals(TvMyListActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun aPremiumTitleFromAShelfLeadsToPaymentsAndSignInUntilTheAccountIsActive() {
        val main = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val home = content(main) as TvMainFragment
        assertTrue(TestHost.settle(30) { home.sectionsData.any { it.title == "Trending Movies" } })
        val index = home.sectionsData.indexOfFirst { it.title == "Trending Movies" }
        // Selecting the outer row makes it bind and lay out, and the next two seconds let its
        // cards appear.
        home.homeRecycler.selectedPosition = index
        TestHost.settle(2)
        val row = (home.homeRecycler.findViewHolderForAdapterPosition(index) as TvHomeOuterAdapter.ShelfViewHolder).recyclerView
        // Only cards laid out in the row can be found; the click goes to shelfCardRoot, the card's
        // clickable root.
        fun open(title: String): android.content.Intent {
            (0 until row.childCount).map { row.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.posterCardTitle).text == title }.findViewById<View>(R.id.shelfCardRoot).performClick()
            return nextActivity()!!
        }
        // Play on the detail screen, once its server detail has loaded; returns the screen it starts.
        fun play(detail: android.content.Intent): String {
            val a = Robolectric.buildActivity(TvMovieDetailActivity::class.java, detail).setup().get()
            // A non-empty description marks that the server detail has arrived before Play is
            // pressed.
            assertTrue(TestHost.settle { a.findViewById<TextView>(R.id.detail_description).text.isNotEmpty() })
            a.findViewById<View>(R.id.btn_play_now).performClick()
            return nextActivity()!!.component!!.className
        }
        // A free title goes to the player, and a premium one reaches payments while logged out.
        assertEquals(PlayerActivity::class.java.name, play(open("Iron Harbor")))
        val premium = open("Last Light Protocol")
        assertEquals(TvPaymentsActivity::class.java.name, play(premium))

        // Logged out, payments sends the user to the TV sign-in.
        Robolectric.buildActivity(TvPaymentsActivity::class.java).setup()
        val auth = Robolectric.buildActivity(TvAuthActivity::class.java, nextActivity()).setup().get()
        val keys = auth.findViewById<ViewGroup>(R.id.keyboard_grid).let { g -> (0 until g.childCount).map { g.getChildAt(it) as ViewGroup } }
            .flatMap { r -> (0 until r.childCount).map { r.getChildAt(it) as Button } }
        fun type(vararg labels: String) = labels.forEach { l -> keys.first { it.text == l }.performClick() }
        // The spread operators make one list of labels: the email characters, ".com", "NEXT", then
        // the password characters.
        type(*"jane@example".map { it.toString() }.toTypedArray(), ".com", "NEXT", *"secret123".map { it.toString() }.toTypedArray())
        auth.findViewById<View>(R.id.btn_login).performClick()
        val prefs = app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        assertTrue(TestHost.settle { prefs.getString("user_name", "") == "Jane" })
        // Discards the screen started after login, so play's next read gets its own intent.
        nextActivity()

        // Signed in but not yet active, a premium title still leads to payments.
        assertEquals(TvPaymentsActivity::class.java.name, play(premium))
        // Marks the account active on the stub only; the app learns of it through the status
        // check.
        TestHost.call(backend, "/test/activate?email=jane@example.com")
        Robolectric.buildActivity(TvPaymentsActivity::class.java).setup().get().findViewById<View>(R.id.btn_check_status).performClick()
        assertTrue(TestHost.settle { prefs.getString("subscription_status", "") == "active" })
        assertEquals(PlayerActivity::class.java.name, play(premium))
    }

    @Test
    fun continueWatchingComesFromLocalHistoryAndLongPressRemovesOneOrClearsAll() {
        // History rows go into Room before the activity starts, so the home load reads them.
        val dao = AppDatabase.getDatabase(app).appDao()
        runBlocking {
            dao.insertHistory(HistoryEntity("1001", "Iron Harbor", "", false, 600, 6000, 2L))
            dao.insertHistory(HistoryEntity("2001_3", "Kampala Nights - Ep 3", "", true, 100, 2000, 3L))
            dao.insertHistory(HistoryEntity("1002", "Last Light Protocol", "", false, 5900, 6000, 4L))
        }
        val main = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val home = content(main) as TvMainFragment
        // Continue Watching must be the section right after the hero.
        assertTrue(TestHost.settle(20) { home.sectionsData.getOrNull(1)?.title == "Continue Watching" })
        // Two of the three entries appear, newest first, the episode entry under its show's title;
        // the third entry is left out.
        assertEquals(listOf("Kampala Nights", "Iron Harbor"), home.sectionsData[1].movies.map { it.title })
        // Idles the looper so the shelf binds before its view holder is read.
        shadowOf(Looper.getMainLooper()).idle()

        val row = (home.homeRecycler.findViewHolderForAdapterPosition(1) as TvHomeOuterAdapter.ShelfViewHolder).recyclerView
        row.getChildAt(0).findViewById<View>(R.id.shelfCardRoot).performLongClick()
        // Item 0 of the long-press dialog removes only this entry.
        ShadowAlertDialog.getLatestDialog().let { shadowOf(it as android.app.AlertDialog).clickOnItem(0) }
        // Checks Room directly for the adult profile, up to 50 rows.
        assertTrue(TestHost.settle(5) { runBlocking { dao.getWatchHistorySync("adult", 50) }.none { it.movieId == "2001_3" } })

        row.getChildAt(0).findViewById<View>(R.id.shelfCardRoot).performLongClick()
        // After the removal the first card is the remaining entry; item 1 clears the whole
        // history.
        ShadowAlertDialog.getLatestDialog().let { shadowOf(it as android.app.AlertDialog).clickOnItem(1) }
        assertTrue(TestHost.settle(5) { runBlocking { dao.getWatchHistorySync("adult", 50) }.isEmpty() })
    }

    @Test
    fun aShelfPagesOnAtItsEndAndKidsSeeOnlyKidsTitles() {
        // Restarts the stub with three added Drama movies so the Trending shelf has a second page.
        backend.stop()
        backend = TestHost.backendWith(*(1..3).map { """{"id":"190$it","title":"Late Reel $it","type":"movie","genre":"Drama","date":"2019-01-0$it","hot":-$it}""" }.toTypedArray())
        val main = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val home = content(main) as TvMainFragment
        assertTrue(TestHost.settle(30) { home.sectionsData.any { it.title == "Trending Movies" } })
        val index = home.sectionsData.indexOfFirst { it.title == "Trending Movies" }
        val shelf = home.sectionsData[index]
        home.homeRecycler.selectedPosition = index
        TestHost.settle(2)
        fun row() = (home.homeRecycler.findViewHolderForAdapterPosition(index) as TvHomeOuterAdapter.ShelfViewHolder).recyclerView
        // The first page fills 20 cards.
        assertEquals(20, shelf.movies.size)
        // Scrolling to the last card starts the load of the next page.
        row().scrollToPosition(19)
        // Page 2 holds the three added titles; page 3 comes back empty and ends the paging.
        assertTrue(TestHost.settle(30) { !shelf.hasMore && !shelf.isLoadingMore })
        // Pages 1 and 2 loaded titles, and page 3 was requested, came back empty and ended the
        // paging.
        assertEquals(3, shelf.currentPage)
        assertEquals(listOf("Late Reel 1", "Late Reel 2", "Late Reel 3"), shelf.movies.drop(20).map { it.title })
        assertTrue(shelf.movies.drop(20).none { it.isSeries })
        TestHost.settle(1)
        // D-pad right from the last card of page 1, as the window's focus search does it.
        val last = row().findViewHolderForAdapterPosition(19)!!.itemView.findViewById<View>(R.id.shelfCardRoot)
        // Focus search from the last first-page card must reach the first added card, so the new
        // cards are laid out and focusable.
        last.focusSearch(View.FOCUS_RIGHT)!!.requestFocus()
        assertEquals("Late Reel 1", row().focusedChild.findViewById<TextView>(R.id.posterCardTitle).text.toString())

        // The kids profile is read by a new activity built after the change.
        app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit().putString("pref_tv_profile", "kids").apply()
        val kids = content(Robolectric.buildActivity(TvMainActivity::class.java).setup().get()) as TvMainFragment
        // Waits for hero items and at least one section beyond the hero and categories.
        assertTrue(TestHost.settle(30) { kids.sectionsData[0].movies.isNotEmpty() && kids.sectionsData.size > 2 })
        // Hero items are checked with lowercase genres; the shelves below use a case-sensitive
        // match.
        assertTrue(kids.sectionsData[0].movies.all { "family" in it.genre.lowercase() || "animation" in it.genre.lowercase() })
        assertTrue(kids.sectionsData.filter { !it.isHero && !it.isCategories }.all { s -> s.movies.all { "Family" in it.genre || "Animation" in it.genre } })
    }
}
